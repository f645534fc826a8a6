/*
 * Edits the proxy server settings: DICOM server address, AE title and port, client port, listen
 * address and port, and WADO prefix. The values live in the in-memory props list that the getters
 * and setters use. read copies them from the PropertiesFile at etc/proxy-config.properties under
 * the retrieval manager's config directory, and write copies them back and saves that file. The
 * two-argument constructor fixes the login state, and read, write and getPropertiesFile throw
 * IOException for a logged-out user. After the default constructor validLogin stays false, so all
 * three always throw.
 */
package org.jalvolin.aim.displayframe.processors;

import edu.stanford.aim.proxy.PropertiesFile;
import edu.stanford.aim.proxy.helpers.UserManager;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;

public class ProxyConfigProcessing {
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

public String getDicomServerIP() {
	// The getters read props, not the file, so each returns null until read or its matching setter
	// has run.
	return props.getProperty("DicomServerIP");
}

public String getDicomServerAETitle() {
	return props.getProperty("DicomServerAETitle");
}

public String getDicomServerPort() {
	return props.getProperty("DicomServerPort");
}

public String getEPadClientPort() {
	return props.getProperty("EPadClientPort");
}

public String getListenIP() {
	return props.getProperty("ListenIP");
}

public String getListenPort() {
	return props.getProperty("ListenPort");
}

public void setResult(String value) {
	result = value;
}

public void setMessage(String value) {
	message = value;
}

/**
 * Properties rejects a null value with NullPointerException, so every setter here needs a non-null
 * argument.
 */
public void setDicomServerIP(String value) {
	props.setProperty("DicomServerIP", value);
}

public void setDicomServerAETitle(String value) {
	props.setProperty("DicomServerAETitle", value);
}

public void setDicomServerPort(String value) {
	props.setProperty("DicomServerPort", value);
}

public void setEPadClientPort(String value) {
	props.setProperty("EPadClientPort", value);
}

public void setListenIP(String value) {
	props.setProperty("ListenIP", value);
}

public void setListenPort(String value) {
	props.setProperty("ListenPort", value);
}

public String getWadoPrefix() {
	return props.getProperty("WadoPrefix");
}

public void setWadoPrefix(String value) {
	props.setProperty("WadoPrefix", value);
}

//
//  Properties list
//
protected Properties props = new Properties();
protected RetrievalManager manager = null;
protected UserManager user = null;

//
//  Debugging level
//
protected static int debugLevel = 0;

public static int getDebugLevel() {
	return debugLevel;
}

/**
 * The level is static, so changing it affects every instance.
 */
public static void setDebugLevel(int value) {
	debugLevel = value;
}

/**
 * Servlet context for the application.
 */
protected ServletContext context = null;

protected String rootDirectory = null;

/**
 * File containing the proxy server configuration.
 */
protected File proxyConfigFile = null;

/**
 * Modifiable PropertiesFile object associated with the proxy configuration file.
 */
protected PropertiesFile properties = null;

/**
 * True if user provided a valid user ID and password.
 */
protected boolean validLogin = false;

/**
 * Default constructor
 */
public ProxyConfigProcessing() {

}

public ProxyConfigProcessing(RetrievalManager managerValue, UserManager userValue
		) throws IOException {
	manager = managerValue;
	user = userValue;
	// Any account type other than "LOGGEDOUT" counts as logged in. The check is made once here and
	// is not refreshed later.
	validLogin = !user.getAccountType().equals("LOGGEDOUT");
	// The file object is created whatever the login state; only the accessors below enforce the
	// check.
	properties = new PropertiesFile(new File(manager.getConfigDir(), "etc/proxy-config.properties"));
	
}


/**
 * Returns true if the user is logged in.
 */
public boolean isValid() {
	return validLogin;
}

public PropertiesFile getPropertiesFile() throws IOException {
	if (!isValid()) throw new IOException("Not logged in");
	return properties;
}

/**
 * Reads the proxy configuration properties.
 */
public String read() throws IOException {
	if (!isValid()) throw new IOException("Not logged in");
	// Only these seven keys are copied into props; other keys in the file are ignored.
	setDicomServerIP(properties.getProperty("DicomServerIP"));
	setDicomServerAETitle(properties.getProperty("DicomServerAETitle"));
	setDicomServerPort(properties.getProperty("DicomServerPort"));
	setEPadClientPort(properties.getProperty("EPadClientPort"));
	setListenIP(properties.getProperty("ListenIP"));
	setListenPort(properties.getProperty("ListenPort"));
	setWadoPrefix(properties.getProperty("WadoPrefix"));
	return "success";
}

/**
 * Writes the proxy configuration properties.
 */
public String write() throws IOException {
	if (!isValid()) throw new IOException("Not logged in");
	// All seven values are copied back before the single writeFile call, so the save includes
	// every edited value.
	properties.setProperty("DicomServerIP", getDicomServerIP());
	properties.setProperty("DicomServerAETitle", getDicomServerAETitle());
	properties.setProperty("DicomServerPort", getDicomServerPort());
	properties.setProperty("EPadClientPort", getEPadClientPort());
	properties.setProperty("ListenIP", getListenIP());
	properties.setProperty("ListenPort", getListenPort());
	properties.setProperty("WadoPrefix", getWadoPrefix());
	properties.writeFile();
	return "success";
}


}
