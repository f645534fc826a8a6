/*
 * Info that carries a list of UserInfo records alongside result and message.
 */
package org.jalvolin.aim.displayframe.shared;

import java.util.ArrayList;

public class UserListInfo extends Info implements UserListInfoInterface {

	protected ArrayList <UserInfo> userList = new ArrayList<UserInfo> ();
	
	public ArrayList <UserInfo> getUserList ()
	{
		return userList;
	}

	public void setUserList (ArrayList <UserInfo> value)
	{
		userList = value;
	}
	
	public UserListInfo ()
	{
		super ();
	}
	
	/**
	 * Copies result and message, then shares the source's user list, so later changes to that list
	 * show in both objects.
	 */
	public UserListInfo (UserListInfo inner)
	{
		super (inner);
		setUserList(inner.getUserList());
	}

	public UserListInfo (String resultValue)
	{		super (resultValue);
}
	
	public UserListInfo (String resultValue,String messageValue)
	{		super (resultValue,messageValue);
}
	
	

}
