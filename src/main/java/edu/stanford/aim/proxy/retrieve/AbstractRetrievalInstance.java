/*
 * Holds the shared state and bookkeeping of one DICOM retrieval, leaving the transfer itself to
 * subclasses that implement start(). Subclasses update four operation counters (total, completed,
 * failed, warning), and isFinished, percentComplete and getCompletionTimeInMilliSec all derive
 * progress from those counters, so the counters must be kept consistent for the reports to make
 * sense. The request DicomObject is where the study and series UIDs are read from. Two static
 * helpers stand apart from the instance state: logQuery writes an audit record for a query sent
 * over an association, and translateStatus turns a numeric DICOM status into readable text.
 */
package edu.stanford.aim.proxy.retrieve;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import org.jalvolin.Dicom.AuditStatus;
import org.jalvolin.Dicom.Logger;
import org.jalvolin.Dicom.Utility;
import org.dcm4che2.audit.message.AuditMessage;
import org.dcm4che2.audit.message.QueryMessage;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.net.Association;

/**
 * The Abstract Retrieval Instance.
 */
public abstract class AbstractRetrievalInstance implements RetrievalInstance, DicomRetrieveStatus {

	/**
	 * Debug Level, default is 0;
	 */
	protected int debugLevel = 0;
	/**
	 * The level is only stored and returned; nothing in this class reads it, so any effect depends
	 * on subclasses.
	 */
	public int getDebugLevel() {
		return debugLevel;
	}
	public void setDebugLevel(int value) {
		this.debugLevel = value;   
	}

	/**
	 * The debug log;
	 */
	protected Logger debuglogger = Logger.getLogger(getClass());
	/**
	 * Static logger used by the static logQuery, which has no instance and so cannot reach
	 * debuglogger.
	 */
	protected static Logger debugloggerStatic = Logger.getLogger(AbstractRetrievalInstance.class);
	
	protected RetrievalManager manager = null;
	/**
	 * The audit log;
	 */
	protected Logger auditlogger = Logger.getLogger("auditlog");
	/**
	 * Returns the instance's audit logger, which starts as the one named "auditlog"; logQuery
	 * writes its records straight to that name, so a logger replaced through setLogger does not
	 * receive them.
	 */
	public Logger getLogger() {
		return this.auditlogger;
	}
	public void setLogger(Logger value) {
		this.auditlogger = value;
	}
	
	/**
	 * The retrieve method: get or move.
	 */
	protected String method = null;
	public String getMethod() {
		return this.method;
	}
	protected void setMethod(String value) {
		this.method = value;
	}

	/**
	 * The patient ID.
	 */
	protected String patientId = null;
	public String getPatientId() {
		return this.patientId;
	}
	public void setPatientId(String value) {
		this.patientId = value;
	}
	
	/**
	 * The patient name.
	 */
	protected String patientName = null;
	public String getPatientName() {
		return this.patientName;
	}
	public void setPatientName(String value) {
		this.patientName = value;
	}
	
	/**
	 * The DICOM association.
	 */
	protected Association association = null;
	protected Association getAssociation() {
		return this.association;
	}
	protected void setAssociation(Association value) {
		this.association = value;
	}

	/**
	 * The utility for DICOM interface.
	 */
	protected Utility utility = null;
	protected Utility getUtility() {
		return this.utility;
	}
	protected void setUtility(Utility value) {
		this.utility = value;
	}

	/**
	 * The completion status.
	 */
	protected int completionStatus = 0;
	/**
	 * These codes are instance constants, not static; RUNNING matches the default 0 of
	 * completionStatus, so a new instance reports RUNNING until something changes it.
	 */
	public final int RUNNING = 0;
	public final int SUCCESS = 1;
	public final int FAILURE = 2;
	public final int WARNING = 3;
	public int getCompletionStatus() {
		return this.completionStatus;
	}
	/**
	 * Stores the value first and then logs the transition by name; a value outside 0 to 3 is still
	 * stored, and only the log line marks it, e.g. 7 gives "Status is 7 - unknown".
	 */
	public void setCompletionStatus(int value) {
		this.completionStatus = value;
		        
        /// track changes in status
        Logger debuglogger = Logger.getLogger(this.getClass());

        if (value == RUNNING)
        {
            debuglogger.info("Status changed to RUNNING");
        }
        else if (value == WARNING)
        {
        	debuglogger.info("Status changed to WARNING");
        }
        else if (value == SUCCESS)
        {
        	debuglogger.info("Status changed to SUCCESS");
        }
        else if (value == FAILURE)
        {
        	debuglogger.info("Status changed to FAILURE");
        }
        else
        {
        	debuglogger.info("Status is " + Integer.toString(value) + " - unknown");
        }
	}
	
	
	
	
	/**
	 * The number of operations that this instance needs to retrieve.
	 */
	protected int operationsTotal = 0;
	/**
	 * The number of operations that this instance has finished retrieving.
	 */
	protected int operationsCompleted = 0;
	/**
	 * The number of operations that this instance failed to retrieve.
	 */
	protected int operationsFailed = 0;
	/**
	 * The number of operations that this instance was warned about.
	 */
	protected int operationsWarning = 0;
	/**
	 * The number of operations that this instance remains to retrieve.
	 */
	private int operationsRemaining = 0;
	public int getOperationsTotal() {
		return this.operationsTotal;
	}
	protected void setOperationsTotal(int value) {
		this.operationsTotal = value;
	}
	public int getOperationsCompleted() {
		return this.operationsCompleted;
	}
	protected void setOperationsCompleted(int value) {
		this.operationsCompleted = value;
	}
	/**
	 * Adds one completed operation and traces the new count; this count feeds both isFinished and
	 * percentComplete.
	 */
	protected void incrementOperationsCompleted() {
		this.operationsCompleted = this.operationsCompleted + 1;
		
                
        /// track changes in status
        this.debuglogger.trace("incrementing count - " + 
        		Integer.toString(operationsCompleted) +
        		" items completed");
	}
	/**
	 * Unlike decrementOperationsRemaining this has no floor, so a call at zero leaves the count at
	 * -1.
	 */
	protected void decrementOperationsCompleted() {
		this.operationsCompleted = this.operationsCompleted - 1;
		
                
        /// track changes in status
        this.debuglogger.trace("decrementing count - " + 
        		Integer.toString(operationsCompleted) +
        		" items completed");
	}
	public int getOperationsFailed() {
		return this.operationsFailed;
	}
	protected void setOperationsFailed(int value) {
		this.operationsFailed = value;
	}
	protected void incrementOperationsFailed() {
		this.operationsFailed = this.operationsFailed + 1;
	}
	protected void decrementOperationsFailed() {
		this.operationsFailed = this.operationsFailed - 1;
	}
	public int getOperationsWarning() {
		return this.operationsWarning;
	}
	protected void setOperationsWarning(int value) {
		this.operationsWarning = value;
	}
	protected void incrementOperationsWarning() {
		this.operationsWarning = this.operationsWarning + 1;
	}
	protected void decrementOperationsWarning() {
		this.operationsWarning = this.operationsWarning - 1;
	}
	/**
	 * isFinished and percentComplete never read this counter; it is tracked apart from the other
	 * three.
	 */
	public int getOperationsRemaining() {
		return this.operationsRemaining;
	}
	protected void setOperationsRemaining(int value) {
		this.operationsRemaining = value;
	}
	protected void incrementOperationsRemaining() {
		this.operationsRemaining = this.operationsRemaining + 1;
	}
	/**
	 * Floors at zero, so an extra call leaves 0 rather than -1.
	 */
	protected void decrementOperationsRemaining() {
		if (this.operationsRemaining > 0)
		      this.operationsRemaining = this.operationsRemaining - 1;
	}
	
	
	/**
	 * The status.
	 */
	protected String status = new String();
	public String getStatus() {
		return this.status;
	}
	protected void setStatus(String value) {
		this.status = value;
	}
	
	/**
	 * The start time.
	 */
	protected Date startTime = null;
	/**
	 * The end time.
	 */
	protected Date finishedTime = null;
	public Date getStartTime() {
		return this.startTime;
	}
	public Date getFinishedTime() {
		return this.finishedTime;
	}
	
	/**
	 * The ID of this retrieval instance.
	 */
	protected String id = new String();
	/**
	 * The description of this retrieval instance.
	 */
	protected String description = new String();
	public String getId() {
		return this.id;
	}
	protected void setId(String value) {
		this.id = value;
	}
	public String getDescription() {
		return this.description;
	}
	public void setDescription(String value) {
		this.description = value;
	}
	
	/**
	 * Only failed operations count as an error; warnings or a set errorMessage alone do not make
	 * this return true.
	 */
	public boolean hadError() {
		if (this.getOperationsFailed() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * The error description. 
	 */
	protected String errorMessage = new String();
	public String getError() {
		return this.errorMessage;
	}
	
	/**
	 * The log of this instance.
	 */
	protected StringBuffer log = new StringBuffer();
	/**
	 * Each entry ends with CRLF, so getLog returns the entries as separate lines.
	 */
	public void appendLog(String value) {
		this.log.append(value);
		this.log.append("\r\n");
	}
	/**
	 * Returns a fresh String built from the buffer, so later appends don't change a value already
	 * handed out.
	 */
	public String getLog() {
		return new String(this.log);
	}
	
	/**
	 * -1 means not finished or no finish time. Otherwise the result is the finish time minus the
	 * start time, in milliseconds.
	 */
	public long getCompletionTimeInMilliSec() {
		// Both checks are needed: isFinished is true even with all counters at zero, and
		// finishedTime may still be unset. Example: start at 1000 ms and finish at 4500 ms gives
		// 3500.
		if (this.isFinished() && this.getFinishedTime() != null) {
			return this.getFinishedTime().getTime() - this.getStartTime().getTime();
		} else {
			return -1;
		}
	}
	
	/**
	 * Always -1 at this level; subclasses may override it.
	 */
	public long getTotalBytesTransferred() {
		return -1;
	}
	
	public boolean isFinished() {
		
		// Finished when every expected operation has ended as completed, failed or warning. With
		// total 10, completed 7, failed 2 and warning 1 the difference is 0 and the result true;
		// with all counters at their default 0 it is also true, so an instance counts as finished
		// before its total is set.
		if (this.getOperationsTotal() - this.getOperationsCompleted() - this.getOperationsFailed() - this.getOperationsWarning() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public int percentComplete() {
		// Guards the division; a zero total reports 0 percent even though isFinished reports true
		// at that point.
		if (this.getOperationsTotal() == 0) {
			return 0;
		} else {
			// Failed and warned operations count as progress too. Integer arithmetic truncates:
			// total 3 with 1 completed gives 100 / 3 = 33; multiplying before dividing keeps small
			// fractions from rounding down to 0.
			return (this.getOperationsCompleted() + this.getOperationsFailed() + this.getOperationsWarning()) * 100 / this.getOperationsTotal();
		}
	}

	
	protected DicomObject request = null;
	public DicomObject getRequest() {
		return this.request;
	}
	public void setRequest(DicomObject value) {
		this.request = value;
	}
	
	/**
	 * Null when no request was set; otherwise the value of the request's Study Instance UID
	 * element.
	 */
	public String getStudyUID() {
		if (this.request == null) {
			return null;
		} else {
			return this.request.getString(org.dcm4che2.data.Tag.StudyInstanceUID);
		}
	}
	
	public String getSeriesUID() {
		if (this.request == null) {
			return null;
		} else {
			return this.request.getString(org.dcm4che2.data.Tag.SeriesInstanceUID);
		}
	}
	
	/**
	 * The source server.
	 */
	protected String sourceServer = new String();
	/**
	 * The destination server;
	 */
	protected String destServer = new String();
	public String getSourceServer() {
		return this.sourceServer;
	}
	public String getDestServer() {
		return this.destServer;
	}
	
	/**
	 * Download image list.
	 */
	protected ArrayList<String> downloadImageList = new ArrayList<String>();
	/**
	 * Returns the live list, not a copy, so callers see entries added later and their own changes
	 * reach the instance.
	 */
	public ArrayList<String> currentDownloadImageList() {
		return this.downloadImageList;
	}
	
	/**
	 * The status reported last time, either "Success", pending, or failure
	 */
	protected int lastStatus = 0;
	public int getLastStatus() { return this.lastStatus;}
	
	/**
	 * Write an audit record for a query sent over the given association.
	 * 
	 * @param assoc
	 * @param query
	 * @param cuid
	 * @param tsuid
	 * @throws IOException
	 */
	public static void logQuery(Association assoc, DicomObject query, String cuid, String tsuid)
	    throws IOException {

		debugloggerStatic.info("Starting logQuery for " + AuditMessage.getProcessName());
        debugloggerStatic.info("logQuery - AuditStatus.systemInfo\r\n" + AuditStatus.systemInfo());

        // serialize the query
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The query is encoded with the transfer syntax the caller passes, so the bytes in the
        // audit record match the encoding named by tsuid.
        DicomOutputStream stream = new DicomOutputStream(output); 

        stream.writeDataset(query, tsuid);
        byte[] dataset = output.toByteArray();

        //
        // prepare query message struct
        QueryMessage msg = new QueryMessage();
        
        // The audit message carries the SOP class, transfer syntax and encoded query bytes
        // together.
        msg.addQuerySOPClass(cuid, // SOP Class UID
        		tsuid,             // TransferSyntax
        		dataset);
        
        // The UID names are looked up only when debug output is enabled, so normal runs skip that
        // work.
        if (debugloggerStatic.isDebugEnabled())
        {
        	StringWriter writer = new StringWriter();
        	PrintWriter out = new PrintWriter(writer);
        	out.println("cuid is " + cuid + " " + Utility.toUIDName(cuid));
        	out.println("tsuid is " + tsuid + " " + Utility.toUIDName(tsuid));
        	debugloggerStatic.debug(writer.toString());
        }
        
        
        //
        // the source process: the calling AE on this host
        msg.addSourceProcess(AuditMessage.getProcessID(),
        						 new String[] { assoc.getCallingAET() },
                                 AuditMessage.getProcessName(),
                                 AuditMessage.getLocalHostName(), 
                                 true);

        //
        // the destination process: the called AE on the remote host of the association
        String destHost = AuditMessage.hostNameOf(assoc.getSocket().getInetAddress());

        // The remote host name fills both the process ID and the host slot, since no remote
        // process ID is known; the final flag is false here and true for the local source, marking
        // which side sent the query.
        msg.addDestinationProcess( 
  				  destHost,             
                  new String[] { assoc.getCalledAET() },
                  AuditMessage.getProcessName(),
                  destHost,  
                  false);

        
        // write out the log record
        Logger.getLogger("auditlog").info(msg);
        
        
        // Trace output repeats the values given to the audit message next to the connector's host
        // name, so the configured host can be compared with the one resolved from the socket.
        if (debugloggerStatic.isTraceEnabled())
        {
        	StringWriter writer = new StringWriter();
        	PrintWriter out = new PrintWriter(writer);
        	 
        	out.println("Association.getConnector().getHostname():" + assoc.getConnector().getHostname()); 
        	out.println("AuditMessage.getProcessID(): " + AuditMessage.getProcessID());
        	out.println("AuditMessage.getProcessName(): " + AuditMessage.getProcessName());
        	out.println("AuditMessage.getLocalHostName(): " + AuditMessage.getLocalHostName());
        	out.println("AuditMessage.hostNameOf(Association.getSocket().getInetAddress())):  " + 
        	AuditMessage.hostNameOf(assoc.getSocket().getInetAddress()));

        	out.println("Setting source process in logQuery: " + 
        			AuditMessage.getProcessID() + " " + 
                    assoc.getCallingAET() + " " + 
                    AuditMessage.getProcessName() + " " + 
                    AuditMessage.getLocalHostName());
        	
        	out.println("Setting destination process in logQuery: " +
        			assoc.getCalledAET() + " " +
        			assoc.getConnector().getHostname()  + " " + 
        			destHost);

        	debugloggerStatic.trace(writer.toString());
        }
        
        debugloggerStatic.debug("logQuery is now complete");
    }
	
	
	/**
	 * Translate the integer status code.
	 * 
	 * @param value
	 * @return
	 */
	public static String translateStatus(int value) {
		// Checks run in order and the first match wins; range cases print lowercase hex without a
		// 0x prefix, so 0xA701 yields "a701 - Failure" and 0xB000 yields "b000 - Warning", while a
		// value matching no case, such as 0x0300, yields "300 - unknown".
		if (value == 0)
			return "Success";
		else if (value == 1)
			return "0x0001 - Warning";
		else if (value >= 0xA000 && value <= 0xAFFF)
			return Integer.toString(value, 16) + " - Failure";
		else if (value >= 0xB000 && value <= 0xBFFF)
			return Integer.toString(value, 16) + " - Warning";
		else if (value >= 0xC000 && value <= 0xCFFF)
			return Integer.toString(value, 16) + " - Failure";
		else if (value >= 0x0100 && value <= 0x01FF)
			return Integer.toString(value, 16) + " - Operation specific";
		else if (value >= 0x0200 && value <= 0x02FF)
			return Integer.toString(value, 16) + " - Operation specific";
		else if (value == 0xFE00)
			return "0xFE00 - Cancel";
		else if (value == 0xFF00)
			return "0xFF00 - Pending";
		else if (value == 0xFF01)
			return "0xFF01 - Pending";
		else
			return Integer.toString(value, 16) + " - unknown";
	}
	
	
}
