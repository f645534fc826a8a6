/*
 * User record built on Info with account, password, email, admin flag and key fields. Null
 * handling differs by field: getAccount maps null to an empty string, getPwd and getEmail return
 * whatever is stored, including null, and admin is both read and stored as "no" when null. The
 * copy constructor copies result and message through Info, then the account, password, email and
 * admin values.
 */
package org.jalvolin.aim.displayframe.shared;

public class UserInfo extends Info implements UserInfoInterface {

	private static final long serialVersionUID = 1L;

	public String[] propertyList = { "account", "pwd", "email", "admin", "key" };

	public UserInfo() {
		super();
	}

	public UserInfo(String resultValue) {
		super(resultValue);
	}

	public UserInfo(String resultValue, String messageValue) {
		super(resultValue, messageValue);
	}

	public UserInfo(UserInfo value) {
		super(value);
		setAccount(value.getAccount());
		setPwd(value.getPwd());
		setEmail(value.getEmail());
		setAdmin(value.getAdmin());
	}

	protected String account = null;

	public String getAccount() {
		if (account == null) {
			return new String();
		}
		return account;
	}

	public void setAccount(String value) {

		account = value;
	}

	protected String pwd = null;

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String value) {
		pwd = value;
	}

	protected String email = null;

	public String getEmail() {
		return email;
	}

	public void setEmail(String value) {
		email = value;
	}

	protected String admin = null;

	/**
	 * The "no" default applies both to a field that was never set and to a null passed to
	 * setAdmin.
	 */
	public String getAdmin() {
		if (admin == null) {
			return "no";
		}
		return admin;
	}

	public void setAdmin(String value) {
		if (value == null) {
			admin = "no";
		} else {
			admin = value;
		}
	}

	protected String key = null;


}
