/*
 * Contract for a user record: account, admin flag, email and password as strings, in addition to
 * result and message.
 */
package org.jalvolin.aim.displayframe.shared;

public interface UserInfoInterface extends InfoInterface {


	public String getAccount();

	public String getAdmin();

	public String getEmail();

	public String getPwd();

	public void setAccount(String value);

	public void setAdmin(String value);

	public void setEmail(String value);

	public void setPwd(String value);

}
