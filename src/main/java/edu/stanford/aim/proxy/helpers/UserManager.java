package edu.stanford.aim.proxy.helpers;

import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletContext;

import org.jalvolin.aim.displayframe.processors.UserProcessing;

/**
 * The UserManager which manages the access of the paricular user.
 */
public class UserManager {
	protected String account = null;
	protected boolean isAuthenticated = false;
	protected Date authenticatedTime = null;
	protected ServletContext context = null;
	protected boolean isAdminPrivileges = false;
	protected RetrievalManager manager = null;
	
	/**
	 * UserManager Constructor
	 * @param contextValue
	 *	ServletContext object.
	 */
    public UserManager(ServletContext contextValue) {
    	context = contextValue;
    	// The manager is read from the "manager" servlet context attribute once, here. A later
    	// change to that attribute is not seen by this instance.
    	this.manager = (RetrievalManager)context.getAttribute("manager");	

    }
    
    /**
     * Get the real account based on the authentication status.
     * 
     * @return
     *  String The user account.
     */
    public String getAccount() {
    	// The stored account is only exposed while authenticated. Otherwise callers get an empty
    	// string.
    	if (!this.isAuthenticated) {
    		return new String();
    	} else {
    		return this.account;
    	}
    }
    
    /**
     * Get Account Type.
     * 
     * @return
     *  String Account type: "ADMIN"/"USER"/"LOGGEDOUT".
     */
    public String getAccountType() {
    	// The authentication check comes first, so the admin flag left over from an earlier login
    	// is ignored once logged out.
    	if (!this.isAuthenticated) {
    		return "LOGGEDOUT";
    	} else {
    		if (!this.isAdminPrivileges) {
    			return "USER";
    		} else {
    			return "ADMIN";
    		}
    	}
    }
    
    /**
     * Get login time (Authenticated Time).
     * 
     * @return
     *  Date The authenticated time.
     */
    public Date getAuthenticatedTime() {
    	return this.authenticatedTime;
    }
    
    /**
     * Log in the server.
     * 
     * @param accountValue
     * 	The account.
     * @param passwordValue
     *  The password.
     * @return
     *  boolean True for success.
     * @throws IOException
     */
    public boolean login(String accountValue, String passwordValue) throws IOException {
    	// A successful login sets account, flag, time and admin privilege together.
    	UserProcessing processor = new UserProcessing(accountValue, this.manager);
    	if (processor.exists()) {
    		if (processor.isPasswordValid(passwordValue)) {
    			this.account = accountValue;
    			this.isAuthenticated = true;
    			this.authenticatedTime = new Date();
    			// Privilege is captured at login. A later change to the stored user takes effect
    			// only on the next login.
    			this.isAdminPrivileges = processor.isAdminPrivileges();
    			return true;
    		} else {
    			this.account = new String();
    			this.isAuthenticated = false;
    			return false;
    		}
    	} else {
    		this.account = new String();
    		this.isAuthenticated = false;
    		return false;
    	}
    }
      
    /**
     * Verify the account and password without logging in.
     * 
     * @param accountValue
     * 	The account.
     * @param passwordValue
     *  The password.
     * @return
     *  boolean True if the account exists and the password is valid.
     * @throws IOException
     */
    public boolean verify(String accountValue, String passwordValue) throws IOException {
    	// Same checks as login, but no field of this object is changed.
    	UserProcessing processor = new UserProcessing(accountValue, this.manager);
    	if (processor.exists()) {
    		if (processor.isPasswordValid(passwordValue)) {
    			return true;
    		} else {
    			return false;
    		}
    	} else {
    		return false;
    	}
    }
    
    /**
     * Log out
     * 
     * @return
     * True for success.
     */
    public boolean logout() {
    	// Calling this when already logged out does nothing. It always returns true.
    	if (this.isAuthenticated) {
    		this.isAuthenticated = false;
    		this.authenticatedTime = null;
    		this.account = new String();
    	}
    	return true;
    }
    
    /**
     * Change the password.
     * 
     * @param accountValue
     * 	The account.
     * @param oldPassword
     * 	The current password.
     * @param newPassword
     * 	The new Password.
     * @return
     * 	True for success.
     * @throws IOException
     */
    public boolean password(String accountValue, String oldPassword, String newPassword) throws IOException {
    	// Only the given account and old password are checked. No session field is read or
    	// changed.
    	UserProcessing processor = new UserProcessing(accountValue, this.manager);
    	if (!processor.exists()) {
      		return false;
    	} else if (!processor.isPasswordValid(oldPassword)) {
    		return false;
    	} else {
      		processor.setUserPassword(newPassword);
    		// The new password is kept only once write() runs. setUserPassword alone changes the
    		// processor's copy.
    		processor.write();
    		return true;
    	}
    }
    
}
