/*
 * Base GWT-serializable contract: every shared data object carries a result string and a message
 * string.
 */
package org.jalvolin.aim.displayframe.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface DataObject extends IsSerializable {
	
	public String getMessage ();

	public String getResult ();
	
	public void setMessage(String value);

	public void setResult (String value);

}
