/*
 * Contract for a DataObject that holds a list of string-to-string maps.
 */
package org.jalvolin.aim.displayframe.shared;

import java.util.ArrayList;
import java.util.HashMap;

public interface MapList extends DataObject 
{
	public void clear ();
	public ArrayList<HashMap<String,String>> getList ();
	public void setList (ArrayList<HashMap<String,String>> value);
	public void add (HashMap<String,String> value);
}
