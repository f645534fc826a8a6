/*
 * Contract for a DataObject holding string properties in a HashMap, read and written by name.
 */
package org.jalvolin.aim.displayframe.shared;

import java.util.HashMap;

public interface DataMap extends DataObject 
{
	
	public void clear ();
	public HashMap<String,String> getMap ();
	public void setMap (HashMap<String,String> value);
	
	public String getProperty (String name);
	public void setProperty (String name,String value);
}
