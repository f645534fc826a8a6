package edu.stanford.aim.proxy.servlet;

import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This is a test class to determine what the context, servlet and pathInfo
 * methods actually get when the application is deployed in a merry dance with
 * multiple applications.
 *
 */
public class ExtraPath
      extends HttpServlet
{

   /**
    * ServletContext object (an artifact of the servlet specification)
    */
   ServletContext context = null;

   /**
    * Initializes the object
    *
    * @param config contains initializaion and startup parameters
    */
   @Override
   public void init(ServletConfig config)
   {
      // Get a reference to the servlet context
      context = config.getServletContext();
   }

   /**
    * Shows how the request path is dissected
    *
    * @param req <b>HttpServletRequest</b> Client request
    *
    * @param res <b>HttpServletResponse</b> Reference to output stream
    * @throws IOException, ServletException
    */
   @Override
   public void service(HttpServletRequest req, HttpServletResponse res)
         throws IOException, ServletException
   {
      String[] arguments;
      String mode = null;
      String serverCode = null;
      String patientId = null;
      String studyUid = null;
      String seriesUid = null;
      String instanceUid = null;
      String frameNumber = null;
      Cookie[] cookies = req.getCookies();
      String[] options =
      {
         "search", "frames", "instances", "tags", "wado", "move",
         "get", "operations", "jpeg", "echo", "login", "logout",
         "verify", "users"
      };

      PrintWriter out = res.getWriter();
      res.setContentType("text/html");
      RetrievalManager manager = (RetrievalManager) context.getAttribute("manager");

      out.println("<html><head>");
      out.println("<title>Parsing of URL</title>");
      out.println("</head><body>");

      // Show the session information

      HttpSession session = req.getSession(true);

      if (session == null)
      {
         out.println("<p>Session object is null</p>");
      }
      else if (session.isNew())
      {
         out.println("<p>Session " + session.getId() + " is new</p>");
      }
      else
      {
         out.println("<p>Session " + session.getId() + "</p>");
      }

      // Show the dissection of the path

      out.println("<p>ContextPath:" + escapeHtml(req.getContextPath()) + "</p>");
      out.println("<p>ServletPath:" + escapeHtml(req.getServletPath()) + "</p>");
      out.println("<p>PathInfo: " + escapeHtml(req.getPathInfo()) + "</p>");
      out.println("<p>QueryString: " + escapeHtml(req.getQueryString()) + "</p>");
      out.println("<p>RequestURL: " + escapeHtml(req.getRequestURL()) + "</p>");

      // Show the cookies

      if (cookies == null)
      {
         out.println("<p>There are no cookies</p>");
      }
      else
      {
         out.println("<p>Cookies</p>");
         out.println("<ul>");

         for (int i = 0; i < cookies.length; i++)
         {
            out.println("<li>Name: " + escapeHtml(cookies[i].getName()) + ", Value: " +
                  escapeHtml(cookies[i].getValue()) + "</li>");
         }
      }

      out.println("</ul>");


      // The first thing in the path info that we presume is the mode string

      if (req.getPathInfo() == null)
      {
         throw new ServletException("No operation type specified");
      }
      else if (req.getPathInfo().split("/").length < 2)
      {
         throw new ServletException("No operation type specified");
      }
      else
      {
         arguments = req.getPathInfo().split("/");
      }


      /*
       * The first element presumed to be the mode. Check that this is a valid
       * mode. The first element in the array is blank since the path info
       * starts with the "/" character.
       */
      mode = arguments[1].toLowerCase();

      for (int i = 0; i < options.length; i++)
      {
         if (mode.equalsIgnoreCase(options[i]))
         {
            break;
         }

         if (i == (options.length - 1))
         {
            throw new ServletException(mode + " is an invalid mode of operation");
         }
      }

      out.println("<p>Mode is " + escapeHtml(mode) + "</p>");

      // Extract all of the elements

      for (int i = 2; i < (arguments.length - 1); i++)
      {
         if (arguments[i].equalsIgnoreCase("server"))
         {
            serverCode = arguments[i + 1];
            out.println("<p>Server: " + escapeHtml(serverCode) + "</p>");
            Properties props = manager.getServerData(serverCode);
            Enumeration keys = props.propertyNames();
            out.println("<ul>");

            while (keys.hasMoreElements())
            {
               String key = (String) keys.nextElement();
               out.println("<li>" + escapeHtml(key) + " : " + escapeHtml(props.getProperty(key)) + "</li>");
            }

            out.println("</ul>");
         }
         else if (arguments[i].equalsIgnoreCase("patient"))
         {
            patientId = arguments[i + 1];
            out.println("<p>Patient ID: " + escapeHtml(patientId) + "</p>");
         }
         else if (arguments[i].equalsIgnoreCase("study"))
         {
            studyUid = arguments[i + 1];
            out.println("<p>Study instance UID: " + escapeHtml(studyUid) + "</p>");
         }
         else if (arguments[i].equalsIgnoreCase("series"))
         {
            seriesUid = arguments[i + 1];
            out.println("<p>Series instance UID: " + escapeHtml(seriesUid) + "</p>");
         }
         else if (arguments[i].equalsIgnoreCase("instance"))
         {
            instanceUid = arguments[i + 1];
            out.println("<p>SOP Instance UID: " + escapeHtml(instanceUid) + "</p>");
         }
         else if (arguments[i].equalsIgnoreCase("frame"))
         {
            frameNumber = arguments[i + 1];
            out.println("<p>Frame number: " + escapeHtml(frameNumber) + "<p>");
         }
      }

      out.println("</body></html>");
   }

   /**
    * Escapes a value for output in HTML; null gives "null"
    *
    * @param value <b>Object</b> Value to escape
    *
    * @return <b>String</b> Escaped value
    */
   private static String escapeHtml(Object value)
   {
      return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
   }
}
