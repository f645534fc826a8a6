package edu.stanford.aim.proxy.retrieve;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.jalvolin.Dicom.AbstractProgressTracker;
import org.jalvolin.Dicom.Get;
import org.jalvolin.Dicom.Logger;
import org.jalvolin.Dicom.ProgressTracker;
import org.jalvolin.Dicom.Utility;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DimseRSPHandler;

/**
 * Runs a C-GET against sourceServer and stores the returned CT and MR instances in a new directory
 * under the manager's upload path. Progress comes from both the stored files and the C-GET
 * responses.
 */
public class RetrievalInstanceGet extends AbstractRetrievalInstance {
	protected int successCount = 0;
	protected int failureCount = 0;
	
	/**
	 * Each stored instance moves one sub-operation from remaining to completed, failed or warning.
	 * Once a completion status is set, every callback is ignored, so late stores leave the counts
	 * alone.
	 */
	class Tracker extends AbstractProgressTracker {
		protected Logger logger = Logger.getLogger(this.getClass());
		
		public void event() {}
		public void event(String s) {}
		public void failure() {
			if (getCompletionStatus() != RUNNING) return;
			incrementOperationsFailed();
			decrementOperationsRemaining();
		}
		public void failure(String s) {failure();}
		public void success() {
			if (getCompletionStatus() != RUNNING) return;
			incrementOperationsCompleted();
			decrementOperationsRemaining();
		}
		public void success(String s) {success();}
		public void warn() {
			if (getCompletionStatus() != RUNNING) return;
			incrementOperationsWarning();
			decrementOperationsRemaining();
		}
		public void warn(String s) {warn();}
	}
	
	protected ProgressTracker tracker = new Tracker();
	protected StorageProvider provider = null;
	
	/**
	 * The manager comes from the "manager" servlet context attribute. The instance gets its id and
	 * joins the manager's monitor list before start() runs.
	 */
	public RetrievalInstanceGet(String sourceServerValue, DicomObject requestValue,ServletConfig config) {
		Logger debuglogger = Logger.getLogger(this.getClass());
		// Get the context
		ServletContext context = config.getServletContext();
		// get instance of retrieval manager
		this.manager = (RetrievalManager)context.getAttribute("manager");
		debuglogger.info("Creating RetrievalInstanceGet object for " + this.manager.getLocalAET() + "/" + this.manager.getLocalDeviceName());

		// Retrieve values
		this.sourceServer = sourceServerValue;
		this.request = requestValue;

		// Assign an identifier to the object
		this.id = this.manager.getInstanceId();

		// Put this element on the monitor list
		this.manager.add(this);

		this.startTime = new Date();
		this.setMethod("cget");
	}

	public RetrievalInstanceGet(String sourceServerValue,DicomObject requestValue,RetrievalManager managerValue) {
		// get instance of retrieval manager
		this.manager = managerValue;

		// Retrieve values
		this.sourceServer = sourceServerValue;
		this.request = requestValue;

		// Assign an identifier to the object
		this.id = manager.getInstanceId();

		// Put this element on the monitor list
		manager.add(this);

		this.startTime = new Date();
		this.setMethod("cget");
	}

	@Override
	public String start() {
		Utility utility=null;
		Logger debuglogger = Logger.getLogger(this.getClass());
		// This one list drives both the Get capabilities and the storage provider, so only CT and
		// MR objects are requested and accepted.
		String[] storageUid = {
			UID.CTImageStorage,
			UID.MRImageStorage
		};
		
		Get mover = new Get(storageUid);

		try {
			appendLog("C-GET request at " + (new Date()).toString() + "\r\n");
			appendLog("Source is " + sourceServer + "\r\n");

			appendLog(Utility.dump(request));

			utility = new Utility(manager.getLocalDeviceName());
			utility.setLocalAETitle(manager.getLocalAET());
			utility.parseDicomSystemURI(sourceServer);
			utility.setTcs(mover.getCapabilities());
			utility.connect();

			// Save the association and utility object
			Association assoc = utility.getAssociation();
			this.setUtility(utility);

			mover.setAssociation(assoc);

			// Register a storage scp
			GregorianCalendar now = new GregorianCalendar();
			// Milliseconds are zeroed, so the name is whole-second epoch time ending in 000. The id
			// that follows keeps two retrievals started in the same second apart.
			now.set(GregorianCalendar.MILLISECOND, 0);

			String tempName = "temp-" + Long.toString(now.getTimeInMillis()) + "-" + getId();

			// Create a storeage provider object
			File dataDirectory = new File(new File(manager.getUploadFilePath()),tempName);
			provider = new StorageProvider(storageUid);
			provider.setDataDirectory(dataDirectory);
			provider.setOrganizeFiles(false);
			provider.setUseTimestamp(false);
			// The store handler must be on the local AE before cget is sent, because C-GET
			// delivers the instances as C-STORE requests on the same association.
			provider.register(utility.getLocalAE());
			provider.setProgressTracker(this.tracker);

			// This replaces the constructor's time, so the duration counts from the open
			// association.
			startTime = new Date();

			mover.setLocalAE(utility.getLocalAE());
			mover.setRemoteAE(utility.getRemoteAE());

			debuglogger.info("Starting C-STORE SCP for C-GET sending files to " + dataDirectory.getCanonicalPath());

			this.appendLog("About to execute Get.cget at " + (new Date()).toString());
			// On failure the status becomes FAILURE and the association is closed before the
			// exception is rethrown. The outer catch logs it, so start() still returns the id.
			try {
				mover.cget(0,request, new rspHandler());
			} catch(IOException e) {
				appendLog("Request failed "+e.getMessage());
				this.setCompletionStatus(FAILURE);
				this.getUtility().close();
				debuglogger.error(e);
				throw e;
			}
			this.appendLog("Get.cget executed at " + (new Date()).toString());
			debuglogger.debug("Get.cget executed");
			debuglogger.debug("start method about to run logQuery");
			logQuery(mover.getAssociation(),request,mover.getCuid(),mover.getTsuid());
			debuglogger.debug("logQuery executed");
		} catch(Exception e) {
			appendLog("RetrievalInstanceGet.start - " + e.getClass().getName() + " " + e.getMessage() );
			this.setCompletionStatus(FAILURE);
			debuglogger.error(e);
		}	
		return getId();
	}

	public void log(String value) {
		appendLog(value);
	}

	public class rspHandler extends DimseRSPHandler {
		protected int counter = 0;
		
		public rspHandler()
		{
			// Setup the logging
			Logger debuglogger = Logger.getLogger(this.getClass());
			debuglogger.info("Response handler created");
			appendLog("Handler started at "+(new Date()).toString());
		}

		/**
		 * Each response overwrites lastStatus and the counts. The association closes as soon as a
		 * completion status is set.
		 */
		public void onDimseRSP(Association as, DicomObject cmd,DicomObject data) {
			// Setup the logging
			Logger debuglogger = Logger.getLogger(this.getClass());
			counter++;
			int remainingCount = 0;
			int completedCount = 0;
			int failedCount = 0;
			int warningCount = 0;
			
			log("RetrievalInstanceGet.rspHandler.onDimseRSP - Operation " + getId() + " - Response " + Integer.toString(counter) + " at " + (new Date()).toString() + "\r\n");
			log(Utility.dump(cmd) + "\r\n");

			StringWriter writer = new StringWriter();
			PrintWriter out = new PrintWriter(writer);

			out.println("RetrievalInstanceGet.rspHandler.onDimseRSP - Operation " + getId() + " Response " + Integer.toString(counter));
			if(cmd != null)
				out.println("Command: " + Utility.dump(cmd));
			if(data != null)
				out.println("Dataset: " + Utility.dump(data));
			debuglogger.info(writer.toString());

			// Extract the variables
			if(cmd != null) {
				/*
				 * Decode the command elements
				 */
				if(cmd.containsValue(org.dcm4che2.data.Tag.Status)) {
					// Pending statuses 0xFF00 and 0xFF01 fail the test below and leave the
					// completion status at RUNNING. Status 0 maps to SUCCESS, warning codes map to
					// WARNING, and failure, general failure (0x01xx, 0x02xx) and cancel codes map to
					// FAILURE.
					lastStatus  = cmd.getInt(org.dcm4che2.data.Tag.Status);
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
							setCompletionStatus(WARNING); // warning
						} else if(lastStatus >= 0xa000 && lastStatus <= 0xafff) {
							setCompletionStatus(FAILURE);// Refused: Out of Resources
						} else if(lastStatus >= 0xB000 && lastStatus <= 0xBFFF) {
							setCompletionStatus(WARNING);// Warning: Sub-operations Complete – One or more Failures
						} else if(lastStatus >= 0xC000 && lastStatus <= 0xCFFF) {
							setCompletionStatus(FAILURE);// Failed: Unable to process
						} else if(lastStatus >= 0x0100 && lastStatus <= 0x02FF) {
							setCompletionStatus(FAILURE);
						} else if(lastStatus == 0xFE00) {
							setCompletionStatus(FAILURE); // Cancel
						}
					}
				} else {
					// A response without a status counts as a failure.
					lastStatus = -1;
					debuglogger.warn("Operation " + getId() + " Response " + Integer.toString(counter) + ": No status in object");
					setCompletionStatus(FAILURE);
				}


				if(cmd.containsValue(org.dcm4che2.data.Tag.ErrorComment)) {
					String comment = cmd.getString(org.dcm4che2.data.Tag.ErrorComment);
					debuglogger.info("Operation " + getId() + " Response " + Integer.toString(counter) + ": " + comment	);
				}
				if(cmd.containsValue(org.dcm4che2.data.Tag.NumberOfRemainingSuboperations)) {
					remainingCount = cmd.getInt(org.dcm4che2.data.Tag.NumberOfRemainingSuboperations);
					// Counts from the response replace those the Tracker built up from stored
					// files. An absent count keeps its earlier value in its field but adds 0 to
					// the total below.
					setOperationsRemaining(remainingCount);
				}
				if(cmd.containsValue(org.dcm4che2.data.Tag.NumberOfCompletedSuboperations)) {
					completedCount = cmd.getInt(org.dcm4che2.data.Tag.NumberOfCompletedSuboperations);
					setOperationsCompleted(completedCount);
				}
				if(cmd.containsValue(org.dcm4che2.data.Tag.NumberOfFailedSuboperations)) {
					failedCount = cmd.getInt(org.dcm4che2.data.Tag.NumberOfFailedSuboperations);
					setOperationsFailed(failedCount);
				}
				if(cmd.containsValue(org.dcm4che2.data.Tag.NumberOfWarningSuboperations)) {
					warningCount = cmd.getInt(org.dcm4che2.data.Tag.NumberOfWarningSuboperations);					
					setOperationsWarning(warningCount);
				} 
				debuglogger.info("Operation " + getId() + " Response " + Integer.toString(counter) + ": remaining=" + Integer.toString(remainingCount) + ", completed="+ Integer.toString(completedCount)+", failed="+Integer.toString(failedCount)+", warning="+Integer.toString(warningCount));
				// The total uses only this response's counts. For example, remaining 3 and
				// completed 5 with nothing else gives 8.
				setOperationsTotal(completedCount + failedCount + warningCount + remainingCount);				

				// This also runs after a success, which ends the association.
				if(getCompletionStatus() != RUNNING) {
					// Close the association
					try {
						getUtility().close();
					} catch(InterruptedException e) {
						debuglogger.warn(e);
					}
				} 
			}
		}
	}
}
