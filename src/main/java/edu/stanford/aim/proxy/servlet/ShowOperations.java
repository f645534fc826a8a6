/*
 * Renders an HTML status page for the retrieval operations held in the RetrievalManager's map,
 * which it reads from the "manager" servlet context attribute. Without an ID parameter it shows a
 * table with one row per map entry, each with a link that reopens this servlet for that entry's
 * ID. With an ID it prints that entry's log line by line. Text taken from the request or from the
 * log has &, < and > replaced with entities before it is written.
 */
package edu.stanford.aim.proxy.servlet;

import edu.stanford.aim.proxy.retrieve.RetrievalInstance;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowOperations extends HttpServlet {
	protected ServletContext context = null;
	
	public ShowOperations() {
		super();
	}
	
	public void init(ServletConfig config) {
		context = config.getServletContext();
	}
	
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		RetrievalManager manager = (RetrievalManager) context.getAttribute("manager");
		
		Map<String, RetrievalInstance> listHashMap = manager.getList();
		
		res.setContentType("text/html");
		
		PrintWriter writer = res.getWriter();
		
		Collection<RetrievalInstance> values = listHashMap.values();
		
		// A missing ID becomes blank, which selects the table view; the view is chosen on the
		// trimmed ID, while the map lookup below uses the ID as given.
		String id = req.getParameter("ID");
		
		if(id == null) {
			id = new String();
		}
		
		// HTML-escaped form of the requested ID for display in the page
		String shownId = id.trim().replaceAll("&","&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		
		writer.print("<html><head>");
		
		if(id.trim().length() == 0) {
			writer.print("<title>Retrieval Operations</title>");
		} else {
			writer.print("<title>Instance " + shownId + "</title>");			
		}
		
		writer.println("</head><body>");
		
		if(id.trim().length() > 0) {
			writer.println("<h1>Instance " + shownId + "</h1>");
		} else {
			writer.println("<h1>Retrieval Operations</h1>");
		}
		
		writer.println("<p>The time is currently " + (new Date()).toString() + "</p>");
				
		if(id.trim().length() > 0) {
			RetrievalInstance item = listHashMap.get(id);
			
			if(item != null) {
				// Reading the in-memory log through a line reader splits it into lines, and each
				// line is printed followed by a line break.
				LineNumberReader reader = new LineNumberReader(new StringReader(item.getLog()));
				String line;
				String processed;
				
				writer.print("<p>");
				
				while((line = reader.readLine()) != null) {
					
					// & is replaced first so the entities added for < and > are not escaped again:
					// "a<b&c" becomes "a&lt;b&amp;c".
					processed = line.replaceAll("&","&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
					
					writer.println(processed + "</br />");					
				}
				
				writer.print("</p>");
				
			} else {
				writer.println("<p>Item " + shownId + " does not exist</p>");				
			}
		} else {
			if(values.isEmpty()) {
				writer.print("<p>List is empty</p>");
			} else {
				String [] format = new String[1];
				String [] ids;
						
				writer.println("<p>There are " + Integer.toString(listHashMap.size()) + " entries");
										
				// The one-element array only fixes the element type for toArray; each key is then
				// looked up in turn, so a row shows the map key next to the item's own ID.
				ids = listHashMap.keySet().toArray(format);
						
				writer.println("<table border=\"1\">");
				writer.print("<tr><td>Details</td><td>ID</td><td>Started</td><td>Method</td><td>Total</td><td>Completed</td>");
				writer.print("<td>Remaining</td><td>Warning</td><td>Failed</td></tr>");
						
				for(int i = 0;i < ids.length;i++) {
					RetrievalInstance item = listHashMap.get(ids[i]);
					
					writer.print("<tr>");
					writer.print("<td>");
					writer.print("<a href=\"ShowOperations?ID=" + item.getId() + "\" target=\"retrievalLog\">");
					writer.print("Log" + "</a></td>");
					writer.println("<td>" + ids[i] + " " + item.getId() + "</td>");
					writer.println("<td>" + item.getStartTime().toString() + "</td>");
					writer.println("<td>" + item.getMethod() + "</td>");
					writer.println("<td>" + Integer.toString(item.getOperationsTotal()) + "</td>");
					writer.println("<td>" + Integer.toString(item.getOperationsCompleted()) + "</td>");
					writer.println("<td>" + Integer.toString(item.getOperationsRemaining()) + "</td>");
					writer.println("<td>" + Integer.toString(item.getOperationsWarning()) + "</td>");
					writer.println("<td>" + Integer.toString(item.getOperationsFailed()) + "</td>");
					writer.print("</tr>");
				}
						
				writer.println("</table>");			
			}
		}
		
		writer.print("</body></html>");
	}
}
