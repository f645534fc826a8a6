/*
 * Lists the instances of one series from a DICOM server through a SeriesServiceProcessor, sorts
 * them by SOPClassUID and writes an HTML page with one table row per SOP class and its instance
 * count. init must run before service, because it hands the processor the RetrievalManager stored
 * in the servlet context under "manager". Request parameters are echoed through escapeHtml before
 * being written into the page.
 */
package edu.stanford.aim.proxy.servlet;

import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jalvolin.aim.displayframe.processors.MapCompare;
import org.jalvolin.aim.displayframe.processors.SeriesServiceProcessor;
import org.jalvolin.aim.displayframe.shared.MapListAdapter;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/** Servlet used to test sending C-MOVE requests to a DICOM server.  It lists the
 * instances of a series grouped by SOP class and builds a C-MOVE request for
 * each group.
 *
 */
public class TestMove extends HttpServlet {

	protected ServletConfig configValue=null;
	
	/**
	 * The container calls this once, before any service call.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		this.configValue=config;
		// The processor is created by the field initializer at construction, so it already exists
		// when init runs.
		instance.setRetrievalManager((RetrievalManager) config.getServletContext().getAttribute("manager"));
	}
	
	protected SeriesServiceProcessor instance=new SeriesServiceProcessor();

	public void service(HttpServletRequest requestValue,HttpServletResponse responseValue) throws IOException, ServletException {

		MapListAdapter listAdapter=null;
		ArrayList<HashMap<String,String>> list=null;
		PrintWriter output=null;
		
		responseValue.setContentType("text/html");
		output=responseValue.getWriter();
		
		String dicomServer=requestValue.getParameter("DicomServer");	
		String studyUid=requestValue.getParameter("StudyUID");
		String seriesUid=requestValue.getParameter("SeriesUID");
		
		listAdapter=instance.listInstances(dicomServer, studyUid, seriesUid);
		list=listAdapter.getList();
		// Sorting puts equal SOP classes next to each other, which the counting loop needs;
		// unsorted, one class could get several rows.
		MapCompare sorter=new MapCompare("SOPClassUID");
		Collections.sort(list, sorter);
		
		output.println("<html><head>");
		output.println("<title>Test of C-MOVE</title>");
		output.println("</head><body>");
		output.println("<h1>Test Move</h1>");
		output.println("<p>"+escapeHtml(dicomServer)+"</p>");
		output.println("<p>"+escapeHtml(studyUid)+"</p>");
		output.println("<p>"+escapeHtml(seriesUid)+"</p>");
		
		String oldClass=new String();
		int counter=0;
		int length=list.size();
		if (length>0) {
			output.println("<table border=\"1\">");
			output.println("<tr><td>Class UID</td><td>Count</td></tr>");
			// Run counting: for classes A,A,B, i=0 sets oldClass=A and counter=1, i=1 makes
			// counter 2, and i=2 writes row A/2 and restarts with B/1.
			for (int i=0;i<length;i++) {
				if (i==0) {
					oldClass=list.get(i).get("SOPClassUID");
					counter=1;
				}
				else if (list.get(i).get("SOPClassUID").equals(oldClass)) {
					counter=counter+1;
				}
				else {
					DicomObject request=new BasicDicomObject();
				    request.putString(Tag.StudyInstanceUID,VR.UI,studyUid);
				    request.putString(Tag.SeriesInstanceUID, VR.UI,seriesUid);
				    request.putString(Tag.SOPClassUID,VR.UI,oldClass);
					request.putInt(Tag.Priority,VR.US,0);
					request.putString(Tag.MoveDestination, VR.AE,"ACRDCM4CHEE");
					output.println("<tr><td>"+escapeHtml(oldClass)+"</td><td>"+Integer.toString(counter)+"</td></tr>");
					oldClass=list.get(i).get("SOPClassUID");
					counter=1;
				}
			}
			// The loop writes a row only when the class changes, so the last run is written here.
			output.println("<tr><td>"+escapeHtml(oldClass)+"</td><td>"+Integer.toString(counter)+"</td></tr>");
			output.println("</table>");
			
		}
		else {
			output.println("<p>No instances found</p>");
		}
		output.println("</body></html>");

	}
	
	/** Escapes characters that have a special meaning in HTML.
	 * @param value text to be escaped.
	 * @return escaped text, or "null" if the value is null.
	 */
	protected static String escapeHtml(String value) {
		// A missing parameter prints as the text "null", as plain string concatenation would.
		if (value==null) return "null";
		return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}
}
