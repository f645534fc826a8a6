/*
 * Base DataObject holding a result and a message. Every constructor and setter turns null into an
 * empty string, so the getters never return null.
 */
package org.jalvolin.aim.displayframe.shared;

public class DataObjectAdapter implements DataObject {

	/**
	 * Static, so one level is shared by all instances and subclasses.
	 */
	protected static int debugLevel = 0;
	
	public static int getDebugLevel() {
		return debugLevel;
	}

	public static void setDebugLevel(int value) {
		debugLevel = value;
	}

	
	
	protected String result = new String ();

	protected String message = new String();
	



	public DataObjectAdapter() {
		setResult(new String ());
		setMessage(new String());
	}
	
	/**
	 * Message starts empty; setResult stores a null resultValue as an empty string.
	 */
	public DataObjectAdapter(String resultValue) {
		setResult(resultValue);
		setMessage(new String());
	}

	public DataObjectAdapter (String resultValue,String messageValue)
	{
		setResult(resultValue);
		setMessage(messageValue);
	}

	public String getMessage ()
	{
		if (message == null)
		{
			return new String ();
		}
		return message;
	}
	
	public String getResult ()
	{
		if (result == null)
		{
			return new String ();
		}
		return result;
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

	

}
