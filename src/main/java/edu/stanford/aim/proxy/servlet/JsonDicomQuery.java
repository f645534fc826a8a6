/*
 * Turns one HTTP request into a single study, series or instance listing from a
 * SeriesServiceProcessor and writes its JSON to the response. init keeps the servlet context, and
 * each service call reads the shared "manager" attribute from it, so a RetrievalManager must be
 * stored there before requests arrive. service normalises SERVER, LEVEL and the UIDs, reports bad
 * input through writeException and then returns, and otherwise picks one processor call by level.
 * A new processor is built for every request, so the servlet keeps no per-request state between
 * calls.
 */
package edu.stanford.aim.proxy.servlet;

import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jalvolin.Dicom.Logger;
import org.jalvolin.aim.displayframe.processors.SeriesServiceProcessor;
import org.jalvolin.aim.displayframe.shared.MapListAdapter;

/*
 *  Answers DICOM queries as JSON.
 *  Parameters:
 *  SERVER     - defaults to the retrieval manager's default source
 *  LEVEL      - STUDY, SERIES or IMAGE (required)
 *  STUDYUID   - required for SERIES and IMAGE
 *  SERIESUID  - required for IMAGE
 *  TYPE/VALUE - optional selector for STUDY
 */
public class JsonDicomQuery extends HttpServlet {

    /**
     * Set once by init and read on every request, so service depends on init having run first.
     */
    protected ServletContext context = null;

    @Override
    public void init(ServletConfig config) {
        context = config.getServletContext();
    }

    @SuppressWarnings("deprecation")
	public void service(HttpServletRequest req, HttpServletResponse res)
            throws IOException {
    	Logger debuglogger = Logger.getLogger(this.getClass());
    	debuglogger.info("Starting service in JsonDicomQuery");
        res.setContentType("application/json");
        PrintWriter writer = res.getWriter();
        MapListAdapter contents = null;
        SeriesServiceProcessor processor = new SeriesServiceProcessor();
        String server = null;
        String level = null;
        String studyUid = null;
        String seriesUid = null;
        String typeValue = null;
        String selectionValue = null;
        
        server = req.getParameter("SERVER");
        // The retrieval manager is attached to the processor whatever SERVER says.
        RetrievalManager manager = (RetrievalManager) context.getAttribute("manager");
        processor.setRetrievalManager(manager);
        // Turning a missing SERVER into an empty string lets the blank test below treat absent and
        // all-space values alike, e.g. "  " becomes the manager's default source.
        if (server == null) {
          server = new String();
        }
        // A blank SERVER means the manager's default source. An explicit SERVER is trimmed.
        if (server.trim().length() == 0) { 
          server = manager.getDefaultSource();
        }
        else {
          server = server.trim();
        }
        // LEVEL is compared ignoring case and then upper-cased, so "series" becomes "SERIES";
        // unlike the other parameters it is not trimmed, so " STUDY" is rejected.
        level = req.getParameter("LEVEL");
        if (level == null) {
          writeException(writer, "LEVEL not specified");
          return;
        }
        else if (!(level.equalsIgnoreCase("STUDY")) && (!level.equalsIgnoreCase("SERIES")) &&
                 (!level.equalsIgnoreCase("IMAGE"))){
            writeException(writer, level + " is not valid entry for LEVEL");
            return;              
        }
        else {
          level = level.toUpperCase();
        }
        // Missing UIDs become empty strings so the level branches need only a length check, and
        // each UID is demanded only at the levels that use it.
        studyUid = req.getParameter("STUDYUID");
        if (studyUid == null) {
          studyUid = new String();
        }
        else { 
          studyUid = studyUid.trim();
        }
        seriesUid = req.getParameter("SERIESUID");
        if (seriesUid == null) {
          seriesUid = new String();
        }
        else {
          seriesUid = seriesUid.trim();
        }
        if (level.equalsIgnoreCase("STUDY")) {
          // TYPE is upper-cased before the case-insensitive match, so "PatientID" is accepted and
          // handed to the processor as "PATIENTID".
          typeValue = req.getParameter("TYPE");
          if (typeValue == null) {
            typeValue = new String();
          }
          else {
            typeValue = typeValue.toUpperCase().trim();
          }
          // With no TYPE given, every study on the server is listed without a filter.
          if (typeValue.length() == 0) {
            debuglogger.info("JsonDicomQuery - running listStudies for " + server);
        	contents = processor.listStudies(server);
        	debuglogger.info("JsonDicomQuery - running listStudies for " + server);
            writer.print(contents.toJSON());
            return;
          }
          else {
            if (typeValue.equalsIgnoreCase("patientid") ||
                typeValue.equalsIgnoreCase("patientname")  || 
            	typeValue.equalsIgnoreCase("modalitiesinstudy") ||
            	typeValue.equalsIgnoreCase("accessionnumber") ||
            	typeValue.equalsIgnoreCase("studydate")) {
                // An absent VALUE is passed on as an empty string rather than rejected.
                selectionValue = req.getParameter("VALUE");
                if (selectionValue == null) {
                  selectionValue = new String();
                }
                else {
                  selectionValue = selectionValue.trim();
                }
                debuglogger.info("JsonDicomQuery - Running listStudies for " + server + " with option " + typeValue + ":" + selectionValue);
                contents = processor.listStudies(server,typeValue,selectionValue);
                debuglogger.info("JsonDicomQuery - listStudies run for " + server);
                writer.print(contents.toJSON());
            }
            else {
              writeException(writer,typeValue + "is not valid type of selector"); 
              return;
            }
          }
        }
        else if (level.equalsIgnoreCase("SERIES")) {
          // SERIES needs only the study UID; a SERIESUID sent with it is ignored.
          if (studyUid.length() == 0) {
            writeException(writer, studyUid + " is not valid Study instance UID");
            return;       
          }
          contents = processor.listSeries(server, studyUid);
          writer.print(contents.toJSON());
          return;
        }
        else if (level.equalsIgnoreCase("IMAGE")) {
          if (studyUid.length() == 0) {
            writeException(writer, studyUid + " is not valid Study instance UID");
            return;       
          }
          if (seriesUid.length() == 0) {
            writeException(writer, seriesUid + " is not valid Series instance UID");
            return;       
          }
          contents = processor.listInstances(server, studyUid, seriesUid);
          writer.print(contents.toJSON());
          return;
        }
        else {
            writeException(writer, "This line should not be reachable");          
        }  // should never hit this statement      
    }
    
    /**
     * Writes two JSON objects on separate lines, an id marker and then the message; every caller
     * returns straight after, so nothing else follows them in the response.
     */
    protected void writeException(PrintWriter writer, String message) {
        // The message may echo request parameters, so escape it for JSON
        String escaped = message.replace("\\", "\\\\").replace("\"", "\\\"");
        writer.println("{ \"id\":\"error\" }");
        writer.println("{ \"message\":\"" + escaped + "\" }");
       
    }
}
