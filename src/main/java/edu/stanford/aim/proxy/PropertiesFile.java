package edu.stanford.aim.proxy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class works with a properties file. A properties file is a text file
 * containing key=values pairs. Blank lines and lines beginning with # are
 * ignored. This class follows the pattern of the java.util.Properties class.
 * However, the intent is to support the editing of properties files. Strict
 * adherence to Java .properties files is not required.
 * 
 */
public class PropertiesFile {

	/**
	 * Starts with no backing file; exists() then returns false until a file is set.
	 */
	public PropertiesFile() {
	}

	public PropertiesFile(String value) {
		setFileName(value);
	}

	public PropertiesFile(File value) {
		setFile(value);
	}

	/**
	 * Does the file exist?
	 * 
	 * @return True/false
	 */

	public boolean exists() {

		if (targetFile == null) {
			return false;
		}
		if (!targetFile.exists()) {
			return false;
		}
		return true;
	}

	private File targetFile = null;

	/**
	 * Return the canonical path of the backing file, or an empty string if no
	 * file is set or the path cannot be resolved.
	 * 
	 * @return the file name
	 */

	public String getFileName() {
		// Returns an empty string rather than null, both when unset and when the canonical path
		// cannot be resolved.
		if (targetFile == null)
			return new String();
		try {
			return targetFile.getCanonicalPath();
		} catch (java.io.IOException ex) {
			return new String();
		}
	}

	/**
	 * Set the fileName
	 * 
	 * @param value
	 */
	public void setFileName(String value) {
		// An existing file is parsed lazily on first access. A missing file gets an empty map
		// marked as read, so gets and sets work without the file, and writeFile can create it.
		targetFile = new File(value);
		if (targetFile.exists())
			propertiesRead = false;
		else {
			propertiesMap = new HashMap<String, String>();
			propertiesRead = true; // Skip reading
		}
	}

	/**
	 * Get the backing file
	 * 
	 * @return Returns the file
	 */
	public File getFile() {
		return targetFile;
	}

	/**
	 * Set the backing file
	 * 
	 */
	public void setFile(File value) {
		targetFile = value;
		// Unlike setFileName, this always forces a reread on next access, so a missing file makes
		// the next get or set throw FileNotFoundException.
		propertiesRead = false;
	}

	/**
	 * Valid only once propertiesRead is true; every accessor checks the flag before touching the
	 * map.
	 */
	private HashMap<String, String> propertiesMap = null;
	private boolean propertiesRead = false;

	/**
	 * Read and parse the properties file.
	 * 
	 * @throws java.io.IOException
	 */

	protected void readProperties() throws IOException {
		FileReader input = null;
		LineNumberReader reader = null;
		String line = null;
		String property = null;
		String value = null;

		// Rebuilt on every read, so values added through setProperty are dropped by a later
		// reread.
		propertiesMap = new HashMap<String, String>();
		
		input = new FileReader(getFile());
		reader = new LineNumberReader(input);
		if (!getFile().exists()) {
			throw new IOException(getFileName() + "does not exist");
		}

		while (true) {
			int position = -1;
			line = reader.readLine();
			if (line == null)
				break; // Done with the file

			// Only a '#' in the first column marks a comment; " # x=1" is parsed as key "# x" with
			// value "1".
			if (line.startsWith("#"))
				continue; // Skip comments

			// Splits on the first '=' only, so "a=b=c" gives key "a" and value "b=c". Position -1
			// (no '=', including blank lines) and 0 (empty key) are both skipped.
			position = line.indexOf("=");
			if (position <= 0)
				continue; // Skip these lines

			property = line.substring(0, position).trim(); // Remove whitespace
			if (position == line.length() - 1) {
				value = new String(); // Empty string
			} else {
				value = line.substring(position + 1).trim();
			}
			// A later line with the same key replaces the earlier value.
			propertiesMap.put(property, value);
		}
		reader.close();
		propertiesRead = true;
	}

	/**
	 * Return the property value for the key or empty string if not found.
	 * 
	 * @param value
	 * @return value
	 * @throws IOException
	 */
	public String getProperty(String value) throws java.io.IOException {
		if (!propertiesRead) {
			readProperties();
		}
		// Absent keys return an empty string, so callers cannot tell a missing key from one set to
		// empty.
		if (propertiesMap.containsKey(value))
			return propertiesMap.get(value);
		return new String();
	}

	/**
	 * Set a property value. It may overwrite an existing value. If the value is
	 * null set the property to empty string.
	 * 
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public void setProperty(String key, String value)
			throws java.io.IOException {

		if (!propertiesRead) {
			readProperties();
		}
		// Null is stored as empty so writeFile never writes the text "null" after the '='.
		if (value == null) {
			propertiesMap.put(key, new String());
		} else {
			propertiesMap.put(key, value);
		}
	}

	/**
	 * Return an iterator for the stored properties
	 * 
	 * @return Iterator of the properties
	 * @throws IOException
	 */
	public java.util.Iterator<String> getProperties() throws java.io.IOException {
		if (!propertiesRead) {
			readProperties();
		}
		if (propertiesMap == null)
			return null;
		return propertiesMap.keySet().iterator();
	}

	/**
	 * See if the file for this instance can be found. Note that the file may be
	 * created after the instance has been constructed.
	 * 
	 * @return true or false
	 */

	public boolean doesFileExist() {
		return targetFile.exists();
	}

	/**
	 * Write the properties set in this instance to the requested output file.
	 * No formatting is provided.
	 * 
	 * @param fileName
	 * @throws java.io.IOException
	 */

	public void writeFile(String fileName) throws IOException {
		// The properties are read before the output is opened, since it may be the backing file.
		// Keys come out in HashMap order, not file order, and comments and blank lines from the
		// source are not written back.
		java.util.Iterator<String> iter = getProperties();
		BufferedWriter out = new BufferedWriter(
				new FileWriter(fileName, false));

		if (iter != null) {
			while (iter.hasNext()) {
				String key = iter.next();
				out.write(key + "=" + getProperty(key));
				out.newLine();
			}
		}
		out.close();
	}

	/**
	 * Write the properties set in this instance back to the backing file.
	 * No formatting is provided.
	 * 
	 * @throws java.io.IOException
	 */

	public void writeFile() throws IOException {
		if (getFile() == null)
			throw new IOException("Destination file not set");
		writeFile(getFileName());
	}

	/**
	 * Write the properties set in the prop instance to the requested output
	 * file. No formatting is provided.
	 * 
	 * @param prop
	 *            PropertiesFile instance
	 * @param fileName
	 * @throws java.io.IOException
	 */

	public static void writeFile(PropertiesFile prop, String fileName)
			throws IOException {
		java.util.Iterator<String> iter = prop.getProperties();
		BufferedWriter out = new BufferedWriter(
				new FileWriter(fileName, false));

		if (iter != null) {
			while (iter.hasNext()) {
				String key = iter.next();
				out.write(key + "=" + prop.getProperty(key));
				out.newLine();
			}
		}
		out.close();
	}

	/**
	 * Create a hash map containing the (representative) properties in the prop
	 * file.
	 * 
	 * @param prop
	 * @return HashMap
	 * @throws java.io.IOException
	 */
	public static HashMap<String, String> buildHashMap(PropertiesFile prop)
			throws IOException {
		// The result is a separate map, so later setProperty calls on prop do not show up in it.
		HashMap<String, String> map = new HashMap<String, String>();
		java.util.Iterator<String> iter = prop.getProperties();
		if (iter != null) {
			while (iter.hasNext()) {
				String key = iter.next();
				map.put(key, prop.getProperty(key));
			}
		}
		return map;
	}

	/**
	 * Create a hash map containing the (representative) properties in this. This
	 * is exactly equivalent to PropertiesFile.buildHashMap(prop), except that
	 * the instance is implied.
	 * 
	 * @return HashMap
	 * @throws java.io.IOException
	 */
	public HashMap<String, String> buildHashMap() throws IOException {
		HashMap<String, String> map = new HashMap<String, String>();
		java.util.Iterator<String> iter = getProperties();
		if (iter != null) {
			while (iter.hasNext()) {
				String key = iter.next();
				map.put(key, getProperty(key));
			}
		}
		return map;
	}

	public static void main(String[] args) {
		try {
			// A relative name resolves against the process working directory.
			PropertiesFile instance = new PropertiesFile("proxy-config.properties");
			System.out.println("Processing " + instance.getFileName());
			instance.readProperties();
			java.util.Iterator<String> keys = instance.getProperties();
			if (keys != null) {
				while (keys.hasNext()) {
					String test = keys.next();
					System.out.println(test + " " + instance.getProperty(test));
				}
			}
			instance.setProperty("key", "value");
			System.out.println("Adding keys property");
			keys = instance.getProperties();
			while (keys.hasNext()) {
				String test = keys.next();
				System.out.println(test + " " + instance.getProperty(test));
			}
			instance.writeFile("output.properties");
		} catch (Exception e) {
			System.out.println(e.getClass().getName() + " " + e.getMessage());
		}
	}
}
