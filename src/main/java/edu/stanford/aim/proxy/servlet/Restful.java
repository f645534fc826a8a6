/*
 * Dispatches REST-style requests for an imaging proxy by the first path segment after the servlet
 * mapping, called the mode, which must be one of a fixed list. service reads the shared
 * RetrievalManager from the servlet context and a per-session UserManager. It collects path
 * key/value pairs and request parameters into a Properties bag, then hands off to the account,
 * user list, server list, image, search or DICOM operation branches. Most branches answer with
 * JSON built by writeResult or a MapListAdapter, while jpeg and instance stream binary data. The
 * chosen source's "Type" property decides between DICOM network calls and file-based lookups.
 */
package edu.stanford.aim.proxy.servlet;

import edu.stanford.aim.proxy.helpers.JsonHelper;
import edu.stanford.aim.proxy.helpers.UserManager;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;
import edu.stanford.aim.proxy.servlet.dicom.DicomSearch;
import edu.stanford.aim.proxy.servlet.files.FileSearch;
import edu.stanford.aim.proxy.servlet.files.GetJpeg;
import edu.stanford.aim.proxy.servlet.files.Servers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jalvolin.aim.displayframe.processors.UserListProcessing;
import org.jalvolin.aim.displayframe.shared.MapListAdapter;

public class Restful extends HttpServlet
{
	/**
	 * Set once in init and read on every request, both for the shared "manager" attribute and to
	 * build new UserManager objects; service relies on init having run first.
	 */
	ServletContext context = null;
	
	public Restful() 
	{
		super();
	}
	
	public void init(ServletConfig config)
	{
		context = config.getServletContext();
	}
	
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
	{
		// The "manager" context attribute must be present before any request arrives, because its
		// default source is read unconditionally on the next lines.
		RetrievalManager manager = (RetrievalManager) context.getAttribute("manager");
		// Every key the handlers read is pre-set, blank strings included, so later length() checks
		// never meet null; serverCode starts at the manager's default source and a "server" path
		// pair overrides it.
		Properties parameters = new Properties();
		
		parameters.setProperty("method", req.getMethod());
		parameters.setProperty("mode", new String());
		parameters.setProperty("serverCode", manager.getDefaultSource());
		parameters.setProperty("patientId", new String());
		parameters.setProperty("studyUid", new String());
		parameters.setProperty("seriesUid", new String());
		parameters.setProperty("instanceUid", new String());
		parameters.setProperty("frameNumber", new String());	
		
		String mode = new String();
		
		String [] options = {
				"echo", "frames", "get", "instance", "jpeg", "login",
				"logout", "move", "operations", "password", "search",
				"servers", "status", "tags", "users", "verify", "wado" };
		
		// One UserManager is kept per HTTP session under "user", created on the session's first
		// request, so login state carries over between calls.
		UserManager user = (UserManager) req.getSession().getAttribute("user");
				
		if(user == null)
		{
			user = new UserManager(context);
			req.getSession().setAttribute("user", user);			
		}
		
		// Splitting keeps a leading empty element, so path info "/search/server/A/study/1.2" gives
		// ["", "search", "server", "A", "study", "1.2"] with the mode at index 1. With no path
		// info or just "/", the array is empty, the mode stays blank and the check below throws.
		String[] arguments = (req.getPathInfo() == null ? "/" : req.getPathInfo()).split("/");
		
		mode = arguments.length > 1 ? arguments[1].toLowerCase() : new String();
		
		// Accepts the mode as soon as it matches an option; reaching the last option without a
		// match throws, so an unknown mode never reaches the handlers.
		for(int i = 0;i < options.length;i++)
		{
			if(mode.equalsIgnoreCase(options[i]))
			{
				break;
			}
			
			if(i == (options.length - 1))
			{
				throw new ServletException(mode + " is an invalid mode of operation"); 
			}
		}
		
		if(arguments.length > 2)
		{
			// The raw second segment is kept as "first" for handlers that take a single positional
			// argument.
			parameters.setProperty("first", arguments[2]);
		}
		
		String id = req.getParameter("id");
		
		if(id == null)
		{
			parameters.setProperty("id", new String());
		} else {
			parameters.setProperty("id", id);
		}
		
		String account = req.getParameter("account");
		
		if(account == null)
		{
			parameters.setProperty("account", new String());
		} else {
			parameters.setProperty("account", account);
		}	
		
		String password = req.getParameter("password");
		
		if(password == null)
		{
			parameters.setProperty("password", new String());
		} else {
			parameters.setProperty("password", password);
		}	
						
		// Scans each segment from index 2 and, when it is a known keyword, takes the next segment
		// as its value; the bound stops one short so i + 1 stays in range. In the example above, i
		// = 2 sets serverCode to A and i = 4 sets studyUid to 1.2, while the value segments match
		// no keyword. A repeated keyword keeps its last value.
		for(int i = 2;i < (arguments.length - 1);i++)
		{
			if(arguments[i].equalsIgnoreCase("server"))
			{
				parameters.setProperty("serverCode", arguments[i + 1]);
			} else if(arguments[i].equalsIgnoreCase("patient")) {
				parameters.setProperty("patientId", arguments[i + 1]);
			} else if(arguments[i].equalsIgnoreCase("study")) {
				parameters.setProperty("studyUid", arguments[i + 1]);
			} else if(arguments[i].equalsIgnoreCase("series")) {
				parameters.setProperty("seriesUid", arguments[i + 1]);
			}  else if(arguments[i].equalsIgnoreCase("instance")) {
				parameters.setProperty("instanceUid", arguments[i + 1]);
			}  else if(arguments[i].equalsIgnoreCase("frame")) {
				parameters.setProperty("frameNumber", arguments[i + 1]);
			} 
		}
		
		// Parsed from the raw query string, so these values are not URL-decoded; only the wado
		// branch reads them.
		Properties query = parseQuery(req.getQueryString());

		// These modes need no source lookup, and each returns before getServerData is called.
		if(mode.equalsIgnoreCase("login") || mode.equalsIgnoreCase("logout") || mode.equalsIgnoreCase("verify") || mode.equalsIgnoreCase("password") || mode.equalsIgnoreCase("status") || mode.equalsIgnoreCase("operations"))
		{
			boolean test;
			
			PrintWriter writer = res.getWriter();
			
			res.setContentType("application/json");
			
			if(mode.equalsIgnoreCase("login"))
			{
				// Reads the raw request parameters again rather than the defaulted copies, so a
				// missing account or password reaches UserManager as null.
				test = user.login(req.getParameter("account"), req.getParameter("password"));
				
				if(test)
				{
					writeResult(writer, "success", "Login succeeded " + user.getAccount() + " " + user.getAccountType());
				} else {
					writeResult(writer, "failure", "Login failed");
				}
				
				return;
			}
			
			if(mode.equalsIgnoreCase("logout"))
			{
				test = user.logout();
				
				if(test)
				{
					writeResult(writer, "success", "Logged out");
				} else {
					writeResult(writer, "failure", "Unknown error while logging out");
				}
				
				return;
			}
			
			if(mode.equalsIgnoreCase("verify"))
			{
				test = user.verify(req.getParameter("account"), req.getParameter("password"));
				
				if(test)
				{
					writeResult(writer, "success", "Account/Password valid ");
				} else {
					writeResult(writer, "failure", "Account/Password invalid");
				}
				
				return;
			}
			
			if(mode.equalsIgnoreCase("password"))
			{
				test = user.password(req.getParameter("account"), req.getParameter("oldpassword"), req.getParameter("newpassword"));
				
				if(test)
				{
					writeResult(writer, "success", "Password changed");
				} else {
					writeResult(writer, "failure", "Unable to change password");
				}
				
				return;
			}
			
			if(mode.equalsIgnoreCase("status"))
			{
				return;
			}
			
			if(mode.equalsIgnoreCase("operations"))
			{
				// This is the ShowOperations class from the files package, not the servlet of the
				// same name in this package; it writes the manager's operations to the JSON
				// response.
				edu.stanford.aim.proxy.servlet.files.ShowOperations operations = new edu.stanford.aim.proxy.servlet.files.ShowOperations(manager);
				
				operations.showOperations(writer, null);
				
			}
			
			return;
		}
		
		if(mode.equalsIgnoreCase("users"))
		{
			PrintWriter writer = res.getWriter();
			
			res.setContentType("application/json");
				
			// Only an account type of ADMIN, in any letter case, may list users; each name becomes
			// a one-field map inside a MapListAdapter that carries the processor's result and
			// message.
			if(!user.getAccountType().equalsIgnoreCase("ADMIN"))
			{
				writeResult(writer, "failure", "Must have administrative privileges");
			} else {
				UserListProcessing users = new UserListProcessing(context);
				MapListAdapter contents = new MapListAdapter(users.getResult(), users.getMessage());
				
				for(String name : users.getUserList())
				{
					HashMap<String,String> entry = new HashMap<String,String>();
					entry.put("account", name);
					contents.add(entry);
				}
				
				writer.print(contents.toJSON());
			}
			
			return;
		}
		
		if(mode.equalsIgnoreCase("servers"))
		{
			PrintWriter writer = res.getWriter();
			
			res.setContentType("application/json");
			
			Servers servers = new Servers(manager);
			
			servers.listServers(writer);
			
			return;
		}
		
		// Every mode past this point needs source data; a "Type" of "server" selects DICOM network
		// calls and any other type selects file-based access.
		Properties server = manager.getServerData(parameters.getProperty("serverCode"));
		
		String study = parameters.getProperty("studyUid");
		String series = parameters.getProperty("seriesUid");
		String instance = parameters.getProperty("instanceUid");
		
		if(mode.equalsIgnoreCase("jpeg"))
		{
			OutputStream out = res.getOutputStream();
			
			// DICOM sources are refused before any image is built.
			if(server.getProperty("Type").equalsIgnoreCase("server"))
			{
				if(mode.equalsIgnoreCase("jpeg"))
				{
					throw new ServletException("jpeg not yet implemented for Dicom");
								} else {
					throw new ServletException("Unexpected error - should not occur (1) - mode is " + mode);
				}
			}
				
			if(mode.equalsIgnoreCase("jpeg"))
			{
				GetJpeg getter = new GetJpeg(manager);
				
				// The type parameter picks the encoding: packedpng and prepacked send PNG, binary
				// sends raw bytes as octet-stream, windowed sends a JPEG from getWindowed, and any
				// other or absent type sends a JPEG from getImage.
				if(req.getParameter("type") != null)
				{
					if(req.getParameter("type").equalsIgnoreCase("packedpng"))
					{
						res.setContentType("image/png");
						ImageIO.write(getter.getPackedPng(parameters), "png", out);
					} else {
						if(req.getParameter("type").equalsIgnoreCase("binary"))
						{
							res.setContentType("application/octet-stream");
							getter.sendRawData(parameters, out);
						} else {
							if(req.getParameter("type").equalsIgnoreCase("prepacked"))
							{
								res.setContentType("image/png");
								getter.sendPrepackedPng(parameters, out);
							} else {
								if(req.getParameter("type").equalsIgnoreCase("windowed"))
								{
									res.setContentType("image/jpeg");
									ImageIO.write(getter.getWindowed(parameters),  "jpeg", out);
								} else {
									res.setContentType("image/jpeg");
									ImageIO.write(getter.getImage(parameters),  "jpeg", out);
								}
							}
						}
					}
				} else {
					res.setContentType("image/jpeg");
					ImageIO.write(getter.getImage(parameters),  "jpeg", out);
				}
			} else {
				throw new ServletException("Unexpected error - should not occur (2) - mode is " + mode);
			}
			
			return;
		}
		
		if(mode.equalsIgnoreCase("wado"))
		{
			// contentType comes from the undecoded query string, so it is URL-decoded here and
			// falls back to image/jpeg when missing or blank; for example contentType=image%2Fpng
			// becomes image/png.
			String mimeCode = query.getProperty("contentType");
			// This path exists to support the WADO protocol
			// The query parameters represent the WADO override parameters
			
			String[] selection = { "requestType", "studyUID", "seriesUID", "objectUID", "contentType", "charset", "annotation", "rows", "columns", "region", "windowCenter", "windowWidth", "frameNumber", "imageQuality", "presentationUID", "presentationSeriesUID", "transferSyntax" };
			Properties params = new Properties();
			String temp;
			
			if(mimeCode == null)
			{
				mimeCode = "image/jpeg";
			} else { 
				if(mimeCode.trim().length() == 0)
				{
					mimeCode  = "image/jpeg";
				} else {
					mimeCode = URLDecoder.decode(mimeCode.trim(), "UTF-8");
				}
			}
			
			// Copies each listed WADO parameter that is present, trimmed; absent ones stay unset
			// rather than blank.
			for(int i = 0;i < selection.length;i++)
			{
				temp = req.getParameter(selection[i]);
				
				if(temp != null)
				{
					params.setProperty(selection[i], temp.trim());
				}
			}
			
			res.setContentType(mimeCode);
			
			// On both source types this branch ends in a ServletException after the content type
			// is set.
			if(server.getProperty("Type").equalsIgnoreCase("server"))
			{
				if(mode.equalsIgnoreCase("wado"))
				{
					throw new ServletException("wado not implemented for Dicom server");
				} else {
					throw new ServletException("Unexpected error - should not occur (1) - mode is " + mode);
				}
			}
			
			if(mode.equalsIgnoreCase("wado"))
			{
				throw new ServletException("wado not yet implemented for file");
			} else {
				throw new ServletException("Unexpected error - should not occur (2) - mode is " + mode);
			}
		}
		
		if(mode.equalsIgnoreCase("instance"))
		{
			res.setContentType("application/dicom");
			OutputStream out = res.getOutputStream();
			
			// DICOM sources raise an IOException; file sources stream the instance as
			// application/dicom. The mode matches none of the later tests, so nothing more is
			// written.
			if(server.getProperty("Type").equalsIgnoreCase("server"))
			{
				throw new IOException("instance not yet implemented for Dicom");
			} else {
				GetJpeg getter = new GetJpeg(manager);
				
				getter.getInstance(parameters, out);
			}
		}
		
		if(mode.equalsIgnoreCase("frames") || mode.equalsIgnoreCase("search"))
		{
			PrintWriter writer = res.getWriter();
			res.setContentType("application/json");
			// One processor serves both source types: the DICOM branch calls its list* methods and
			// the file branch its listFile* counterparts.
			DicomSearch processor = new DicomSearch(manager);
			
			MapListAdapter contents = new MapListAdapter("failure", "Unknown error");
			
			if(server.getProperty("Type").equalsIgnoreCase("server"))
			{
				// frames requires both study and series UIDs and lists the images of that series;
				// supplying an instance UID yields a failure message instead.
				if(mode.equalsIgnoreCase("frames"))
				{
					if(study.length() == 0)
					{
						contents = new MapListAdapter("failure", "Study instance UID not supplied");
					} else {
						if(series.length() == 0)
						{
							contents = new MapListAdapter("failure", "Series instance UID not supplied");
						} else {
							if(instance.length() == 0)
							{
								contents = processor.listImages(server, study, series);
							} else {
								contents = new MapListAdapter("failure", "Not yet implemented");
							}
						}					
					}
				}
				
				if(mode.equalsIgnoreCase("search"))
				{
					String selectionType = req.getParameter("type");
					String selectionValue;
					
					if(selectionType == null)
					{
						selectionType = new String();
					}
					
					selectionValue = req.getParameter("value"); 
					
					if(selectionValue == null)
					{
						selectionValue = new String();
					}
					
					// The search narrows by what the path supplies. No study and no type lists all
					// studies, a type without a study filters studies by type and value, a study
					// lists its series, and a study plus series lists instances. An instance UID
					// is refused, and /search/study/1.2, for example, calls listSeries for 1.2.
					if((study.length() == 0) && (selectionType.length() == 0))
					{
						contents = processor.listStudies(server);
					} else {
						if(study.length() == 0)
						{
							contents = processor.listStudies(server, selectionType, selectionValue);
						} else {
							if(series.length() == 0)
							{
								contents = processor.listSeries(server, study);
							} else {
								if(instance.length() == 0)
								{
									contents = processor.listInstances(server, study, series);
								} else {
									contents = new MapListAdapter("failure", "Not yet implemented");
								}
							}					
						}
					}
				}
			} else {
				
				// Mirrors the DICOM branch with the same UID checks, swapping in the file-based
				// listing methods.
				if(mode.equalsIgnoreCase("frames"))
				{
					if(study.length() == 0)
					{
						contents = new MapListAdapter("failure", "Study instance UID not supplied");
					} else {
						if(series.length() == 0)
						{
							contents = new MapListAdapter("failure", "Series instance UID not supplied");
						} else {
							if(instance.length() == 0)
							{
								contents = processor.listFileImages(server, study, series);
							} else {
								contents = new MapListAdapter("failure", "Not yet implemented");
							}
						}					
					}
				}
				
				if(mode.equalsIgnoreCase("search"))
				{
					String selectionType = req.getParameter("type");
					String selectionValue;
					
					if(selectionType == null)
					{
						selectionType = new String();
					}
					
					selectionValue = req.getParameter("value"); 
					
					if(selectionValue == null)
					{
						selectionValue = new String();
					}
					
					if((study.length() == 0) && (selectionType.length() == 0))
					{
						contents = processor.listFileStudies(server);
					} else {
						if(study.length() == 0)
						{
							contents = processor.listFileStudies(server, selectionType, selectionValue);
						} else {
							if(series.length() == 0)
							{
								contents = processor.listFileSeries(server, study);
							} else {
								if(instance.length() == 0)
								{
									contents = processor.listFileInstances(server, study, series);
								} else {
									contents = new MapListAdapter("failure", "Not yet implemented");
								}
							}					
						}
					}
				}
			}
			
			// Exactly one JSON document is printed; contents keeps its initial "Unknown error"
			// failure only if no case above assigned it.
			writer.print(contents.toJSON());
		}
		
		// On a DICOM source echo returns the result of DicomSearch.echo; on a file source each of
		// echo, get and move answers with a failure message.
		if(mode.equalsIgnoreCase("echo") || mode.equalsIgnoreCase("get") || mode.equalsIgnoreCase("move"))
		{
			PrintWriter writer = res.getWriter();
			
			res.setContentType("application/json");
			
			if(server.getProperty("Type").equalsIgnoreCase("server"))
			{
				MapListAdapter contents = new MapListAdapter("failure", "Unknown error");
			
				if(mode.equalsIgnoreCase("echo"))
				{
					DicomSearch processor = new DicomSearch(manager);
					contents = processor.echo(server);								
				} else {
					if(mode.equalsIgnoreCase("get"))
					{
						
					} else {
						if(mode.equalsIgnoreCase("move"))
						{
							
						} else {
							if(mode.equalsIgnoreCase("search"))
							{
								String selectionType = req.getParameter("type");
								String selectionValue;
								
								if(selectionType == null)
								{
									selectionType = new String();
								}
								
								selectionValue = req.getParameter("value"); 
								
								if(selectionValue == null)
								{
									selectionValue = new String();
								}
								
								DicomSearch processor = new DicomSearch(manager);
								
								if((study.length() == 0) && (selectionType.length() == 0))
								{
									contents = processor.listStudies(server);
								} else {
									if(study.length() == 0)
									{
										contents = processor.listStudies(server, selectionType, selectionValue);
									} else {
										if(series.length() == 0)
										{
											contents = processor.listSeries(server, study);
										} else {
											if(instance.length() == 0)
											{
												contents = processor.listInstances(server, study, series);
											} else {
												contents = new MapListAdapter("failure", "Not yet implemented");
											}
										}					
									}
								}
							}
						}
					}
				}
				
				writer.print(contents.toJSON());
			} else {
				FileSearch processor = new FileSearch(manager);
				
				if(mode.equalsIgnoreCase("echo"))
				{
					writeResult(writer, "failure", "Can't run C-ECHO against file system");
				} else {
					if(mode.equalsIgnoreCase("get"))
					{
						writeResult(writer, "failure", "Can't run C-GET against file system");
					} else {
						if(mode.equalsIgnoreCase("move"))
						{
							writeResult(writer, "failure", "Can't run C-MOVE against file system");
						} else {
							if(mode.equalsIgnoreCase("search"))
							{
								String selectionType = req.getParameter("type");
								String selectionValue;
								
								if(selectionType == null)
								{
									selectionType = new String();
								}
								
								selectionValue = req.getParameter("value"); 
								
								if(selectionValue == null)
								{
									selectionValue = new String();
								}
								
								if((study.length() == 0) && (selectionType.length() == 0))
								{
									processor.listStudies(writer, parameters);
								} else {
									if(study.length() == 0)
									{
										processor.listStudies(writer, parameters, selectionType, selectionValue);
									} else {
										if(series.length() == 0)
										{
											processor.listSeries(writer, parameters, study);
										} else {
											if(instance.length() == 0)
											{
												processor.listInstances(writer, parameters, study, series);
											} else {
												writeResult(writer, "failure", "Not yet implemented");
											}
										}					
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	// Splits a query string into trimmed key/value pairs, ignoring an optional leading '?'
	
	protected static Properties parseQuery(String value)
	{
		Properties working = new Properties();
		
		if(value == null)
		{
			return(working);
		}
		
		if(value.trim().length() == 0)
		{
			return(working);
		}
		
		if(value.trim().equals("?"))
		{
			return(working);
		}
		
		String[] pairs = null;
		
		if(value.trim().startsWith("?"))
		{
			pairs = value.trim().substring(1).split("&");
		} else {
			pairs = value.trim().split("&");
		}
		
		// Only the first '=' splits a pair, so "a=b=c" gives a -> "b=c". Pairs with no '=' or an
		// empty key such as "=x" are dropped, and a later duplicate key overwrites an earlier one.
		for(int i = 0;i < pairs.length;i++)
		{
			int split = pairs[i].indexOf("=");
			
			if(split > 0)
			{
				String keyName = pairs[i].substring(0, split).trim();
				String keyValue = pairs[i].substring(split + 1).trim();
				
				working.setProperty(keyName, keyValue);
			}
		}
		
		return(working);
	}
	
	protected static String escape(String value)
	{
		return(JsonHelper.escape(value));
	}
	
	protected static void writeResult(PrintWriter writer, String result, String message)
	{
		// Only the message is JSON-escaped; result is written as given, and every call in this
		// class passes a fixed literal such as "success" or "failure".
		writer.println("{\"result\":\"" + result + "\",\"message\":\"" + escape(message) + "\"}");
	}
	
	/**
	 * Prints the input and the parsed properties to standard output, so parseQuery can be checked
	 * by hand.
	 */
	protected static void testQuery(String value)
	{
		System.out.println("Test of parsing of query string");
		System.out.println(value);
		
		Properties props = Restful.parseQuery(value);
		
		props.list(System.out);
	}
	
	public static void main(String [] args)
	{
		// Keys and values are trimmed around '=', so this yields a=b and c=d.
		testQuery("a=b  &  c  =  d");
		// Surrounding spaces and the leading '?' are stripped before splitting, giving the same
		// two pairs.
		testQuery("  ?  a=b&c=d");
	}
}
