/*
 * Lists the images of one series as JSON and gives each a WADO retrieval URL built from its DICOM
 * attributes. init keeps the servlet context, and service reads the shared "manager"
 * RetrievalManager from it, passes DicomServer, StudyUID and SeriesUID unchecked to listImages,
 * and walks the returned list of attribute maps. For each map it cuts the server URI down to a
 * host name, assembles the URL and prints one object whose other fields are copied straight from
 * the map.
 */
package edu.stanford.aim.proxy.servlet;

import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jalvolin.aim.displayframe.processors.SeriesServiceProcessor;
import org.jalvolin.aim.displayframe.shared.MapListAdapter;

public class JsonImageList extends HttpServlet {

    protected ServletConfig configValue = null;
    protected ServletContext context = null;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        this.configValue = config;
        context = config.getServletContext(); 
        
    }

    @SuppressWarnings("deprecation")
	public void service(HttpServletRequest request, HttpServletResponse response)
          throws IOException, ServletException {
    	SeriesServiceProcessor processor = new SeriesServiceProcessor();
        // A fresh processor per request, wired to the manager that must already sit in the context
        // under "manager".
        processor.setRetrievalManager((RetrievalManager) context.getAttribute("manager"));
        MapListAdapter listAdapter = null;
        ArrayList<HashMap<String, String>> list = null;
        PrintWriter output = null;
        
        response.setContentType("application/json");
        output = response.getWriter();
        String dicomServer = request.getParameter("DicomServer");
        String studyUid = request.getParameter("StudyUID");
        String seriesUid = request.getParameter("SeriesUID");
        listAdapter = processor.listImages(dicomServer, studyUid, seriesUid);
        list = listAdapter.getList();
        output.println("{ \"list\" : [ ");
        for (int i=0; i<list.size(); i++) {
        	HashMap<String, String> desc = list.get(i);
        	
        	// The 'DicomServerURI' key holds the machine name and dicom port.
        	// It may  be in 'user@server:port' or 'server:port' format
        	// Strip it down to just 'server'
        	String server = desc.get("DicomServerURI");
        	// Traced for "u@h:p": the part after '@' is "h:p", then cutting at the last ':' leaves
        	// "h"; using lastIndexOf means only the final port segment is removed.
        	int loc = server.indexOf("@");
        	if (loc >= 0) {
        		server = server.substring(loc+1);
        	}
        	loc = server.lastIndexOf(":");
        	if (loc >= 0) {
        		server = server.substring(0, loc);
        	}
        	// The URL uses the host with a fixed port 8080 and the map's three UIDs; a UID missing
        	// from the map is written as the text null.
        	StringBuffer working = new StringBuffer("http://" + server + ":8080/wado?requestType=WADO&studyUID=" + desc.get("StudyInstanceUID") +
        			                                               "&seriesUID=" + desc.get("SeriesInstanceUID") + "&objectUID=" +
        			                                               desc.get("SOPInstanceUID"));
        	// Expedient way to ignore a missing or invalid value
        	String frame = desc.get("FrameNumber");
        	try {
        	  // parseInt normalises "07" to 7, but the value is not trimmed before parsing, so "
        	  // 3" throws and the frame parameter is simply left off.
        	  if ((frame != null) && (frame.trim().length() != 0)) {
        		working.append("&frameNumber=" + Integer.parseInt(frame));
        	  }
        	}
        	catch (Exception e) { /* eat */ }
        	// A separator goes before every object but the first, and only the first object is
        	// followed by a line break, so later objects each start after ",\n".
        	if (i > 0) {
        		output.println(",");
        	}
        	output.print("{");
        	output.print("\"WadoUrl\":\"" + new String(working) + "\",");
        	// Map values are written as they are; a missing key shows up as "null" inside the
        	// quotes.
        	output.print("\"SliceLocation\":\"" + desc.get("SliceLocation") + "\",");
        	output.print("\"StudyInstanceUID\":\"" + desc.get("StudyInstanceUID") + "\",");
        	output.print("\"SeriesInstanceUID\":\"" + desc.get("SeriesInstanceUID") + "\",");
        	output.print("\"SOPInstanceUID\":\"" + desc.get("SOPInstanceUID") + "\",");
        	output.print("\"SOPClassUID\":\"" + desc.get("SOPClassUID") + "\"");
        	output.print("}");
        	if (i == 0) {
        		output.println();
        	}
        }
        output.println();
        output.println("  ]  }");
    }
}
