/*
 * Contract for an Info object that exposes a list of UserInfo records.
 */
package org.jalvolin.aim.displayframe.shared;

import java.util.ArrayList;

public interface UserListInfoInterface extends InfoInterface {

	
	public ArrayList <UserInfo> getUserList ();

	public void setUserList (ArrayList <UserInfo> value);
	

}
