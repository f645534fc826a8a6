package edu.stanford.aim.proxy.servlet;

import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jalvolin.Dicom.Echo;
import org.jalvolin.Dicom.Logger;
import org.jalvolin.Dicom.Utility;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.ConfigurationException;

/**
 * Checks for connectivity with a DICOM server. The server is given by the
 * SERVER request parameter. The session AE Title is the value maintained in
 * the RetrievalManager object in the servlet context.
 *
 */
public class EchoTest
      extends HttpServlet
{

   /**
    * Reference to the servlet context
    */
   protected ServletContext context = null;
   /**
    * Reference to the debug logger
    */
   protected Logger debuglogger = Logger.getLogger(this.getClass());

   /**
    * Servlet initialization.
    *
    * @param config <b>ServletConfig</b> Servlet configuration. It supports
    * getServletContext(), to get a reference to the context, and
    * getInitParameter(name), which obtains values from the <init-param> and
    * <param-name> sections of the web.xml.
    *
    *
    */
   @Override
   public void init(ServletConfig config)
   {
      /*
       * Get the servlet context.
       */
      context = config.getServletContext();
   }

   /**
    * Services the request from the user
    *
    * @param req <b>HttpServletRequest</b> Client request
    * @param res <b>HttpServletResponse</b> Response to the client
    *
    * @throws IOException
    */
   @Override
   public void service(HttpServletRequest req, HttpServletResponse res)
         throws IOException
   {
      String mimeType = "text/html";
      String comments = null;
      RetrievalManager rm = (RetrievalManager) context.getAttribute("manager");
      PrintWriter writer = res.getWriter();

      res.setContentType(mimeType);
      String server = req.getParameter("SERVER");
      
      // Complain if no server parameter was specified

      if ( server == null || server.trim().length() == 0 )
      {
         writer.print("<html><head>");
         writer.print("<title>No server specified</title>");
         writer.print("</head><body>");
         writer.print("<h1>No server specified</h1>");
         writer.print("</body></html>");
         return;
      }

      debuglogger.info("Sending C-ECHO request to " + server);

      Utility utility = new Utility(rm.getLocalDeviceName());
      utility.setLocalAETitle(rm.getLocalAET());
      try
      {
         utility.parseDicomSystemURI(server);
      }
      catch (IllegalArgumentException err)
      {
         debuglogger.error(err);
         throw new IOException(err.getClass().getName() + " " + err.getMessage(), err);
      }
      catch (InterruptedException err)
      {
         debuglogger.error(err);
         throw new IOException(err.getClass().getName() + " " + err.getMessage(), err);
      }
      catch (ConfigurationException err)
      {
         debuglogger.error(err);
         throw new IOException(err.getClass().getName() + " " + err.getMessage(), err);
      }

      try
      {
         utility.connect();

         Echo echoUtility = new Echo(utility.getAssociation());
         DicomObject echoRsp = echoUtility.cecho();
         utility.close();

         if (echoRsp == null)
         {
            comments = "Null response from C-ECHO opertion" +
                  "\r\nLocal AE Title " + utility.getLocalAETitle();
         }
         else
         {
            comments = Utility.dump(echoRsp);
         }
      }
      catch (InterruptedException err)
      {
         debuglogger.error(err);
         throw new IOException(err.getClass().getName() + " " + err.getMessage(), err);
      }
      catch (ConfigurationException err)
      {
         debuglogger.error(err);
         throw new IOException(err.getClass().getName() + " " + err.getMessage(), err);
      }


      /*
       * Send everything in the comments variable back to the client.
       */

      StringReader reader = new StringReader(comments);
      LineNumberReader in = new LineNumberReader(reader);
      String line = null;
      writer.print("<html><head>");
      writer.print("<title>" + escapeHtml(server) + "</title>");
      writer.println("</head><body>");
      writer.println("<h1>" + escapeHtml(server) + "</h1>");

      while ((line = in.readLine()) != null)
      {
         writer.print("<p>" + line.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;") +
               "</p>");
      }
      writer.println("<p>The time is currently " + new Date().toString() + "</p>");
      writer.print("</body></html>");
   }

   /**
    * Escapes a value for output in HTML; null gives "null"
    *
    * @param value <b>String</b> Value to escape
    *
    * @return <b>String</b> Escaped value
    */
   private static String escapeHtml(String value)
   {
      return String.valueOf(value).replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
   }

   /**
    * Displays a message to the output
    *
    * @param message <b>String</b> Message to display
    *
    * @param writer <b>PrintWriter</b> Output writer
    *
    * @throws IOException
    */
   public void showMessage(String message, PrintWriter writer)
         throws IOException
   {
      StringReader reader = new StringReader(message);
      LineNumberReader in = new LineNumberReader(reader);
      String line = null;

      while ((line = in.readLine()) != null)
      {
         writer.print("<p>" + line.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;") +
               "</p>");
      }
   }
}
