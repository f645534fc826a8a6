/*
 * Default MapList holding a result, a message and an ArrayList of string maps, which toJSON
 * serializes for use in JavaScript. setList and the copy constructor store the caller's list
 * itself, so the adapter and the caller share it. toJSON writes result and message, then each map
 * as an object of string values, escaping every key and value through JsonHelper.
 */
package org.jalvolin.aim.displayframe.shared;

import edu.stanford.aim.proxy.helpers.JsonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jalvolin.Dicom.Logger;

public class MapListAdapter extends DataObjectAdapter implements MapList 
{
	protected ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>> ();

	public MapListAdapter ()
	{
		
	}
	
	public MapListAdapter (String resultValue)
	{
		super (resultValue);
	}

	public MapListAdapter (String resultValue,String messageValue)
	{
		super (resultValue,messageValue);
	}
	
	/**
	 * Shares the source's list rather than copying it, so adding through either instance shows in
	 * both.
	 */
	public MapListAdapter (MapListAdapter value)
	{
		setResult(value.getResult());
		setMessage(value.getMessage());
		setList(value.getList());
	}
	
	public MapListAdapter (String resultValue,String messageValue,ArrayList<HashMap<String,String>> listValue)
	{
		setResult(resultValue);
		setMessage(messageValue);
		setList (listValue);
	}
	

	public void clear ()
	{
		// Empties the list in place, so a list passed in by setList or read through getList is
		// emptied too.
		list.clear();
}
	public ArrayList<HashMap<String,String>> getList ()
	{
		return list;
	}
	
	public void setList (ArrayList<HashMap<String,String>> value)
{
		list = value;
}
	
	public void add (HashMap<String,String> value)
	{
		list.add(value);
	}
	
	//! exports as JSON so that it can be used in JavaScript
	public String toJSON () 
	{
		Logger debuglogger = Logger.getLogger(getClass());

		debuglogger.info("MapListAdapter.toJSON - Starting method with result = " + getResult() + " " + getMessage());

		
		// Starts the shape {"result":..., "message":..., "list":[...]}; every value is written as
		// a quoted JSON string.
		StringBuffer working = new StringBuffer ("{ \"result\":\"" + jsonEscape(getResult()) + "\", \"message\":\"" + jsonEscape(getMessage()) + "\", ");
		
		working.append(" \"list\" : [ ");
		
		int i = 0;
		for (i = 0; i < list.size(); i++)
		{
			if (i > 0)
				working.append(", ");
			working.append ("{");
			HashMap<String,String> item = list.get(i);
			Set <Map.Entry<String,String>> entries = item.entrySet();
			Iterator <Map.Entry<String,String>> iter = entries.iterator();
			// Counts the entries written for this map; keys come out in the HashMap's iteration
			// order.
			int count = 0;
			while (iter.hasNext())
			{
				// limits to 100 properties 
				count++;
				// Counting happens before next, so the 101st entry triggers the break and at most
				// 100 pairs per map are written. With 3 entries, the 2nd and 3rd each get a
				// leading comma.
				if (count > 100)
					break;
				if (count > 1)
					working.append(", ");
				
				
				Map.Entry<String,String> entry = iter.next();
				working.append ("\"" + jsonEscape(entry.getKey()) + "\":\"" + jsonEscape(entry.getValue()) + "\"");
			}
			working.append("}");
		}
		
		working.append(" ] }");
		return working.toString();
		
	}
	
	protected String jsonEscape(String value)
	{
		return JsonHelper.escape(value);
	}

	
	public String toXML () throws Exception
	{
		
		throw (new Error ("toXML not implemented"));
	}
	
	//! test routine
	public static void main (String[] args)
	{
		System.out.println ("Starting test");
		
		MapListAdapter instance = new MapListAdapter  ("success", "this is a \"test\"");
		HashMap<String,String> hash = new HashMap<String,String> ();
		hash.put("a","1");
		hash.put("b","2");
		hash.put("c","1\"2");
		instance.add (hash);
		instance.add (hash);
		System.out.println ("Size is " + Integer.toString(instance.getList().size()));
		System.out.println (instance.toJSON());
	}

}
