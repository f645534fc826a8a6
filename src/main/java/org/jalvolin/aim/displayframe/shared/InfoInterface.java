/*
 * Contract for an object carrying a result string and a message string.
 */
package org.jalvolin.aim.displayframe.shared;

public interface InfoInterface {

	
	public String getMessage ();

	public String getResult ();
	
	public void setMessage(String value);

	public void setResult (String value);

	

}
