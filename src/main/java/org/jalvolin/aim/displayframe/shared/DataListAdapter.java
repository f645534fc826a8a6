/*
 * Default DataList that carries result and message from DataObjectAdapter and keeps its items in
 * one ArrayList, which getList exposes directly.
 */
package org.jalvolin.aim.displayframe.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class DataListAdapter <T extends DataObject> extends DataObjectAdapter implements DataList <T>,IsSerializable {

	protected ArrayList <T> list = new ArrayList <T> ();
	
	public void clear ()
	{
		// Swaps in a fresh list, so a list taken earlier from getList keeps its items.
		list = new ArrayList <T> ();
	}

	public void add (T item)
	{
		list.add(item);
	}
	
	public void setList (ArrayList <T> value)
	{
		list = value;
	}

	public ArrayList <T> getList  ()
	{
		return list;
	}
	


}
