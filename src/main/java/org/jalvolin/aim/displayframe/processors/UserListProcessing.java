/*
 * Collects account names from the file names in etc/login under the retrieval manager's config
 * directory. setContext, which the ServletContext constructor also runs, takes the manager from
 * the context attribute "manager" and then calls buildList. After the default constructor,
 * getUserList stays empty until setContext runs, and calling buildList without a manager fails on
 * a null reference.
 */
package org.jalvolin.aim.displayframe.processors;

import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletContext;

/**
 * Handles the retrieval and storage of the list of users.
 *
 */
public class UserListProcessing {
	//
	//  Results and messages
	//
	protected String result = null;	
	protected String message = null;

	public String getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	protected ArrayList<String> userList = new ArrayList<String>();
	
	protected RetrievalManager manager = null;

	public ArrayList<String> getUserList() {
		// Returns accounts, which buildList fills; userList is only reset and never filled.
		return accounts;
	}

	public void setResult(String value) {
		result = value;
	}

	public void setMessage(String value) {
		message = value;
	}

	
	/**
	 * Default constructor 
	 */
	public UserListProcessing() {
		
	}
	
	public UserListProcessing(ServletContext value) throws IOException {
		setContext(value);
	}
	
	/**
	 * Context for retrieving application configuration information.
	 */
	protected ServletContext context = null;
	
	/**
	 * Returns the context
	 * @return context
	 */
	public ServletContext getContext() {
		return context;
	}

	/**
	 * Sets the context for application configuration information
	 * and builds the list of accounts.
	 * @param value
	 * @throws IllegalArgumentException if the list can't be built
	 */
	public void setContext(ServletContext value) throws IllegalArgumentException {
		context = value;
		// If the attribute is absent, the cast yields null and buildList fails with
		// NullPointerException.
		manager = (RetrievalManager) context.getAttribute("manager");
		try {
			buildList();
		} catch (IOException e) {
			// The IOException is rethrown as an unchecked exception that keeps its class name and
			// message.
			throw new IllegalArgumentException(e.getClass().getName() + " " + e.getMessage());
		}
	}


	//
	// Debugging level
	//
	protected static int debugLevel = 0;

	public static int getDebugLevel() {
		return debugLevel;
	}

	public static void setDebugLevel(int value) {
		debugLevel = value;
	}

	
	protected ArrayList<String> accounts = new ArrayList<String>();
	
	
	public void buildList() throws IOException {
		if (debugLevel > 2) System.out.println("     Starting buildList in UserListProcessing");
		userList = new ArrayList<String>();
		// The list is cleared first so that repeated calls do not duplicate names.
		accounts.clear();
	    File[] fileList = null;
	    File rootDirectory = new File(manager.getConfigDir(), "etc/login");
	    // When etc/login is not a directory, the list stays empty and result and message are left
	    // unchanged.
	    if (rootDirectory.isDirectory()) {
			fileList = rootDirectory.listFiles();
			for (int i=0; i<fileList.length; i++) {
				if (fileList[i].isDirectory()) continue;
				String fileName = fileList[i].getName();
				if (fileName == null) continue;
				if (fileName.trim().length() == 0) continue;
				if (fileName.lastIndexOf(".") < 0) continue;
				// Only the last extension is cut, so "a_20b.properties" becomes "a_20b" and
				// decodes to "a b". Names without a dot, or with an empty base, are skipped.
				fileName = fileName.substring(0, fileName.lastIndexOf("."));
				if (fileName.trim().length() == 0) continue;
				String name = UserProcessing.nameDecode(fileName);
				if (debugLevel > 2) System.out.println("     " + fileName + " " + name);
				if (name == null) continue;
				if (name.trim().length() == 0) continue;
				accounts.add(name.trim());
			}
			accounts.trimToSize();
			for (int i=0; i<accounts.size(); i++) {
				// Each instance is discarded. Constructing it reads the account file, and an
				// IOException from any account ends buildList before result is set.
				new UserProcessing(accounts.get(i), manager);
			}
		    setResult("success");
		    setMessage(new String());
			return;
	    }
	}



}
