/*
 * Describes one DICOM retrieval as its users see it: its settings, the counters and times that
 * report progress, the request it was built from, and its log. start() begins the work and returns
 * a String; DicomRetrieveFactory calls it right after constructing an instance and then returns
 * the instance itself.
 */
package edu.stanford.aim.proxy.retrieve;

import java.util.Date;
import java.util.List;

import org.jalvolin.Dicom.Logger;
import org.dcm4che2.data.DicomObject;

/**
 * A single DICOM retrieval operation and its progress.
 */
public interface RetrievalInstance {
	
	public int getDebugLevel();
	public void setDebugLevel(int value);
	
	public Logger getLogger();
	public void setLogger(Logger value);
	
	public String getPatientId();
	public void setPatientId(String value);
	
	public String getPatientName();
	public void setPatientName(String value);
	
	public int getCompletionStatus();
	public void setCompletionStatus(int value);
	
	public int getOperationsTotal();
	public int getOperationsCompleted();
	public int getOperationsFailed();
	public int getOperationsWarning();
	public int getOperationsRemaining();
		
	public String getStatus();
	public Date getStartTime();
	public Date getFinishedTime();
	public String getDescription();
	
	public String getId();
	
	public String getStudyUID();
	
	public String getSeriesUID();
	
	public List<String> currentDownloadImageList();

	public DicomObject getRequest();
	
	public String getError();
	
	public int getLastStatus();
	
	public String start();
	
	public String getLog();
	
	public String getMethod();
}
