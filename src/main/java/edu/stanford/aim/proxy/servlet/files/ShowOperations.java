/*
 * Renders the retrieval operations held in the manager's map as JSON for a PrintWriter. A
 * non-blank id returns that one operation with its log split into lines; a null or blank id
 * returns every operation without logs, and each response carries result, message and list.
 */
package edu.stanford.aim.proxy.servlet.files;

import edu.stanford.aim.proxy.helpers.JsonHelper;
import edu.stanford.aim.proxy.retrieve.RetrievalInstance;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Collection;
import java.util.Map;

public class ShowOperations {
	
	protected RetrievalManager manager = null;

	public ShowOperations(RetrievalManager value) {
		
		manager = value;
		
	}
	
	public void showOperations(PrintWriter writer, String value)
		throws IOException {
		
		Map<String, RetrievalInstance> listHashMap = manager.getList();
		Collection<RetrievalInstance> values = listHashMap.values();
		
		String id = value;
		if (id==null) id = new String();
		
		// Checked before the id lookup, so an empty map reports "No operations" even when an id
		// was given; it also keeps toArray below from returning the one-slot array holding null.
		if (values.isEmpty()) {
			writer.print(shortResponse("failure", "No operations"));
			return;
		}
		
		if (id.trim().length() > 0) {
			// The id is matched exactly as given; trimming applies only to the blank check.
			RetrievalInstance item = listHashMap.get(id);
			if (item == null) {
				writer.println(shortResponse("failure", "Item does not exist"));
				return;
			}
			
			writer.print("{\"result\":\"" + "success" + "\",\"message\":\""
					+ "Retrieval operations" + "\",");
				writer.print("\"list\":[");
				writer.print(dataItem(item, true));
				writer.print("]}");
			
		} else {
			String[] format = new String[1];
			// For a non-empty map toArray returns an array of exactly the map's size, so every
			// slot holds a key.
			String[] ids = listHashMap.keySet().toArray(format);
			
			writer.print("{\"result\":\"" + "success" + "\",\"message\":\""
				+ "Retrieval operations" + "\",");
			writer.print("\"list\":[");
			for (int i = 0; i < ids.length; i++) {
				RetrievalInstance item = listHashMap.get(ids[i]);
				if (i>0) writer.print(",");
				writer.print(dataItem(item, false));
			}
			writer.println("]}");
		}
		
	}
	
	/**
	 * Counts are written as quoted strings, e.g. "total":"5", and the start time uses its toString
	 * form; with showLog false the log array stays empty.
	 */
	protected String dataItem(RetrievalInstance instance, boolean showLog) {
		
		StringBuffer working = new StringBuffer("{");
		working.append("\"id\":\"" + escape(instance.getId()) + "\",");
		working.append("\"start\":\"" + escape(instance.getStartTime().toString()) + "\",");
		working.append("\"method\":\"" + escape(instance.getMethod()) + "\",");
		working.append("\"total\":\"" + Integer.toString(instance.getOperationsTotal()) + "\",");
		working.append("\"completed\":\"" + Integer.toString(instance.getOperationsCompleted()) + "\",");
		working.append("\"remaining\":\"" + Integer.toString(instance.getOperationsRemaining()) + "\",");
		working.append("\"warning\":\"" + Integer.toString(instance.getOperationsWarning()) + "\",");
		working.append("\"failed\":\"" + Integer.toString(instance.getOperationsFailed()) + "\",");
		
		working.append("\"log\":[");
		if (showLog) {
			
			// Each line of the log text becomes one {"line":...} entry, so an empty log gives an
			// empty array.
			LineNumberReader reader = new LineNumberReader(
					new StringReader(instance.getLog()));
			
			try {
				int counter = 0;
				while (true) {
					String line = reader.readLine();
					if (line == null) break;
					if (counter > 0) working.append(",");
					counter++;
					working.append("{\"line\":\"" + escape(line) + "\"}");
				}
			} catch (IOException e) {
				// If reading fails, one error entry is appended after any lines already added.
				working.append("{\"line\":\"" + "Error reading log" + "\"}");
			}
			
		}
		working.append("]}");
		
		return new String(working);
		
	}
	
	/**
	 * Includes an empty list so failures share the shape of success responses; result is written
	 * unescaped.
	 */
	protected String shortResponse(String result, String message) {
		
		StringBuffer working = new StringBuffer();
		working.append("{\"result\":\"" + result + "\",");
		working.append("\"message\":\"" + escape(message) + "\",\"list\":[]}");
		
		return new String(working);
		
	}
	
	protected String escape(String value) {
		
		return JsonHelper.escape(value);
		
	}

}
