/*
 * Renders an HTML page listing the log4j appenders attached to the root logger and to every logger
 * the repository currently holds. service walks both groups and passes each FileAppender to
 * printAppender, which writes the appender's name and file path; any other appender type gets a
 * line naming only its logger. A set of FileAppenders is built per request and passed along with
 * each call, and flushAppender uses such a set to flush a given buffered appender at most once.
 */
package edu.stanford.aim.proxy.auditlog;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AppenderTest extends javax.servlet.http.HttpServlet {

	/**
	 * List the appenders for the loggers
	 */
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	public void service(HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();

		out.println("<html><head><title>Appender List</title></head><body>");
		out.println("<h1>List of Appenders</h1>");

		// Created fresh for each request, so its record of flushed appenders lasts only for this
		// one page.
		Set<FileAppender> flushedFileAppenders = new HashSet<FileAppender>();

		Logger root = LogManager.getLoggerRepository().getRootLogger();
		if (root != null) {
			out.println("<h2>Root Logger</h2>");
			// The root logger is listed separately from the getCurrentLoggers walk below.
			Enumeration<?> allAppenders = root.getAllAppenders();
			while (allAppenders.hasMoreElements()) {
				Object nextElement = allAppenders.nextElement();
				if (nextElement instanceof FileAppender) {
					FileAppender appender = (FileAppender) nextElement;
					printAppender(root, appender, flushedFileAppenders, out);
				} else {
					// The line names the logger, not the appender, so two non-file appenders on
					// one logger print identical lines.
					out.println("<p>" + root.getName()
							+ " not subclass of FileAppender</p>");
				}
			}
		}

		Enumeration<?> currentLoggers = LogManager.getLoggerRepository()
				.getCurrentLoggers();
		while (currentLoggers.hasMoreElements()) {
			Object nextLogger = currentLoggers.nextElement();
			// The enumeration is untyped, so anything that is not a Logger is skipped without
			// output.
			if (nextLogger instanceof Logger) {
				Logger currentLogger = (Logger) nextLogger;
				out.println("<h2>" + currentLogger.getName() + "</h2>");
				Enumeration<?> allAppenders = currentLogger.getAllAppenders();
				while (allAppenders.hasMoreElements()) {
					Object nextElement = allAppenders.nextElement();
					if (nextElement instanceof FileAppender) {
						FileAppender appender = (FileAppender) nextElement;
						printAppender(currentLogger, appender,
								flushedFileAppenders, out);
					} else {
						out.println("<p>" + currentLogger.getName()
								+ " not subclass of FileAppender</p>");
					}
				}
			}
		}

		out.println("</body></html>");
	}

	/**
	 * Force a buffered file appender to flush once by briefly enabling
	 * immediate flush and logging a marker line.
	 */
	protected void flushAppender(Logger logger, FileAppender appender,
			Set<FileAppender> set, PrintWriter out) {
		if (appender instanceof FileAppender) {
			// An appender already in the set, or one that already flushes on every write, is left
			// alone.
			if ((!set.contains(appender))
					&& (!appender.getImmediateFlush())) {
				set.add(appender);
				// Immediate flush is on only for the single FLUSH line logged through this logger,
				// then turned off again.
				appender.setImmediateFlush(true);
				logger.info("FLUSH");
				appender.setImmediateFlush(false);
			}
		}
	}

	protected void printAppender(Logger logger, FileAppender appender,
			Set<FileAppender> set, PrintWriter out) {
		// Values are concatenated without HTML escaping, and an appender with no file prints its
		// path as "null".
		out.println("<p>" + appender.getName() + "  " + appender.getFile()
				+ "</p>");
	}
}
