/*
 * Lists the DICOM server configurations kept as .properties files under etc/server in the
 * manager's configuration directory, writing them as one JSON object to a PrintWriter. Filter
 * picks the files, each is loaded through PropertiesFile, and string values pass through
 * JsonHelper.escape; a missing directory yields a short failure object instead.
 */
package edu.stanford.aim.proxy.servlet.files;

import edu.stanford.aim.proxy.PropertiesFile;
import edu.stanford.aim.proxy.helpers.JsonHelper;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.jalvolin.aim.displayframe.processors.SeriesServiceProcessor;

public class Servers extends HttpServlet {
	
	public Servers(RetrievalManager value) {
		
		super();
		manager = value;
		
	}
	
	protected RetrievalManager manager = null;
	
	protected SeriesServiceProcessor instance = new SeriesServiceProcessor();
	
	/**
	 * Accepts only existing regular files with a .properties extension in any case that does not
	 * start the name: a.properties and b.PROPERTIES pass, .properties and b do not.
	 */
	private static class Filter implements FileFilter {
		
		public boolean accept(File entry) {
			if (entry == null) return false;
			if (entry.isDirectory()) return false;
			if (!entry.isFile()) return false;
			if (!entry.exists()) return false;
			
			String name = entry.getName();
			int index = name.lastIndexOf(".");
			if (index <= 0) return false;
			
			if (name.substring(index).equalsIgnoreCase(".properties")) return true;
			return false;
		}
		
	}
	
	/**
	 * Writes configFile, result and message, then a list with one object per accepted file holding
	 * its base name and eight configuration values, in the order listFiles returns.
	 */
	public void listServers(PrintWriter output)
		throws IOException, ServletException {
		
		// Both early returns write one failure object and nothing else, so the caller still
		// receives a single JSON object.
		if (manager.getConfigDir() == null) {
			writeMessage(output, "failure", "No configuration directory specified");
			return;
		}
		File configDir = new File(manager.getConfigDir(), "etc/server");
		if (!configDir.exists()) {
			writeMessage(output, "failure", "No server configuration directory at"
				+ configDir.getCanonicalPath());
			return;
		}
		
		File[] list = configDir.listFiles(new Filter());
		
		output.print("{ \"configFile\":\"");
		output.print(escape(configDir.getCanonicalPath()));
		output.println("\", ");
		
		output.println("\"result\":\"" + "success" + "\","
				+ "\"message\":\"" + "List of servers" + "\",");
		
		output.println(" \"list\" : [ ");
		
		for (int i = 0; i < list.length; i++) {
			PropertiesFile prop = new PropertiesFile(list[i]);
			String temp = list[i].getName();
			// Filter guarantees an extension, so the name keeps everything before the last dot,
			// e.g. pacs.properties becomes pacs.
			String name = temp.substring(0, temp.lastIndexOf("."));
			output.print("{");
			output.print("\"Name\":\"" + escape(name) + "\",");
			output.print("\"Type\":\"" + escape(prop.getProperty("Type")) + "\",");
			output.print("\"DicomServerAETitle\":\"" + escape(prop.getProperty("DicomServerAETitle")) + "\",");
			output.print("\"DicomServerIP\":\"" + escape(prop.getProperty("DicomServerIP")) + "\",");
			output.print("\"DicomServerPort\":\"" + escape(prop.getProperty("DicomServerPort")) + "\",");
			output.print("\"Description\":\"" + escape(prop.getProperty("Description")) + "\",");
			output.print("\"DicomServerWadoPort\":\"" + escape(prop.getProperty("DicomServerWadoPort")) + "\",");
			output.print("\"WadoUrlExtension\":\"" + escape(prop.getProperty("WadoUrlExtension")) + "\"");
			output.print("}");
			// Commas go only between entries, so no trailing comma appears; with no files the list
			// is empty.
			if (i < (list.length-1)) output.print(", ");
			output.println();
		}
        
        output.println("  ]  }");
		
	}
	
	protected String escape(String value) {
		
		return JsonHelper.escape(value);
		
	}
	
	protected void writeMessage(
			PrintWriter writer, String resultValue,
			String messageValue) {
		
		// resultValue goes out unescaped; only literal words are passed for it here.
		writer.println("{\"result\":\"" + resultValue + "\",\"message\":\""
			 + escape(messageValue) + "\"}");
		
	}
	
	private static void test(String value) {
		
		Filter filter = new Filter();
		File testFile = new File(value);
		
		System.out.println(Boolean.toString(filter.accept(testFile)) + " " + value);
		
	}
	
	/**
	 * a.properties prints true only if that file exists in the working directory, since Filter
	 * queries the file system; b always prints false for lacking an extension.
	 */
	public static void main(String[] args) {
		
		System.out.println("This is a test");
		test("a.properties");
		test("b");
		
	}
	
}
