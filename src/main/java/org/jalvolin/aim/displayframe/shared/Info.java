/*
 * Standalone holder of a result and a message for the InfoInterface family. It follows the same
 * null-to-empty rules as DataObjectAdapter but is not a DataObject. ProxyConfigInfo, UserInfo and
 * UserListInfo extend it and add their own fields.
 */
package org.jalvolin.aim.displayframe.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Info implements InfoInterface,IsSerializable {

	/**
	 * Left null here; subclasses declare their own propertyList, which hides this field.
	 */
	public String[] propertyList = null;
	
	public static final long serialVersionUID = 1;

	protected String result = new String ();

	public String getResult ()
	{
		if (result == null)
		{
			return new String ();
		}
		return result;
	}
	
	public void setResult (String value)
	{
		if (value == null)
		{
			result = new String ();
		}
		else {
			result = value;
		}
	}

	
	
	
	protected String message = new String();
	
	public String getMessage ()
	{
		if (message == null)
		{
			return new String ();
		}
		return message;
	}
	
	public void setMessage(String value)
	{
		if (value == null)
		{
			message = new String ();
		}
		else {
			message = value;
		}
	}

	public Info() {
		
		// this constructor intentionally left blank (!)
	}
	
	/**
	 * Copies through the getters, so a null result or message in the source arrives as an empty
	 * string.
	 */
	public Info(Info value) {
		
		result = value.getResult();
		message = value.getMessage();
		
	}
	

	public Info(String resultValue) {
		setResult(resultValue);
		setMessage(new String());
	}

	public Info (String resultValue,String messageValue)
	{
		setResult(resultValue);
		setMessage(messageValue);
	}
	
	

}
