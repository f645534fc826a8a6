/*
 * Represents one login account: its name, an in-memory Properties holding the keys admin, email
 * and pwd, and the file etc/login/<encoded name>.properties under the retrieval manager's config
 * directory. The constructors either start empty, load a supplied PropertiesFile, or derive the
 * file path from the account name through nameEncode and read the file when it exists. A password
 * is kept as an MD5 digest that createReadableHash renders as grouped hex, and isPasswordValid
 * hashes a candidate the same way and compares the results. write stores the Properties to the
 * account file, and nameEncode and nameDecode map account names to file names and back.
 */
package org.jalvolin.aim.displayframe.processors;

import edu.stanford.aim.proxy.PropertiesFile;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Handles the retrieval and storage of user information.
 *
 */
public class UserProcessing {
	/**
	 * The level is static and shared by every instance; values above 2 print tracing lines.
	 */
	protected static int debugLevel = 0;

	public static int getDebugLevel() {
		return debugLevel;
	}

	public static void setDebugLevel(int value) {
		debugLevel = value;
	}
	
	/**
	 * Outcome of the user authentication.
	 */
	protected String result = new String();
	
	/**
	 * Message resulting from user authentication.
	 */
	protected String message = new String();
	
	/**
	 * Name of the user account.
	 */
	protected String account = new String();

	/**
	 * buildPropFile and write(String) throw IOException while this is null, and getRootDirectory
	 * needs it set.
	 */
	protected RetrievalManager manager = null;

	/**
	 * User data: admin status, email address, and readable hash of password.
	 */
	protected Properties userInfo = new Properties();

	/**
	 * Returns the userInfo data for this user
	 * @return userInfo
	 */
	public Properties getUserInfo() {
		return userInfo;
	}

	/**
	 * Sets the user data for this user.
	 * @param value
	 */
	public void setUserInfo(Properties value) {
		// The admin flag is not recomputed, so after this call getAdmin and isAdminPrivileges can
		// disagree.
		this.userInfo = value;
	}

	 /**
	   * Returns the name of the user account.
	   * @return account
	   */
	  public String getAccount() {
		  return account;
	  }
	  
	  public String getAdmin() {
		  return userInfo.getProperty("admin");
	  }
	  
	  public String getEmail() {
		  return userInfo.getProperty("email");
	  }
	  
	  public String getMessage() {
		  return message;
	  }
	  
	  public String getPwd() {
		  // The empty-string default lets callers trim the result without a null check.
		  return userInfo.getProperty("pwd", new String());
	  }
	  
	  public String getResult() {
		  return result;
	  }
	  
	  public void setAccount(String value) {
		  account = value;
	  }

	  public void setEmail(String value) {
		  userInfo.setProperty("email", value);
	  }

	  public void setMessage(String value) {
		  message = value;
	  }

	  public void setPwd(String value) {
		  // The value is stored as given, already hashed, after trimming; a null argument throws
		  // NullPointerException.
		  userInfo.setProperty("pwd", value.trim());
	  }

	  public void setResult(String value) {
		  result = value;
	  }

	// **************************************************************************
	  
	  private boolean accountExists = false;
	  /**
	   * Only the name-and-manager constructor sets accountExists to true, and a null or blank
	   * account name always reports false.
	   */
	  public boolean exists() {
		  if (account == null) return false;
		  if (account.trim().length() == 0) return false;
		  return accountExists;
	  }

	  /**
	   * The file containing the properties for this user.
	   */
	  protected File propFile = null;
	  
	  /**
	   * The name of the file containing the properties for this user.
	   */
	  protected String propFileName = null;
	  
	  /**
	   * Sets the name of the user properties file to be used.
	   * @param value
	   */
	  public void setPropFileName(String value) {
		  // A null or blank value is ignored, so the previous name and file stay in place.
		  if (value == null) return;
		  if (value.trim().length() == 0) return;
		  propFileName = value;
		  propFile = new File(propFileName);
	  }
	  
	  /**
	   * Returns the name of the user properties file.
	   * @return propFileName
	   */
	  public String getPropFileName() {
		  return propFileName;
	  }
	  
	  /**
	   * Returns the name of the properties file associated with this user.
	   * @param value
	   * @return name
	   * @throws IOException
	   */
	  protected String buildPropFileName(String value
			  ) throws IOException {
		  File item = buildPropFile(value);
		  if (item == null) return null;
		  return item.getCanonicalPath();
	  }

	  /**
	   * Returns the user properties file identified by the user name.
	   * @param value
	   * @return propFile
	   * @throws IOException
	   */
	  protected File buildPropFile(String value
			  ) throws IOException {
		if (manager==null) throw new IOException("Retrieval manager not available");
	    if (value == null) throw new IOException("User name not set");
	    if (value.trim().length() == 0) throw new IOException("Blank user name");
		// The propFile field is also replaced here. This method can clear accountExists but never
		// sets it to true.
		propFile = new File(manager.getConfigDir(), "etc/login/" + nameEncode(value).trim() + ".properties");
		if (!propFile.exists()) accountExists = false;
		return propFile;
	  }
	  
// **************************************************************

		private byte[] userPasswordHash = null;
	    
	    /**
	     * Returns the hash number for the encrypted password for this user.
	     * @return userPasswordHash
	     */
	    public byte[] getUserPasswordHash() {
			return userPasswordHash;
		}

	    /**
	     * Sets the hash number for the encrypted password for this user.
	     * @param value
	     */
		public void setUserPasswordHash(byte[] value) {
			userPasswordHash = value;
		}

		private boolean adminPrivileges = false;
		public boolean getAdminPrivileges() {
			return adminPrivileges;
		}
		
		public boolean isAdminPrivileges() {
			return adminPrivileges;
		}

		/**
		 * The flag and the "admin" property are kept in step.
		 */
		public void setAdminPrivileges(boolean value) {
			adminPrivileges = value;
			if (value) {
				userInfo.setProperty("admin", "yes");
			}
			else {
				userInfo.setProperty("admin", "no");
			}
		}
	    
		public void setAdmin(String value) {
			if (value == null) throw new IllegalArgumentException("setAdmin called with value of null");
			// Matching ignores case and surrounding spaces. Any value other than "yes", such as
			// "TRUE", is stored as "no".
			if (value.trim().toLowerCase().equals("yes")) {
				adminPrivileges = true;
		        userInfo.setProperty("admin", "yes");
			}
			else if (value.trim().toLowerCase().equals("no")) {
				adminPrivileges = false;
		        userInfo.setProperty("admin", "no");
			}
			else {
				adminPrivileges = false;
		        userInfo.setProperty("admin", "no");
			}
		}
		
		/**
		 * Only setAuthenticated changes this flag; isPasswordValid does not set it.
		 */
		private boolean authenticated = false;
		public boolean getAuthenticated() {
			return authenticated;
		}
		
		public boolean isAuthenticated() {
			return authenticated;
		}

		public void setAuthenticated(boolean value) {
			authenticated = value;
		}
	    
// ********************************************************************************
		
		protected String rootDirectory = null;

		/**
		 * Returns the path of the application configuration directory.
		 * @return path
		 * @throws IOException
		 */
		public String getRootDirectory(
				) throws IOException {
		  return manager.getConfigDir().getCanonicalPath();
		}
		
		/**
		 * Returns a new PropertiesFile object.
		 * @return PropertiesFile
		 */
		public PropertiesFile createPropertiesFile() {
			return new PropertiesFile();
		}
	    
		/**
		 * A null or blank password clears both the byte hash and pwd. Otherwise the trimmed text
		 * is encoded in the platform default charset and digested with MD5.
		 */
		public void setUserPassword(String value) throws IOException {
			if (value == null) {
				userPasswordHash = null;
		        userInfo.setProperty("pwd", new String());
				return;
			}
			if (value.trim().length() == 0) {
		        userPasswordHash = null;
		        userInfo.setProperty("pwd", new String());
				return;
			}
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				userPasswordHash = md.digest(value.trim().getBytes());
				userInfo.setProperty("pwd", createReadableHash(userPasswordHash));
			} catch (NoSuchAlgorithmException e) {
				// A missing MD5 provider is reported as an IOException that keeps the original
				// class name and message.
				throw new IOException(e.getClass().getName() + " " + e.getMessage());
			}

		}
		
	    public String getReadablePasswordHash() {
		   return userInfo.getProperty("pwd");
	    }
	    
	    public void setReadablePasswordHash(String value) {
	        userInfo.setProperty("pwd", value);	    	
	    }

		/**
		 * Each signed byte is shifted by 128 before being written as two hex digits, so -128 gives
		 * "00", 0 gives "80" and 127 gives "FF". A space follows every fourth byte, and trim
		 * removes the last one, so a 16-byte MD5 gives four groups of eight digits. Stored pwd
		 * values depend on this exact format, so changing the shift or the grouping makes existing
		 * files fail isPasswordValid.
		 */
		public static String createReadableHash(byte[] hash
					) throws IOException {
				StringBuffer working = new StringBuffer();
				for (int i=0; i<hash.length; i++) {
					int number = hash[i] + 128;
					String value = String.format("%02X", number);
					working.append(value); 
					if (i>0 && i% 4 == 3) working.append(" ");
				}
				return new String(working).trim();
			} 

		/**
		 * A null or blank value returns an empty string, which matches a cleared pwd.
		 */
		public static String createReadableHash(String value) throws IOException {
			if (value == null) return new String();
			if (value.trim().length() == 0) return new String(); 
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] userPasswordHash = md.digest(value.trim().getBytes());
				return createReadableHash(userPasswordHash).trim();
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(e.getClass().getName() + " " + e.getMessage());
			}
		}
		
		/**
		   * Returns true if an empty string is passed and the password is empty or if 
		   * the encrypted password matches the supplied password.
		   * @param value
		   * @return true or false
		   * @throws IOException 
		   */
		  public boolean isPasswordValid(String value) throws IOException {
			 // A null or blank candidate passes only when the stored pwd is blank.
			 if (value == null) {
				 if (getPwd().trim().length() == 0)return true;
				 return false;
			 }
			 if (value.trim().length() == 0) {
				 if (getPwd().trim().length() == 0) return true;
				 return false;
			 }
			String testHash;
			if (value.trim().length() > 0) {
				testHash = createReadableHash(value.trim());
				// Comparison ignores case; a null stored hash makes it fail.
				return testHash.equalsIgnoreCase(getReadablePasswordHash());
			}
			if (getReadablePasswordHash().trim().length() == 0) return true;
			return false;
		}
		
		/**
		 * Constructor that doesn't set any of the properties
		 */
		public UserProcessing() {
			
		}
		
		public UserProcessing(PropertiesFile prop) throws IOException {
			readPropertiesFile(prop);
		}
		
		public void readPropertiesFile(PropertiesFile prop) throws IOException {
			// The pwd key is matched ignoring case and admin and email exactly; other keys are
			// ignored. pwd is copied as an existing hash and is not hashed again.
			Iterator<String> iter = prop.getProperties();
		    if (iter == null) return;
		    while (iter.hasNext()) {
		    	String name = iter.next();
		    	if (name.equalsIgnoreCase("pwd")) {
		    		setPwd(prop.getProperty(name));
		    	}
		    	else if (name.equals("admin")) {
		    		String value = prop.getProperty(name).trim().toUpperCase();
		    		if (value.equalsIgnoreCase("YES")) {
		    	    	setAdmin("yes");
		    	    	adminPrivileges = true;
		    		}
		    		else {
		    	    	setAdmin("no");
		    	    	adminPrivileges = false;
		    		}
		    	}
		    	else if (name.equals("email")) {
		    		setEmail(prop.getProperty(name));
		    	}
		    }
		}
		
		public void delete() throws IOException {
			// Nothing happens when no file name was ever set. A failed delete raises IOException.
			if (propFileName == null) return;
			if (propFileName.trim().length() == 0) return;
			File item = new File(propFileName);
			if (!item.delete()) throw new IOException("Unable to delete " + propFileName);
		}
		
		public void write() throws IOException {
			if (debugLevel > 2) System.out.println("           Running write method in UserProcessing");
			if (getAccount() == null) throw new IOException("Invalid user name");
			if (getAccount().trim().length() == 0) throw new IOException("Invalid user name");
			write(getAccount());
		}
		
		public void write(String userValue
				) throws IOException {
			if (userValue == null) throw new IOException("Invalid user name");
			if (userValue.trim().length() == 0) throw new IOException("Invalid user name");
			if (manager == null) throw new IOException("Application data not available");
			// The path is built the same way as in buildPropFile, so a write lands where the name
			// constructor reads.
			File outputFile = new File(manager.getConfigDir(), "etc/login/" + nameEncode(userValue.trim()) + ".properties");
			write(userValue.trim(), outputFile);
		}
		
		public void write(String userValue, String fileValue) throws IOException {
			write(userValue, new File(fileValue));
		}
		
		public void write(String userValue, File fileValue) throws IOException {
			if (debugLevel > 2) System.out.println("UserProcessing writing file " + fileValue + " for user " + userValue);
			if (userValue == null) throw new IOException("Invalid user name");
			if (userValue.trim().length() == 0) throw new IOException("Invalid user name");
			if (fileValue == null) throw new IOException("Invalid file");
			// FileWriter replaces any existing content, and the finally block closes the writer
			// even when store fails.
			BufferedWriter out = new BufferedWriter(new FileWriter(fileValue));
			try {
				// Properties.store writes the comment line and a timestamp line before the
				// entries.
				userInfo.store(out, "User data for " + userValue);
				out.flush();
			} finally {
				out.close();
			}
		}

/**
 * Read the properties file associated with the user name.
 * @param value
 * @throws IOException 
 */
public UserProcessing(String value
			) throws IOException {
	if (value == null) throw new IOException("User name not specified");
	if (value.trim().length() == 0) throw new IOException("User name not specified");
	// Without the application's manager, the account file is looked for below the working folder.
	manager = new RetrievalManager();
	// The name is validated first because buildPropFileName also needs the manager created above.
	// account and accountExists keep their defaults here, so exists returns false.
	this.setPropFileName(buildPropFileName(value));
	PropertiesFile prop = new PropertiesFile(getPropFileName());
	readPropertiesFile(prop);
}

		  /**
		   * Method to initialize the account object.
		   * @throws IOException
		   */
	  public UserProcessing(String nameValue, RetrievalManager managerValue
			  ) throws IOException {
		  if (debugLevel > 2) System.out.println("Running constructor for UserProcessing");
		  manager = managerValue;
	      setAccount(nameValue);
		  setPropFileName(buildPropFileName(nameValue));
		  if (debugLevel > 2) System.out.println("propFileName " + getPropFileName());
		  if (nameValue == null) throw new IOException("User name not specified");
		  if (nameValue.trim().length() == 0) throw new IOException("User name not specified");
		  File test = new File(propFileName);
		  // The file is read only when it already exists, so a new account starts with empty
		  // userInfo and exists returns false.
		  accountExists = test.exists();
		  PropertiesFile prop = new PropertiesFile(propFileName);
		  if (accountExists) {
			  readPropertiesFile(prop);
		  }

	  }
	  
	  public static String nameEncode(String value) {
		 // The underscore is escaped first, so that the "_XX" sequences added by the later
		 // replacements are not escaped again. For example, "a_b c" becomes "a_5Fb c" and then
		 // "a_5Fb_20c". Escaping periods leaves the ".properties" dot as the only one in the file
		 // name, which buildList relies on when it cuts at the last dot.
		 String working = value.replaceAll("_","_5F");
		 working = working.replaceAll(" ","_20");
		 working = working.replaceAll("\\@","_40");
		 working = working.replaceAll(":","_3A");
		 working = working.replaceAll(";","_3B");
		 working = working.replaceAll("\\.","_2E");
		 return working;
	  }

	  public static String nameDecode(String value) {
	      String working = value.replaceAll("_2E", ".");
		  working = working.replaceAll("_3B", ";");
		  working = working.replaceAll("_3A", ":");
		  working = working.replaceAll("_40", "@");
	      working = working.replaceAll("_20", " ");
	      // "_5F" is decoded last: an original "_20" was encoded as "_5F20", which the earlier
	      // steps leave alone, so it comes back as "_20" and not as a space.
	      working = working.replaceAll("_5F", "_");
		  return working; 
	  }

	  /**
	   * admin comes from the flag rather than the property. email and pwd are null when unset,
	   * which HashMap accepts.
	   */
	  public HashMap<String, String> buildHashMap() {
		  HashMap<String, String> map = new HashMap<String, String>();
		  if (adminPrivileges) {
			  map.put("admin", "yes");
		  }
		  else {
			  map.put("admin", "no");
		  }
		  map.put("email", getEmail());
		  map.put("pwd", getReadablePasswordHash());
		  return map;
	  }
	  
	  /**
	   * Prints a name, its encoding and the round-trip decoding, so a mismatch shows in the third
	   * line.
	   */
	  protected static void testEncoding(String value) {
		  System.out.println("*****  *****");
		  System.out.println(value);
		  System.out.println(nameEncode(value));
		  System.out.println(nameDecode(nameEncode(value)));
	  }
	  
		/**
		 * Demonstration: hashes "abcde" and prints each shifted byte in decimal and in hex, then
		 * the readable hash. It then loads demouser.properties from the working directory and
		 * writes its data to sampleuser.properties; any exception is printed.
		 */
		public static void main(String[] args) {
			try {
				UserProcessing instance = new 
				      UserProcessing();
				instance.setUserPassword("abcde");
			    byte[] hash = instance.getUserPasswordHash();
			    for (int i=0; i<hash.length; i++) {
					int number = hash[i] + 128;
					// The shifted values range from 0 to 255, so three digits with leading zeros
					// keep the columns aligned.
					String value = String.format("%03d", number);
					System.out.print(value + " ");
				}
			    System.out.println();
			    for (int i=0; i<hash.length; i++) {
					int number = hash[i] + 128;
					String value = String.format("%02X", number);
					System.out.print(" " + value + " ");
				}
			    System.out.println();
			    System.out.println(instance.getReadablePasswordHash());
			    PropertiesFile prop = new PropertiesFile("demouser.properties");
			    instance = new UserProcessing(prop);
			    instance.write("sampleuser", "sampleuser.properties");
			  }
			catch (Exception e) {
				System.out.println(e.getClass().getName() + " " + e.getMessage());
			}
		}



}
