package org.jalvolin.aim.displayframe.shared;

/**
 * Standard strings for the result field.
 */
public class InfoConstants {

	// generic values
	public static final String SUCCESS = "success";
	public static final String INVALID = "invalid";
	public static final String FAILURE = "failure";
	
	

	
	/**
	 * Protected to stop direct instantiation while still allowing subclasses.
	 */
	protected InfoConstants() {
		
		// this constructor intentionally left blank (!)
		
	}
	
	
}
