/*
 * Reports the DICOM server definitions stored as .properties files in the etc/server folder under
 * the retrieval manager's configuration directory. init keeps the context that holds the shared
 * "manager" attribute; service checks that the directory is known and exists, answering with an
 * HTML error page if not, then collects files through the nested Filter. Each accepted file is
 * loaded as a PropertiesFile and written as one JSON object with a fixed set of keys, every value
 * passed through JsonHelper.escape. main runs the filter on two relative paths and prints the
 * results.
 */
package edu.stanford.aim.proxy.servlet;

import edu.stanford.aim.proxy.PropertiesFile;
import edu.stanford.aim.proxy.helpers.JsonHelper;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jalvolin.aim.displayframe.processors.SeriesServiceProcessor;

public class JsonServerList extends HttpServlet {

  protected ServletConfig configValue = null;
  protected ServletContext contextValue = null;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    this.configValue = config;
    contextValue = config.getServletContext(); 
  }

  protected SeriesServiceProcessor instance = new SeriesServiceProcessor();

  /**
   * Accepts only existing regular files whose extension, ignoring case, is .properties;
   * directories and null entries are refused.
   */
  private static class Filter implements FileFilter {

	public boolean accept(File entry) {
	  if (entry == null) {
	    return false;
	  }
	  if (entry.isDirectory()) {
	    return false;
	  }
	  if (!entry.isFile()) {
	    return false;
	  }
	  if (!entry.exists()) {
	    return false;
	  }
	  String name = entry.getName();
	  int index = name.lastIndexOf(".");
	  // An index of 0 or less rejects names with no dot and names whose only dot comes first, e.g.
	  // ".properties" gives index 0 and is refused, while "a.PROPERTIES" passes.
	  if (index <= 0) {
	    return false;
	  }
	  // The extension is taken from the last dot, so "a.properties.bak" is refused.
	  if (name.substring(index).equalsIgnoreCase(".properties")) {
	    return true;
	  }
	  return false;
	}
  }
  
  public void service(HttpServletRequest request, HttpServletResponse response)
          throws IOException, ServletException {
    PrintWriter output = null;
    RetrievalManager manager = (RetrievalManager) contextValue.getAttribute("manager");
    output = response.getWriter();
    // Without a configuration directory the reply is HTML, not JSON, and shows the JVM's user.home
    // and user.dir properties.
    if (manager.getConfigDir() == null) {
      response.setContentType("text/html");
      output.println("<html><head><title>Error</title></head>");
      output.println("<body><h1>No configuration directory</h1>");
      output.println("<p>Null value</p>");
      output.println("<p>Home directory is " +System.getProperty("user.home"));
      output.println("<p>Working directory is " +System.getProperty("user.dir"));
      return;
    }
    // The relative path etc/server is resolved beneath the configuration directory, so the folder
    // checked here is that subfolder, not the directory itself.
    File configDir = new File(manager.getConfigDir(), "etc/server");
    if ((!configDir.exists())) {
      response.setContentType("text/html");
      output.println("<html><head><title>Error</title></head>");
      output.println("<body><h1>No configuration directory</h1>");
      output.println("<p>Config dir is " + configDir.getCanonicalPath() + "</p>");
      return;
    }
    // File.listFiles promises no order, so the order of servers in the output may differ between
    // runs.
    File[] list = configDir.listFiles(new Filter());
    response.setContentType("application/json");
    output.print("{ \"configFile\":\"");
    output.print(JsonHelper.escape(configDir.getCanonicalPath()));
    output.println("\", ");
    output.println(" \"list\" : [ ");
    for (int i=0; i<list.length; i++) {
      PropertiesFile prop = new PropertiesFile(list[i]);
      output.print("{ ");
      output.print("\"Name\":\"" + JsonHelper.escape(list[i].getName()) + "\",");
      output.print("\"Type\":\"" + JsonHelper.escape(prop.getProperty("Type")) + "\",");
      output.print("\"DicomServerAETitle\":\"" + JsonHelper.escape(prop.getProperty("DicomServerAETitle")) + "\",");
      output.print("\"DicomServerIP\":\"" + JsonHelper.escape(prop.getProperty("DicomServerIP")) + "\",");
      output.print("\"DicomServerPort\":\"" + JsonHelper.escape(prop.getProperty("DicomServerPort")) + "\",");
      output.print("\"Description\":\"" + JsonHelper.escape(prop.getProperty("Description")) + "\",");
      output.print("\"DicomServerWadoPort\":\"" + JsonHelper.escape(prop.getProperty("DicomServerWadoPort")) + "\",");
      output.print("\"WadoUrlExtension\":\"" + JsonHelper.escape(prop.getProperty("WadoUrlExtension")) + "\"");
      output.print(" }");
      // A comma follows every object except the last, and an empty folder yields an empty list.
      if (i < list.length - 1) {
        output.print(",");
      }
      output.println();
    }
    output.println("  ]  }");
  }
  
  /**
   * The path is resolved against the working directory and accept needs the file to exist there,
   * so the printed result depends on where main is started.
   */
  private static void test(String path) {
    Filter filter = new Filter();
    File testFile = new File(path);
    System.out.println(Boolean.toString(filter.accept(testFile)) + " " + path);
  }
  public static void main(String[] args) {
    System.out.println("This is a test");
    test("a.properties");
    test("b");
  }
}
