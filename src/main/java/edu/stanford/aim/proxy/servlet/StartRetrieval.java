package edu.stanford.aim.proxy.servlet;

import edu.stanford.aim.proxy.retrieve.RetrievalInstance;
import edu.stanford.aim.proxy.retrieve.RetrievalInstanceGet;
import edu.stanford.aim.proxy.retrieve.RetrievalInstanceMove;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jalvolin.Dicom.Logger;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/** 
 * Servlet started as part of a transaction to initiate a C-GET or C-MOVE.  The
 * servlet expects parameters SOURCE, DEST, METHOD, LEVEL, STUDYUID, SERIESUID, 
 * INSTANCEUID, NAME and ID.
 *
 */
public class StartRetrieval extends HttpServlet {
	
	/**
	 * Set in init; service reads the RetrievalManager from this context, so init must have run
	 * before any request.
	 */
	protected ServletContext context=null;
	protected ServletConfig config=null;
	
	/** Performs initialization of the servlet.
	 */
	public void init(ServletConfig configValue) {
		config=configValue;
		context=configValue.getServletContext();
	}
	
	/** Executes the service method.
	 */
	public void service(HttpServletRequest req,HttpServletResponse res) throws IOException {

		// Looked up on every request and keyed by this servlet's class.
		Logger debuglogger=Logger.getLogger(this.getClass());
		debuglogger.info("Starting StartRetrieval servlet");
		
        // Set before getWriter so that the content type applies to the writer that is returned.
        res.setContentType("application/json");
		PrintWriter writer=res.getWriter();
		// A RetrievalManager must already be stored in the context under "manager"; the SOURCE and
		// DEST defaults below read from it.
		RetrievalManager manager=(RetrievalManager) context.getAttribute("manager");
		
		/** String containing the identifier returned when the retrieval is started.
		 */
		String id=null;
		
        /**
         * String containing the value of the StudyInstanceUID parameter.
         */
        String studyUID=req.getParameter("STUDYUID");
        
        /**
         * String containing the value of the SeriesInstanceUID parameter.
         */
        String seriesUID=req.getParameter("SERIESUID");
        
        /**
         * String containing a list of values of the SOPInstanceUID parameter.
         */
        String[] instanceUID=req.getParameterValues("INSTANCEUID");
        
        /**
         * String containing the value of the METHOD parameter.
         */
        String method=req.getParameter("METHOD");
        
        /**
         * String containing the value of the QueryRetrieveLevel parameter.
         */
        String level=req.getParameter("LEVEL");
        
        /**
         * String containing the application entity title of the source for the C-MOVE
         * or C-GET request.
         */
        String source=req.getParameter("SOURCE");
        // A missing SOURCE and an empty SOURCE both fall back to the manager's default. A value of
        // only blanks is kept as given.
        if (source==null) {
        	source=manager.getDefaultSource();
        }
        else if (source.length()==0) {
        	source=manager.getDefaultSource();
        }
        
        /**
         * String containing the application entity title of the destination for the C-MOVE
         * request.
         */
        String dest=req.getParameter("DEST");
        // DEST is defaulted for every method, including CGET, which never uses it.
        if (dest==null) {
        	dest=manager.getDefaultDest();
        }
        else if (dest.length()==0) {
        	dest=manager.getDefaultDest();
        }
        
        /** Patient name and patient id passed to the C-MOVE retrieval instance.
	     */
	    String patientName=req.getParameter("NAME");
	    // Missing NAME and ID become empty strings, so the C-MOVE setters never receive null.
	    if (patientName==null) {
	    	patientName=new String();
	    }
	    String patientId=req.getParameter("ID");
	    if (patientId==null) {
	    	patientId=new String();
	    }
	    
        /** DicomObject used to request the desired study, series or instance.  The UIDS
         * required for each level will be copied into the appropriate fields.
         */
        DicomObject request=new BasicDicomObject();
        
        /** RetrievalInstance allowing the C-GET or C-MOVE request to proceed.
         */
        RetrievalInstance instance=null;
        
        // This summary is used only for the log line below. The println after source places a line
        // break before the optional parts.
        StringWriter listWriter=new StringWriter();
        PrintWriter list=new PrintWriter(listWriter);
        list.println("source="+source);
        if (dest!=null && dest.trim().length()!=0) list.print(", dest="+dest);
        if (method!=null && method.trim().length()!=0) list.print(", method="+method);
        if (level!=null && level.trim().length()!=0) list.print(", level="+level);
        if (studyUID!=null && studyUID.trim().length()!=0) list.print(", study="+studyUID);
        if (seriesUID!=null && seriesUID.trim().length()!=0) list.print(" series="+seriesUID);
        if (instanceUID!=null && instanceUID.length!=0) {
        	list.print(", instance=");
        	for (int i=0;i<instanceUID.length;i++) {
        		if (i>0) list.print(",");
        		list.print(instanceUID[i]);
        	}
        }
	    
        // Logged before validation, so rejected requests are also recorded.
        debuglogger.info("Running service method: "+listWriter.toString());
        // Checked first because the CMOVE test and the method dispatch below call equalsIgnoreCase
        // on method.
        if (method==null) {
        	debuglogger.error("No value for method");
			errorMessage(writer,"no value for method");
        	return;
        }
        // SOURCE was already defaulted above, so this only catches an empty default from the
        // manager.
        if (source.length()==0) {
        	debuglogger.error("No value for source");
			errorMessage(writer,"no value for source");
			return;
        }
        // A destination is required only for C-MOVE. The method name matches in any case.
        if (method.equalsIgnoreCase("CMOVE") && dest.length()==0) {
        	debuglogger.error("No value for destination");
			errorMessage(writer,"no value for dest");
			return;
        }
        // LEVEL matches study, series or image in any case. Only null UIDs are rejected; empty
        // strings pass through.
        if (level==null) {
        	debuglogger.error("No value for LEVEL parameter");
        	errorMessage(writer,"no value for LEVEL parameter");
        	return;
        }
        else if (level.equalsIgnoreCase("study")) {
        	request.putString(Tag.QueryRetrieveLevel,VR.CS,"STUDY");
        	if (studyUID==null) {
        		errorMessage(writer,"no value for StudyInstanceUID");
        		return;
        	}
        	request.putString(Tag.StudyInstanceUID,VR.UI,studyUID);
        }
        else if (level.equalsIgnoreCase("series")) {
        	request.putString(Tag.QueryRetrieveLevel,VR.CS,"SERIES");
        	if (studyUID==null) {
        		errorMessage(writer,"no value for StudyInstanceUID");
        		return;
        	}
        	request.putString(Tag.StudyInstanceUID,VR.UI,studyUID);
        	if (seriesUID==null) {
        		errorMessage(writer,"no value for SeriesInstanceUID");
        		return;
        	}
        	request.putString(Tag.SeriesInstanceUID, VR.UI,seriesUID);
        }
        else if (level.equalsIgnoreCase("image")) {
        	request.putString(Tag.QueryRetrieveLevel,VR.CS,"IMAGE");
        	if (studyUID==null) {
        		errorMessage(writer,"no value for StudyInstanceUID");
        		return;
        	}
        	request.putString(Tag.StudyInstanceUID,VR.UI,studyUID);
        	if (seriesUID==null) {
        		errorMessage(writer,"no value for SeriesInstanceUID");
        		return;
        	}
        	request.putString(Tag.SeriesInstanceUID, VR.UI,seriesUID);
        	if (instanceUID==null) {
        		errorMessage(writer,"no value for SOPInstanceUID");
        		return;
        	}
        	if (instanceUID.length==0) {
        		errorMessage(writer,"no value for SOPInstanceUID");
        		return;
        	}
        	// Every INSTANCEUID value from the request goes into the one multi-valued
        	// SOPInstanceUID element.
        	request.putStrings(Tag.SOPInstanceUID,VR.UI,instanceUID);
        }
        else {
        	errorMessage(writer,"Illegal argument for QueryRetrieveLevel");
    		return;
        }
        
        // Checked only after the level checks, so a request with both a bad level and a bad method
        // reports the level error.
        if (method.equalsIgnoreCase("cmove")) {
        	instance=new RetrievalInstanceMove(source,dest,request,config);
        	// Patient name and id are passed only to the C-MOVE instance.
        	instance.setPatientId(patientId);
        	instance.setPatientName(patientName);
        	id=instance.start();
        }
        else if (method.equalsIgnoreCase("cget")) {
        	instance=new RetrievalInstanceGet(source,request,config);
        	id=instance.start();
        }
        else {
        	errorMessage(writer,"illegal argument for method");
        	return;
        }
        
        // A successful reply carries only the retrieval id. An error reply carries the id "error",
        // which is how a client tells the two apart.
        writer.print("{ \"id\":\""+id+"\" }");
        
	}
	
	/** Writes an error message to the response output stream. The error message is 
	 * written in JSON format in the form { "id":"error", "message":"..."}.
	 * The contents of the message parameter are embedded directly in the message.
	 * @param writer the PrintWriter to which the message should be written.
	 * @param message the error message that should be written.
	 */
	protected void errorMessage(PrintWriter writer,String message) {
		// The message is inserted as is. Every caller in this class passes a fixed literal with no
		// quotes.
		writer.print("{ \"id\":\"error\", ");
		writer.println(" \"message\":\""+message+"\" }");
		
	}
	
}
