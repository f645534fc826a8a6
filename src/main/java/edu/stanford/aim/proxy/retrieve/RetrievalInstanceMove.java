/*
 * Runs one DICOM C-MOVE retrieval from a source server to a destination. A constructor records the
 * source, destination and request, takes an id from the RetrievalManager and registers the
 * instance with it. start() then opens an association to the source through Utility and issues the
 * move. The nested rspHandler handles each response: it copies the sub-operation counts into the
 * inherited counters and maps the status to a completion status. Each response overwrites every
 * counter, so the counts always reflect the latest response only.
 */
package edu.stanford.aim.proxy.retrieve;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.jalvolin.Dicom.Logger;
import org.jalvolin.Dicom.Move;
import org.jalvolin.Dicom.Utility;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DimseRSPHandler;

public class RetrievalInstanceMove extends AbstractRetrievalInstance {

	/**
	 * Looks up the shared RetrievalManager under the servlet context attribute "manager", so that
	 * attribute must be set before an instance is built here.
	 */
	public RetrievalInstanceMove(String sourceServerValue,String destServerValue,DicomObject requestValue,ServletConfig config) {
		// Get the context
		ServletContext context = config.getServletContext();
		// get instance of retrieval manager
		this.manager = (RetrievalManager)context.getAttribute("manager");

		// Retrieve values
		this.sourceServer = sourceServerValue;
		this.destServer = destServerValue;
		this.request = requestValue;

		// Assign an identifier to the object
		this.id = this.manager.getInstanceId();

		// Put this element on the monitor list
		this.manager.add(this);

		// This marks creation time; start() resets startTime once connected, just before the move
		// is sent.
		this.startTime = new Date();
		this.setMethod("cmove");
	}

	/**
	 * Same as the servlet constructor, but takes the manager directly, for use outside a servlet
	 * context.
	 */
	public RetrievalInstanceMove(String sourceServerValue,String destServerValue,DicomObject requestValue,RetrievalManager managerValue) {
		// get instance of retrieval manager
		this.manager = managerValue;

		// Retrieve values
		this.sourceServer = sourceServerValue;
		this.destServer = destServerValue;
		this.request = requestValue;

		// Assign an identifier to the object
		this.id = this.manager.getInstanceId();

		// Put this element on the monitor list
		this.manager.add(this);

		this.startTime = new Date();
		this.setMethod("cmove");
	}

	/**
	 * start() returns the id whatever happens. A failure is logged and sets the completion status
	 * to FAILURE.
	 */
	public String start() {
		Logger debuglogger = Logger.getLogger(this.getClass());
	
		Utility utility = new Utility(this.manager.getLocalDeviceName());
		appendLog("C-MOVE started at " + (new Date()).toString() + "\r\n");
		appendLog("Source is " + sourceServer + "\r\n");
		appendLog("Destination is " + destServer + "\r\n");
		appendLog(Utility.dump(request) + "\r\n");
		Move mover = null;
	
		try {
			utility.setLocalAETitle(this.manager.getLocalAET());
			// The capabilities offered by Move are set before connect() so the association is
			// opened with them.
			utility.setTcs(Move.getCapabilities());
			utility.parseDicomSystemURI(sourceServer);
			utility.connect();
	
			// Save the utility
			this.setUtility(utility);
			
			// The utility was stored above because rspHandler closes the association through
			// getUtility().close().
			mover = new Move(utility.getAssociation());
			startTime = new Date();
	
			// An IOException from cmove sets FAILURE and closes the association but is not
			// rethrown, so the log line and logQuery below still run.
			try {
				mover.cmove(0,request,destServer,new rspHandler());
			} catch(IOException e) {
				debuglogger.error(e);
				this.setCompletionStatus(FAILURE);
				this.getUtility().close();
			}
			debuglogger.info("Request made for move to " + destServer + "\r\n" + Utility.dump(request));
	
			logQuery(mover.getAssociation(),request,mover.getCuid(),mover.getTsuid());
		} catch(Exception e) {
			appendLog("RetrievalInstanceMove.start - " + e.getClass().getName() + " " + e.getMessage());
			this.setCompletionStatus(FAILURE);
			debuglogger.error(e);
		}
	
		return this.getId();
	}

	public class rspHandler extends DimseRSPHandler {
		protected int counter = 0;
		
		/**
		 * Synchronized on the handler, so two responses are never processed at once.
		 */
		public synchronized void onDimseRSP(Association as, DicomObject cmd,DicomObject data) {
			// Setup the logging
			Logger debuglogger = Logger.getLogger(this.getClass());
			counter++;
			// These -1 defaults never reach the counters: a null cmd skips every update, and each
			// missing count element below becomes 0.
			int remainingCount = -1;
			int completedCount = -1;
			int failedCount = -1;
			int warningCount = -1;
			
			appendLog("RetrievalInstanceMove.rspHandler.onDimseRSP - Opearation " + getId() + " Response " + Integer.toString(counter) + " at " + (new Date()).toString());
	
			// Extract the variables
			if(cmd != null) {
				if(cmd.containsValue(org.dcm4che2.data.Tag.NumberOfRemainingSuboperations))
					remainingCount = cmd.getInt(org.dcm4che2.data.Tag.NumberOfRemainingSuboperations);
				else
					remainingCount = 0;
	
				if(cmd.containsValue(org.dcm4che2.data.Tag.NumberOfCompletedSuboperations))
					completedCount = cmd.getInt(org.dcm4che2.data.Tag.NumberOfCompletedSuboperations);
				else
					completedCount = 0;
	
				if(cmd.containsValue(org.dcm4che2.data.Tag.NumberOfFailedSuboperations))
					failedCount = cmd.getInt(org.dcm4che2.data.Tag.NumberOfFailedSuboperations);
				else
					failedCount = 0;
	
				if(cmd.containsValue(org.dcm4che2.data.Tag.NumberOfWarningSuboperations))
					warningCount = cmd.getInt(org.dcm4che2.data.Tag.NumberOfWarningSuboperations);
				else
					warningCount = 0;
	
				debuglogger.info("Operation " + getId() + " Response " + Integer.toString(counter) + ": remaining=" + Integer.toString(remainingCount) + ", completed="+ Integer.toString(completedCount)+", failed="+Integer.toString(failedCount)+", warning="+Integer.toString(warningCount));
	
				// Save results
				setOperationsCompleted(completedCount);
				setOperationsFailed(failedCount);
				setOperationsWarning(warningCount);
				setOperationsRemaining(remainingCount);
				// The total is the sum of the four counts, for example 3 completed, 1 failed, 0
				// warning and 6 remaining give 10.
				setOperationsTotal(completedCount + failedCount + warningCount + remainingCount);
				/*
				 * Decode the command elements
				 */
				if(cmd.containsValue(org.dcm4che2.data.Tag.Status)) {
					// Pending codes 0xFF00 and 0xFF01 are at least 0xF000 and not 0xFE00, so they
					// skip the block below, keep the status and leave the association open. Every
					// code that enters the block closes the association, even one such as 0x0003
					// that matches no branch and so leaves the status unchanged.
					lastStatus = cmd.getInt(org.dcm4che2.data.Tag.Status);
	
					debuglogger.info("Operation " + getId() + " Response " + Integer.toString(counter) + ": Status is "
							+ translateStatus(lastStatus));
	
					/*
					 * Set completion status as failed, warning, or success
					 */
					if(lastStatus < 0xF000 || lastStatus == 0xFE00)
					{
						// Success
						if(lastStatus == 0) {
							setCompletionStatus(SUCCESS);
						} else if(lastStatus == 1) {
							setCompletionStatus(WARNING);
						} else if(lastStatus >= 0xa000 && lastStatus <= 0xafff) {
							setCompletionStatus(FAILURE);
						} else if(lastStatus >= 0xB000 && lastStatus <= 0xBFFF) {
							setCompletionStatus(WARNING);// Warning
						} else if(lastStatus >= 0xC000 && lastStatus <= 0xCFFF) {
							setCompletionStatus(FAILURE);// Failed
						} else if(lastStatus >= 0x0100 && lastStatus <= 0x02FF) {
							setCompletionStatus(FAILURE);
						} else if(lastStatus == 0xFE00) {
							setCompletionStatus(FAILURE);
						}
						
						// Close the association
						debuglogger.info("Closing connection");
						try {
							getUtility().close();
						} catch(InterruptedException e) {
							debuglogger.warn(e);
						}
					}
				} else {
					// Without a Status element the completion status stays as it was and the
					// association remains open.
					lastStatus = -1;
				}
	
				// The error comment is only logged; it does not change the status.
				if(cmd.containsValue(org.dcm4che2.data.Tag.ErrorComment)) {
					String comment = cmd.getString(org.dcm4che2.data.Tag.ErrorComment);
					debuglogger.info("Operation " + getId() + " Response " + Integer.toString(counter) + ": " + comment	);
				}
			}
		}
	}
}
