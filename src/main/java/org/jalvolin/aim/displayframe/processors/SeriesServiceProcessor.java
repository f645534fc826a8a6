/*
 * Queries a DICOM server with C-FIND at study, series and image level, and turns each response
 * into a MapListAdapter. Its list holds one string map per matched dataset, or one map per frame
 * for the frame listing. Every public list method builds a fresh Helper, whose Utility takes the
 * local device name and AE title from the RetrievalManager, so setRetrievalManager must be called
 * first. Each query parses the server URI, connects, searches, logs the query, converts and sorts
 * the maps, and closes the association. listSeries rethrows errors as IOException; the other list
 * methods return a "failure" adapter.
 */
package org.jalvolin.aim.displayframe.processors;

import edu.stanford.aim.proxy.retrieve.RetrievalInstanceGet;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.jalvolin.Dicom.Find;
import org.jalvolin.Dicom.Logger;
import org.jalvolin.Dicom.Utility;
import org.jalvolin.aim.displayframe.shared.MapListAdapter;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.DimseRSP;

/**
 * Holds only the retrieval manager and the fixed syntax list between calls. Each list call
 * creates, opens and closes its own Utility, so no association is kept from one call to the next.
 */
public class SeriesServiceProcessor {
	
	/**
	 * Shared by every instance. Console tracing appears only above thresholds of 2, 5 or 10, so 0
	 * turns it off; Logger output is written at any level.
	 */
	protected static int debugLevel = 0;
	public static int getDebugLevel( ) {
		return SeriesServiceProcessor.debugLevel;
	}
	public static void setDebugLevel( int value ) {
		SeriesServiceProcessor.debugLevel = value;
	}
	
	/**
	 * Abstract syntax offered by Utility.connect for every query. The STUDY, SERIES and IMAGE
	 * searches all go through the study-root FIND model.
	 */
	String[] uids = {UID.StudyRootQueryRetrieveInformationModelFIND};

	/**
	 * Source of the local device name and AE title. It stays null until setRetrievalManager is
	 * called, and the Helper constructor reads from it.
	 */
	protected RetrievalManager retrievalManager = null;
	public void setRetrievalManager( RetrievalManager value ) {
		this.retrievalManager = value;
	}
	
	public void test( ) {
		// Diagnostic only. It reports through the logger whether a manager is set and, when one
		// is, its device name and AE title; it opens no connection.
		Logger debuglogger = Logger.getLogger(SeriesServiceProcessor.class);
		if (this.retrievalManager == null) {
			debuglogger.error("SeriesServiceProcessor.test - Retrieval Manager has not been specified");
			return;
		}
		debuglogger.info("SeriesServiceProcessor.test - Retrieval Manager has been specified");
		debuglogger.info("device name is " + this.retrievalManager.getLocalDeviceName( ));
		debuglogger.info("AE title is " + this.retrievalManager.getLocalAET( ));
	}
	
	/**
	 * Inner class, so it reads the enclosing instance's retrievalManager. Each list call makes a
	 * new Helper and therefore a new Utility, so no Utility is shared between calls.
	 */
	protected class Helper {
		protected Utility utility = null;
		
		public Utility getUtility( ) {
			return this.utility;
		}
		
		/**
		 * Constructor
		 */
		public Helper( ) {
			Logger debuglogger = Logger.getLogger(this.getClass());
			// A missing manager is only logged here, and construction then reads the device name
			// from it. The manager therefore has to be set before any list method runs.
			if (SeriesServiceProcessor.this.retrievalManager == null) {
				debuglogger.error("No value set for retrieval manager");
			}
			String deviceName = SeriesServiceProcessor.this.retrievalManager.getLocalDeviceName( );
			debuglogger.info("SeriesServiceProcessor.Helper - Device name is " + deviceName);

	        this.utility = new Utility(deviceName);
	        // The local AE title is set here, before connect, which each list method calls only
	        // after this constructor returns.
	        this.utility.setLocalAETitle(SeriesServiceProcessor.this.retrievalManager.getLocalAET( ));
		}
	}


	/**
	 * This method returns a map list of the series belonging to a study,
	 * ordered by series number.
	 * @param dicomServer The server contacted in the query
	 * @param studyUid The study of interest
	 * @return
	 * @throws IOException
	 */
	public MapListAdapter listSeries( String dicomServer, String studyUid ) throws IOException {
		// Matches on StudyInstanceUID alone at SERIES level. Unlike the other list methods, any
		// failure here, including a null response, reaches the caller as an IOException rather
		// than a failure adapter.
		if (SeriesServiceProcessor.getDebugLevel() > 5) {
			System.out.println("Button clicked for listing series belonging to study");
		}
		Logger debuglogger = Logger.getLogger(getClass( ));
		debuglogger.info("Starting listSeries: server=" + dicomServer
				+ ", study=" + studyUid);
		Helper helper = new Helper( );
		Utility utility = helper.getUtility( );
		MapListAdapter working = null;
		// Declare a selection map
		BasicDicomObject request = new BasicDicomObject( );
		// The only matching key. Each entry in returns is an empty (universal) key that asks the
		// server to send that attribute back.
		request.putString(Tag.StudyInstanceUID, VR.UI, studyUid);
		// Declare the attributes to be returned
		BasicDicomObject returns = new BasicDicomObject( );
		returns.putNull(Tag.PatientName, VR.PN);
		returns.putNull(Tag.PatientID, VR.LO);
		returns.putNull(Tag.PatientSex, VR.CS);
		returns.putNull(Tag.PatientBirthDate, VR.DA);
		returns.putNull(Tag.NumberOfPatientRelatedStudies, VR.IS);
		returns.putNull(0x00201202, VR.IS); // Number of Patient Related Series
		returns.putNull(Tag.NumberOfPatientRelatedInstances, VR.IS);
		returns.putNull(Tag.StudyDescription, VR.LO);
		returns.putNull(Tag.StudyDate, VR.DA);
		returns.putNull(Tag.StudyID, VR.SH);
		returns.putNull(Tag.StudyInstanceUID, VR.UI);
		returns.putNull(Tag.NumberOfStudyRelatedInstances, VR.IS);
		returns.putNull(Tag.NumberOfStudyRelatedSeries, VR.IS);
		returns.putNull(Tag.ModalitiesInStudy, VR.CS);
		returns.putNull(Tag.SeriesInstanceUID, VR.UI);
		// Requested because the result is sorted on SeriesNumber below.
		returns.putNull(Tag.SeriesNumber, VR.IS);
		returns.putNull(Tag.SeriesDescription, VR.LO);
		returns.putNull(Tag.NumberOfSeriesRelatedInstances, VR.IS);
		returns.putNull(Tag.Modality, VR.CS);
		returns.putNull(Tag.ProtocolName, VR.LO);

		Find finder = null;
		try {
			// Connect to the server and open an association
			utility.parseDicomSystemURI(dicomServer);
			// The URI is parsed into the Utility before connect opens the association offering the
			// study-root FIND syntax in uids.
			utility.connect(this.uids);
			
			// Run the query
			finder = new Find(utility.getAssociation( ));
			DimseRSP response = finder.search("SERIES", request, returns);
			if (response == null) {
				// Caught by the catch below and rewrapped, so the caller sees the message
				// "java.io.IOException Response from C-FIND was null".
				throw new IOException("Response from C-FIND was null");
			}
			RetrievalInstanceGet.logQuery( utility.getAssociation( ),
					finder.getRequest( ),
					finder.getCuid( ),
					finder.getTsuid( ));
			
			// Convert the result to a map list
			working = this.buildMapList(response, "success", new String(), dicomServer);
			// Sort the series by SeriesNumber
			MapCompare sorter = new MapCompare("SeriesNumber");
			// Sorting runs only on a success result, so a failure adapter is returned exactly as
			// it was built.
			if (working.getResult( ).trim( ).equalsIgnoreCase("success")) {
				Collections.sort(working.getList( ), sorter);
			}
			
			// Close the association
			utility.close( );
			return working;
		}
		catch(Exception exception) {
			try {
				// A failure while closing is swallowed so that the original exception is the one
				// logged and reported.
				utility.close( );
			}
			catch(Exception exception2) {}
			debuglogger.error(exception);
			// The new IOException carries the original class name and message but not the original
			// exception as its cause.
			throw new IOException(exception.getClass( ).getName( ) + " " + exception.getMessage( ));
		}
	}
	
	/**
	 * This method returns a map list of the instances belonging to a series,
	 * ordered by instance number.
	 * @param dicomServer The server contacted in the query
	 * @param studyUid The study of interest
	 * @param seriesUid The series of interest
	 * @return
	 */
	public MapListAdapter listInstances( 
			final String dicomServer,
			final String studyUid,
			final String seriesUid) throws IOException {
		// Lists the instances of one series at IMAGE level, matching on both study and series
		// UIDs. Errors are returned as a failure adapter rather than thrown, even though
		// IOException is declared.
		if (SeriesServiceProcessor.getDebugLevel() > 2) {
			System.out.println("Button clicked for listing instances belonging to series");
		}
		Logger debuglogger = Logger.getLogger(getClass( ));
		debuglogger.info("Starting listInstances: server=" + dicomServer
				+ ", study=" + studyUid
				+ ", series=" + seriesUid);
		Helper helper = new Helper( );
		Utility utility = helper.getUtility( );
		MapListAdapter working = null;
		// Declare a selection map
		BasicDicomObject request = new BasicDicomObject( );
		request.putString(Tag.StudyInstanceUID, VR.UI, studyUid);
		request.putString(Tag.SeriesInstanceUID, VR.UI, seriesUid);
		// Declare the attributes to be returned
		BasicDicomObject returns = new BasicDicomObject( );
		returns.putNull(Tag.PatientName, VR.PN);
		returns.putNull(Tag.PatientID, VR.LO);
		returns.putNull(Tag.PatientSex, VR.CS);
		returns.putNull(Tag.PatientBirthDate, VR.DA);
		returns.putNull(Tag.NumberOfPatientRelatedStudies, VR.IS);
		returns.putNull(0x00201202, VR.IS); // Number of Patient Related Series
		returns.putNull(Tag.NumberOfPatientRelatedInstances, VR.IS);
		returns.putNull(Tag.StudyDescription, VR.LO);
		returns.putNull(Tag.StudyDate, VR.DA);
		returns.putNull(Tag.StudyID, VR.SH);
		returns.putNull(Tag.StudyInstanceUID, VR.UI);
		returns.putNull(Tag.NumberOfStudyRelatedInstances, VR.IS);
		returns.putNull(Tag.NumberOfStudyRelatedSeries, VR.IS);
		returns.putNull(0x00201004, VR.IS); // Acquisitions in Study
		returns.putNull(Tag.ModalitiesInStudy, VR.CS);
		returns.putNull(Tag.SeriesNumber, VR.IS);
		returns.putNull(Tag.SeriesDescription, VR.LO);
		returns.putNull(Tag.NumberOfSeriesRelatedInstances, VR.IS);
		returns.putNull(0x00201001, VR.IS); // Acquisitions in Series
		returns.putNull(Tag.Modality, VR.CS);
		returns.putNull(Tag.ProtocolName, VR.LO);
		returns.putNull(Tag.NumberOfFrames, VR.IS);
		returns.putNull(Tag.SOPInstanceUID, VR.UI);
		returns.putNull(Tag.SOPClassUID, VR.UI);
		// Requested because the instance list is sorted on InstanceNumber below.
		returns.putNull(Tag.InstanceNumber, VR.IS);
		returns.putNull(Tag.AcquisitionNumber, VR.IS);
		returns.putNull(Tag.AcquisitionDate, VR.DA);
		returns.putNull(Tag.AcquisitionTime, VR.TM);
		returns.putNull(Tag.ContentDate, VR.DA);
		returns.putNull(Tag.ContentTime, VR.TM);
		returns.putNull(Tag.SliceThickness, VR.DS);
		returns.putNull(Tag.SliceLocation, VR.DS);
		returns.putNull(Tag.Columns, VR.IS);
		returns.putNull(Tag.Rows, VR.IS);
		returns.putNull(0x00200030, VR.IS); // Image Position (retired)

		Find finder = null;
		try {
			// Connect to the server and open an association
			utility.parseDicomSystemURI(dicomServer);
			utility.connect(this.uids);
			
			// Run the query
			finder = new Find(utility.getAssociation( ));
			DimseRSP response = finder.search("IMAGE", request, returns);
			if (response == null) {
				throw new IOException("Response from C-FIND was null");
			}
			RetrievalInstanceGet.logQuery(finder.getAssociation( ),
					finder.getRequest( ),
					finder.getCuid( ),
					finder.getTsuid( ));
			
			// Convert the result to a map list
			working = this.buildMapList(response, "success", new String(), dicomServer);
			// Sort the instances by InstanceNumber
			MapCompare sorter = new MapCompare("InstanceNumber");
			// MapCompare orders the maps by their InstanceNumber entry. Sorting runs only when the
			// conversion reported success.
			if (working.getResult( ).trim( ).equalsIgnoreCase("success")) {
				Collections.sort(working.getList( ), sorter);
			}
			
			// Close the association
			utility.close( );
			return working;
		}
		catch(Exception exception) {
			try {
				utility.close( );
			}
			catch(Exception exception2) {}
			debuglogger.error(exception);
			// Returned, not thrown. Callers must check the result for "failure" and read the
			// message, which is the exception class name, a space, and its message.
			return new MapListAdapter("failure", exception.getClass( ).getName() + " " + exception.getMessage( ));
		}
	}
	
	
	/**
	 * This method returns a map list with one entry per frame of the images
	 * belonging to a series.
	 * @param dicomServer The server contacted in the query
	 * @param studyUid The study of interest
	 * @param seriesUid The series of interest
	 * @return
	 */
	public MapListAdapter listImages( 
			final String dicomServer,
			final String studyUid,
			final String seriesUid) throws IOException {
		// Same query as listInstances plus frame timing and geometry keys. It is converted with
		// buildFrameList, so a multiframe instance becomes one map per frame; buildFrameList does
		// its own sorting, so none happens here.
		if (SeriesServiceProcessor.getDebugLevel() > 2) {
			System.out.println("Button clicked for listing frames belonging to series");
		}
		Logger debuglogger = Logger.getLogger(getClass( ));
		debuglogger.info("Starting listImages: server=" + dicomServer
				+ ", study=" + studyUid
				+ ", series=" + seriesUid);
		Helper helper = new Helper( );
		Utility utility = helper.getUtility( );
		MapListAdapter working = null;
		// Declare a selection map
		BasicDicomObject request = new BasicDicomObject( );
		request.putString(Tag.StudyInstanceUID, VR.UI, studyUid);
		request.putString(Tag.SeriesInstanceUID, VR.UI, seriesUid);
		// Declare the attributes to be returned
		BasicDicomObject returns = new BasicDicomObject( );
		returns.putNull(Tag.PatientName, VR.PN);
		returns.putNull(Tag.PatientID, VR.LO);
		returns.putNull(Tag.PatientSex, VR.CS);
		returns.putNull(Tag.PatientBirthDate, VR.DA);
		returns.putNull(Tag.NumberOfPatientRelatedStudies, VR.IS);
		returns.putNull(0x00201202, VR.IS); // Number of Patient Related Series
		returns.putNull(Tag.NumberOfPatientRelatedInstances, VR.IS);
		returns.putNull(Tag.StudyDescription, VR.LO);
		returns.putNull(Tag.StudyDate, VR.DA);
		returns.putNull(Tag.StudyID, VR.SH);
		returns.putNull(Tag.StudyInstanceUID, VR.UI);
		returns.putNull(Tag.NumberOfStudyRelatedInstances, VR.IS);
		returns.putNull(Tag.NumberOfStudyRelatedSeries, VR.IS);
		returns.putNull(0x00201004, VR.IS); // Acquisitions in Study
		returns.putNull(Tag.ModalitiesInStudy, VR.CS);
		returns.putNull(Tag.SeriesNumber, VR.IS);
		returns.putNull(Tag.SeriesDescription, VR.LO);
		returns.putNull(Tag.NumberOfSeriesRelatedInstances, VR.IS);
		returns.putNull(0x00201001, VR.IS); // Acquisitions in Series
		returns.putNull(Tag.Modality, VR.CS);
		returns.putNull(Tag.ProtocolName, VR.LO);
		returns.putNull(Tag.NumberOfFrames, VR.IS);
		returns.putNull(Tag.SOPInstanceUID, VR.UI);
		returns.putNull(Tag.SOPClassUID, VR.UI);
		returns.putNull(Tag.InstanceNumber, VR.IS);
		returns.putNull(Tag.AcquisitionNumber, VR.IS);
		returns.putNull(Tag.AcquisitionDate, VR.DA);
		returns.putNull(Tag.AcquisitionTime, VR.TM);
		returns.putNull(Tag.ContentDate, VR.DA);
		returns.putNull(Tag.ContentTime, VR.TM);
		returns.putNull(Tag.SliceThickness, VR.DS);
		returns.putNull(Tag.SliceLocation, VR.DS);
		returns.putNull(Tag.Columns, VR.IS);
		returns.putNull(Tag.Rows, VR.IS);
		returns.putNull(0x00200030, VR.IS); // Image Position (retired)
		returns.putNull(0x00182005, VR.DS); // Slice Location Vector
		// These timing and spacing keys, together with the slice location vector above, feed the
		// per-frame ElapsedTime and SliceLocation values that handleMultiFrame computes.
		returns.putNull(Tag.FrameTimeVector, VR.DS);
		returns.putNull(Tag.FrameTime, VR.DS);
		returns.putNull(Tag.SpacingBetweenSlices, VR.DS);
		returns.putNull(Tag.SliceProgressionDirection, VR.CS);
		returns.putNull(Tag.ImagePositionPatient, VR.DS);
		returns.putNull(Tag.ImageOrientationPatient, VR.DS);
		returns.putNull(Tag.PatientPosition, VR.CS);

		Find finder = null;
		try {
			// Connect to the server and open an association
			utility.parseDicomSystemURI(dicomServer);
			utility.connect(this.uids);
			
			// Run the query
			finder = new Find(utility.getAssociation( ));
			DimseRSP response = finder.search("IMAGE", request, returns);
			if (response == null) {
				throw new IOException("Response from C-FIND was null");
			}
			RetrievalInstanceGet.logQuery(finder.getAssociation( ),
					finder.getRequest( ),
					finder.getCuid( ),
					finder.getTsuid( ));
			
			// Convert the result to a map list
			working = this.buildFrameList(response, "success", new String(), dicomServer);
			
			// Close the association
			utility.close( );
			return working;
		}
		catch(Exception exception) {
			try {
				utility.close( );
			}
			catch(Exception exception2) {}
			debuglogger.error(exception);
			return new MapListAdapter("failure", exception.getClass( ).getName() + " " + exception.getMessage( ));
		}
	}
	
	
	
	/**
	 * This method returns an ordered map list of all studies on the server.
	 * @param dicomServer The server contacted in the query
	 * @return
	 */
	public MapListAdapter listStudies( String dicomServer ) throws IOException {
		// Null selector and value skip the selection block, so the study query is sent with an
		// empty selection object and no matching keys.
		return this.listStudies(dicomServer, null, null);
	}
	
	/**
	 * This method returns an ordered map list of studies meeting the supplied
	 * query request.
	 * @param dicomServer The server contacted in the query
	 * @param selector The key for the selection attribute
	 * @param value The value for the selection attribute
	 * @return
	 */
	public MapListAdapter listStudies( String dicomServer, String selector, String value ) throws IOException {
		// Studies are filtered by at most one attribute, chosen by the selector name.
		if (SeriesServiceProcessor.getDebugLevel() > 2) {
			System.out.println("Button clicked for listing studies");
		}
		Logger debuglogger = Logger.getLogger(getClass( ));
		debuglogger.info("Starting listStudies: server=" + dicomServer
				+ ", selector=" + selector
				+ ", value=" + value);
		Helper helper = new Helper( );
		Utility utility = helper.getUtility( );
		MapListAdapter working = null; 
		// Declare the attributes to be returned
		BasicDicomObject returns = new BasicDicomObject( );
		
		// Study-level return keys only. buildMap still tries every attribute it knows and leaves
		// out each one the server does not send back.
		returns.putNull(Tag.PatientName, VR.PN);
		returns.putNull(Tag.PatientID, VR.LO);
		returns.putNull(Tag.StudyDescription, VR.LO);
		returns.putNull(Tag.StudyDate, VR.DA);
		returns.putNull(Tag.StudyID, VR.SH);
		returns.putNull(Tag.StudyInstanceUID, VR.UI);
		returns.putNull(Tag.NumberOfStudyRelatedInstances, VR.IS);
		returns.putNull(Tag.NumberOfStudyRelatedSeries, VR.IS);
		returns.putNull(Tag.ModalitiesInStudy, VR.CS);

		Find finder = null;
		// Declare a selection map
		BasicDicomObject selection = new BasicDicomObject( );
		// Both strings must be non-null and non-blank for any matching key to be set; otherwise
		// the query goes out unfiltered.
		if ((selector != null) && (value != null)
				 && (selector.trim( ).length() != 0) && (value.trim( ).length() != 0)) {
			try {
				// Selector names are compared case-insensitively after trimming, so " PatientID "
				// selects PatientID, and a value of "12345 " is sent as "12345". An unrecognised
				// selector sets no key, and the query then runs unfiltered.
				if (selector.trim( ).equalsIgnoreCase("patientname")) {
					selection.putString(Tag.PatientName, VR.PN, value.trim( ));
				}
				else if (selector.trim( ).equalsIgnoreCase("patientid")) {
					selection.putString(Tag.PatientID, VR.LO, value.trim( ));
				}
				else if (selector.trim( ).equalsIgnoreCase("modalitiesinstudy")) {
					selection.putString(Tag.ModalitiesInStudy, VR.CS, value.trim( ));
				}
				else if (selector.trim( ).equalsIgnoreCase("accessionnumber")) {
					selection.putString(Tag.AccessionNumber, VR.SH, value.trim( ));
				}
				else if (selector.trim( ).equalsIgnoreCase("studydate")) {
					if (SeriesServiceProcessor.getDebugLevel() > 2) {
						System.out.println("Testing StudyDate for value of " + value.trim( ));
					}
					// The trimmed text is sent as given; no date format check is made here.
					selection.putString(Tag.StudyDate, VR.DA, value.trim( ));
				}
			}
			catch(Exception exception) {
				try {
					// Runs before connect has been called, then returns the failure adapter with
					// the exception's class name and message.
					utility.close( );
				}
				catch(Exception exception2) {}
				debuglogger.error(exception);
				return new MapListAdapter("failure", exception.getClass( ).getName() + " " + exception.getMessage( ));
			}
		}
		try {
			// Connect to the server and open an association
			utility.parseDicomSystemURI(dicomServer);
			utility.connect(this.uids);
			
			// Run the query
			finder = new Find(utility.getAssociation( ));
			if (SeriesServiceProcessor.getDebugLevel() > 2) {
				System.out.println("Starting wait for response: " + (new Date( )).toString( ));
			}
			DimseRSP response = finder.search("STUDY", selection, returns);
			// Called right after search and before the null check. At debug levels above 2, the
			// Date prints on either side of it time the wait.
			utility.waitForDimseRSP( );
			if (SeriesServiceProcessor.getDebugLevel() > 2) {
				System.out.println("Response received: " + (new Date( )).toString( ));
			}
			if (response == null) {
				if (SeriesServiceProcessor.getDebugLevel() > 2) {
					System.out.println("Response from C-FIND was null");
				}
				// A null response here is closed and returned directly as a failure adapter,
				// instead of being thrown and caught as in the other list methods.
				utility.close( );
				return new MapListAdapter("failure", "Response from C-FIND was null");
			}
			RetrievalInstanceGet.logQuery(finder.getAssociation( ),
					finder.getRequest( ),
					finder.getCuid( ),
					finder.getTsuid( ));
			
			// Convert the result to a map list
			working = this.buildMapList(response, "success", new String(), dicomServer);
			// Sort the studies by patient name, then by study id, then by study description
			String[] argumentList = {"PatientName", "StudyID", "StudyDescription"};
			MapCompare sorter = new MapCompare(argumentList);
			Collections.sort(working.getList(), sorter);
			
			// Close the association
			utility.close( );
			return working;
		}
		catch(Exception exception) {
			try {
				utility.close( );
			}
			catch(Exception exception2) {}
			debuglogger.error(exception);
			return new MapListAdapter("failure", exception.getClass( ).getName( ) + " " + exception.getMessage( ));
		}
	}
	
	/**
	 * Attach the supplied tag to the object with the corresponding correct name value
	 * if it exists, no extraneous value is included
	 * @param object
	 * @param map
	 * @param tag
	 * @param name
	 */
	protected void processStringTag( DicomObject object, HashMap<String,String> map,
			int tag, String name ) {
		// Only attributes with a value are copied, and a null or blank string leaves the key out,
		// so consumers must treat a missing key as empty. The stored value is trimmed, e.g. "CT "
		// becomes "CT".
		if (object.containsValue(tag)) {
			String test = object.getString(tag);
			if (test == null) {
				return;
			}
			if (test.trim( ).length() == 0) {
				return;
			}
			map.put(name, test.trim( ));
		}
	}

	/**
	 * Attach the supplied tag to the object with the corresponding correct name value
	 * if it exists, no extraneous value is included
	 * @param object
	 * @param map
	 * @param tag
	 * @param name
	 */
	protected void processFloatTag( DicomObject object, HashMap<String,String> map,
			int tag, String name ) {
		if (object.containsValue(tag)) {
			// Converted with Float.toString, e.g. 2.5 becomes "2.5". No blank check is needed
			// because a float always produces text.
			float test = object.getFloat(tag);
			map.put(name, Float.toString(test));
		}
	}

	/**
	 * Attach the supplied tag to the object with the corresponding correct name value
	 * if it exists, no extraneous value is included
	 * @param object
	 * @param map
	 * @param tag
	 * @param name
	 */
	protected void processFloatArray( DicomObject object, HashMap<String,String> map,
			int tag, String name ) {
		if (object.containsValue(tag)) {
			// Joins all values with ", ", e.g. {1.0, 2.5} gives "1.0, 2.5". A null or empty array
			// adds no key.
			float[] list = object.getFloats(tag);
			if (list == null) {
				return;
			}
			if (list.length == 0) {
				return;
			}
			StringBuffer working = new StringBuffer( );
			for(int i = 0; i < list.length; i++) {
				if (i > 0) {
					working.append(", ");
				}
				working.append(Float.toString(list[i]));
			}
			String processed = (new String(working)).trim( );
			if (processed.length() == 0) {
				return;
			}
			map.put(name, processed);
		}
	}


	/**
	 * Attach the supplied tag to the object with the corresponding correct name value
	 * if it exists, no extraneous value is included
	 * @param object
	 * @param map
	 * @param tag
	 * @param name
	 */
	protected void processUidTag( DicomObject object, HashMap<String,String> map,
			int tag, String name ) {
		// Tests contains rather than containsValue, so an attribute that is present but empty
		// passes here and is then dropped by the blank check. The key holds the text that
		// Utility.toUIDName returns for the trimmed UID, not the UID itself.
		if (object.contains(tag)) {
			String test = object.getString(tag);
			if (test == null) {
				return;
			}
			if (test.trim( ).length() == 0) {
				return;
			}
			String text = Utility.toUIDName(test.trim( ));
			map.put(name, text.trim( ));
		}
	}


	/**
	 * Attach the supplied tag to the object with the corresponding correct name value
	 * if it exists, no extraneous value is included
	 * @param object
	 * @param map
	 * @param tag
	 * @param name
	 */
	protected void processStringArray( DicomObject object, HashMap<String,String> map,
			int tag, String name ) {
		// Flattens a multi-valued attribute into one string with ", " between values, e.g.
		// ModalitiesInStudy {"CT", "MR"} becomes "CT, MR". The joined string is trimmed, and a
		// blank result adds no key.
		if (object.contains(tag)) {
			String[] list = object.getStrings(tag);
			if (list == null) {
				return;
			}
			if (list.length == 0) {
				return;
			}
			StringBuffer working = new StringBuffer( );
			for(int i = 0; i < list.length; i++) {
				if (i > 0) {
					working.append(", ");
				}
				String test = list[i];
				if ((test == null) || (test.trim( ).length() == 0)) {
					continue;
				}
				working.append(test.trim( ));
			}
			String processed = (new String(working)).trim( );
			if (processed.length() == 0) {
				return;
			}
			map.put(name, processed);
		}
	}


	/**
	 * Attach the supplied tag to the object with the corresponding correct name value
	 * if it exists, no extraneous value is included
	 * @param object
	 * @param map
	 * @param tag
	 * @param names
	 */
	protected void processStringArray( DicomObject object, HashMap<String,String> map,
			int tag, String[] names ) {
		// Pairs value i with names[i] up to the shorter array. A blank value or a null name skips
		// that position, while a blank non-null name ends the loop. Example: values {"A","B","C"}
		// and names {"X",null,"Z"} give X=A and Z=C.
		if (object.contains(tag)) {
			String[] list = object.getStrings(tag);
			if (list == null) {
				return;
			}
			if (list.length == 0) {
				return;
			}
			for(int i = 0; (i < list.length) && (i < names.length); i++) {
				String test = list[i];
				if ((test == null) || (test.trim( ).length() == 0)) {
					continue;
				}
				if (names[i] == null) {
					continue;
				}
				if (names[i].trim( ).length() == 0) {
					return;
				}
				map.put(names[i].trim( ), test.trim( ));
			}
		}
	}

	/**
	 * This method takes a DIMSE response that is made up of one or more dicom objects
	 * packaging up each into a hash map, returning a composite map list.
	 * @param response The response to parse
	 * @param result The result to be embedded in the map
	 * @param message The message to be embedded in the MapListAdapter
	 * @return
	 */
	protected MapListAdapter buildMapList( DimseRSP response, String result, String message, String dicomServer )
			throws IOException {
		// A read that ends without error always gives result "success" and an empty message,
		// whatever result and message were passed in.
		if (SeriesServiceProcessor.getDebugLevel() > 2) {
			System.out.println("Starting buildMapList");
			if (response == null) {
				System.out.println("     Value of response object is null");
			}
		}
		if (response == null) {
			return new MapListAdapter("failure", "Response from RPC process was null");
		}
		ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>( );
		MapListAdapter mapList = new MapListAdapter( );
		int counter = 0;
		try {
			// Each next() yields one C-FIND response. Responses carrying a dataset become maps;
			// one without a dataset, such as the final status response, is skipped.
			while (response.next( )) {
				counter++;
				if (SeriesServiceProcessor.getDebugLevel() > 10) {
					System.out.println("Processing item " + Integer.toString(counter) + " in response list");
				}
				DicomObject object = response.getDataset( );
				if (object == null) {
					// Only the first response is checked for an ErrorComment in its command. If
					// one is there, the method returns it as the failure message along with the
					// still-empty list.
					if (counter == 1) {
						DicomObject command = response.getCommand( );
						if (command.containsValue(Tag.ErrorComment)) {
							return new MapListAdapter("failure",
									command.getString(Tag.ErrorComment),
									list);
						}
					}
					if (SeriesServiceProcessor.getDebugLevel() > 10) {
						System.out.println("     No dataset object");
					}
					continue;
				}
				HashMap<String,String> map = this.buildMap(object, dicomServer);
				list.add(map);
			}
		}
		catch(Exception exception) {
			if (SeriesServiceProcessor.getDebugLevel() > 2) {
				System.out.println("Failure in buildMapList "
						+ exception.getClass( ).getName( )
						+ " " + exception.getMessage( ));
				exception.printStackTrace( );
			}
			// Any exception from next() or getDataset ends the read. Maps already built are
			// dropped, and the message is prefixed "Failure in buildMapList: ".
			return new MapListAdapter("failure", "Failure in buildMapList: "
					+ exception.getClass( ).getName( )
					+ " " + exception.getMessage( ));
		}
		mapList.setList(list);
		mapList.setResult("success");
		mapList.setMessage(new String( ));
		return mapList;
	}
	
	
	/**
	 * This method takes a DIMSE response that is made up of one or more frame images
	 * listing them by sopinstanceuid and frame number, returning a composite map list. 
	 * @param response The response to parse
	 * @param result The result to be embedded in the map
	 * @param message The message to be embedded in the MapListAdapter
	 * @return
	 */
	protected MapListAdapter buildFrameList( DimseRSP response, String result, String message, String dicomServer )
			throws IOException {
		if (SeriesServiceProcessor.getDebugLevel() > 2) {
			System.out.println("Starting buildFrameList");
		}
		// Unlike buildMapList, this method does not test response for null; listImages checks it
		// before calling.
		ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>( );
		int counter = 0;
		boolean multiFrame = false;
		// A non-success result returns at once with that result and message and no list.
		if (!result.equalsIgnoreCase("success")) {
			return new MapListAdapter(result, message);
		}
		try {
			while (response.next( )) {
				counter++;
				if (SeriesServiceProcessor.getDebugLevel() > 10) {
					System.out.println("Processing item " + Integer.toString(counter) + " in response list");
				}
				DicomObject object = response.getDataset( );
				if (object == null) {
					if (SeriesServiceProcessor.getDebugLevel() > 10) {
						System.out.println("     No dataset object");
					}
					continue;
				}
				// Only instances with image dimensions are listed
				if (!object.containsValue(Tag.Rows)) {
					continue;
				}
				if (!object.containsValue(Tag.Columns)) {
					continue;
				}
				// An instance counts as multiframe when NumberOfFrames has a value above zero. A
				// value of 1 still goes through handleMultiFrame and gives one entry with
				// FrameNumber 1; a missing or zero value goes to handleSingleFrame.
				if (!object.containsValue(Tag.NumberOfFrames)) {
					multiFrame = false;
				}
				else if (object.getInt(Tag.NumberOfFrames) > 0) {
					multiFrame = true;
				}
				else {
					multiFrame = false;
				}
				if (multiFrame) {
					this.handleMultiFrame(object, list, dicomServer);
				}
				else {
					this.handleSingleFrame(object, list, dicomServer);
				}
			}
			// If multiframe, sort by instance first, then by acquisition, time and location
			if (multiFrame) {
				String[] argumentList = {"SOPInstanceUID", "InstanceNumber",
						"AcquisitionNumber", "ElapsedTime", "SliceLocation"};
				MapCompare comparator = new MapCompare(argumentList);
				Collections.sort(list, comparator);
			}
			else {
				String[] argumentList = {"AcquisitionNumber", "ElapsedTime", "SliceLocation"};
				MapCompare comparator = new MapCompare(argumentList);
				Collections.sort(list, comparator);
			}
		}
		catch(Exception exception) {
			// An exception discards every entry gathered so far and returns a failure with the
			// class name and message.
			return new MapListAdapter("failure",
					exception.getClass( ).getName() + " " + exception.getMessage( ));
		}
		// On success, the caller's result and message strings are passed through with the list.
		return new MapListAdapter(result, message, list);
	}


	/**
	 * Handle non-multiframe, create a map and add it to the list
	 * @param object
	 * @param list
	 */
	protected void handleSingleFrame( DicomObject object,
			ArrayList<HashMap<String,String>> list, String dicomServer ) {
		HashMap<String,String> item = new HashMap<String,String>( );
		// The server URI is stored under both DicomServerURI and DicomServer, as buildMap and
		// handleMultiFrame also do.
		item.put("DicomServerURI",dicomServer);
		item.put("DicomServer",dicomServer);
		
		this.processStringTag(object, item, Tag.PatientID, "PatientID" );
		this.processStringTag(object, item, Tag.PatientName, "PatientName" );
		this.processStringTag(object, item, Tag.PatientBirthDate, "PatientBirthDate" );
		this.processStringTag(object, item, Tag.PatientSex, "PatientSex" );
		this.processStringTag(object, item, Tag.NumberOfPatientRelatedInstances, "NumberOfPatientRelatedInstances" );
		this.processStringTag(object, item, 0x00201202, "NumberOfPatientRelatedSeries" );
		this.processStringTag(object, item, Tag.NumberOfPatientRelatedStudies, "NumberOfPatientRelatedStudies" );
		this.processStringTag(object, item, Tag.StudyInstanceUID, "StudyInstanceUID" );
		this.processStringTag(object, item, Tag.NumberOfStudyRelatedInstances, "NumberOfStudyRelatedInstances" );
		this.processStringTag(object, item, Tag.NumberOfStudyRelatedSeries, "NumberOfStudyRelatedSeries" );
		this.processStringTag(object, item, Tag.StudyID, "StudyID" );
		this.processStringTag(object, item, Tag.StudyDescription, "StudyDescription" );
		this.processStringTag(object, item, Tag.StudyDate, "StudyDate" );
		this.processStringTag(object, item, Tag.SeriesInstanceUID, "SeriesInstanceUID" );
		this.processStringTag(object, item, Tag.SeriesNumber, "SeriesNumber" );
		this.processStringTag(object, item, Tag.SeriesDescription, "SeriesDescription" );
		this.processStringTag(object, item, Tag.NumberOfSeriesRelatedInstances, "NumberOfSeriesRelatedInstances" );
		this.processStringTag(object, item, Tag.SOPInstanceUID, "SOPInstanceUID" );
		this.processStringTag(object, item, Tag.Modality, "Modality" );
		this.processStringArray(object, item, Tag.ModalitiesInStudy, "ModalitiesInStudy" );
		this.processStringTag(object, item, Tag.ProtocolName, "ProtocolName" );
		// NumberOfFrames is set to "0" whatever the dataset holds. No FrameNumber or ElapsedTime
		// key is added, so the ElapsedTime sort key is absent from these entries.
		item.put("NumberOfFrames", "0");
		this.processStringTag(object, item, Tag.SOPClassUID, "SOPClassUID" );
		// SOPClassUID is read twice: once as the raw UID, and once under SOPClassText as the name
		// from Utility.toUIDName.
		this.processUidTag(object, item, Tag.SOPClassUID, "SOPClassText" );
		this.processStringTag(object, item, Tag.SOPInstanceUID, "SOPInstanceUID" );
		this.processStringTag(object, item, Tag.InstanceNumber, "InstanceNumber" );
		this.processStringTag(object, item, Tag.AcquisitionNumber, "AcquisitionNumber" );
		this.processStringTag(object, item, Tag.Rows, "Rows" );
		this.processStringTag(object, item, Tag.Columns, "Columns" );
		this.processStringTag(object, item, Tag.SliceLocation, "SliceLocation" );
		this.processStringTag(object, item, Tag.SpacingBetweenSlices, "SpacingBetweenSlices" );
		this.processStringTag(object, item, Tag.SliceProgressionDirection, "SliceProgressionDirection" );
		this.processStringTag(object, item, Tag.SliceThickness, "SliceThickness" );
		this.processStringArray(object, item, Tag.ImageOrientationPatient, "ImageOrientationPatient" );
		this.processStringArray(object, item, Tag.ImagePositionPatient, "ImagePositionPatient" );
		this.processStringArray(object, item, Tag.PatientPosition, "PatientPosition" );
		list.add(item);
		return;
	}

	/**
	 * Handles the multiframe instance, adding an entry to the list for each frame
	 * @param object
	 * @param list
	 */
	protected void handleMultiFrame(DicomObject object,
			ArrayList<HashMap<String,String>> list, String dicomServer ) {
		// frameCount is at least 1 here because buildFrameList calls this method only when
		// NumberOfFrames is above zero. That keeps the localList.get(0) calls below within range.
		int frameCount = object.getInt(Tag.NumberOfFrames);
		if (SeriesServiceProcessor.getDebugLevel() > 2) {
			System.out.println("Starting handleMultiFrame");
			System.out.println("There are " + Integer.toString(frameCount) + " frames");
		}
		ArrayList<HashMap<String,String>> localList =
			new ArrayList<HashMap<String,String>>( );
		
		int instanceNumber = object.getInt(Tag.InstanceNumber);
		int acquisitionNumber = object.getInt(Tag.AcquisitionNumber);
		// Rows and Columns are read as ints and stored as their decimal text in every frame entry.
		int rows = object.getInt(Tag.Rows);
		int columns = object.getInt(Tag.Columns);
		// Starts as the empty string rather than null; it is stored only when non-blank.
		String studyDate = new String( );
		if (object.containsValue(Tag.StudyDate)) {
			studyDate = object.getString(Tag.StudyDate);
		}
		// Shared attributes are read once per instance. A null here means the attribute is absent,
		// and the key is then left out of every frame's map.
		String patientID = null;
		if (object.containsValue(Tag.PatientID)) {
			patientID = object.getString(Tag.PatientID);
		}
		String patientName = null;
		if (object.containsValue(Tag.PatientName)) {
			patientName = object.getString(Tag.PatientName);
		}
		String patientBirthDate = null;
		if (object.containsValue(Tag.PatientBirthDate)) {
			patientBirthDate = object.getString(Tag.PatientBirthDate);
		}
		String patientSex = null;
		if (object.containsValue(Tag.PatientSex)) {
			patientSex = object.getString(Tag.PatientSex);
		}
		String numberOfPatientRelatedInstances = null;
		if (object.containsValue(Tag.NumberOfPatientRelatedInstances)) {
			numberOfPatientRelatedInstances = object.getString(Tag.NumberOfPatientRelatedInstances);
		}
		String numberOfPatientRelatedSeries = null;
		if (object.containsValue(0x00201202)) {
			numberOfPatientRelatedSeries = object.getString(0x00201202);
		}
		String numberOfPatientRelatedStudies = null;
		if (object.containsValue(Tag.NumberOfPatientRelatedStudies)) {
			numberOfPatientRelatedStudies = object.getString(Tag.NumberOfPatientRelatedStudies);
		}
		String studyInstanceUID = null;
		if (object.containsValue(Tag.StudyInstanceUID)) {
			studyInstanceUID = object.getString(Tag.StudyInstanceUID);
		}
		String studyID = null;
		if (object.containsValue(Tag.StudyID)) {
			studyID = object.getString(Tag.StudyID);
		}
		String studyDescription = null;
		if (object.containsValue(Tag.StudyDescription)) {
			studyDescription = object.getString(Tag.StudyDescription);
		}
		String seriesInstanceUID = null;
		if (object.containsValue(Tag.SeriesInstanceUID)) {
			seriesInstanceUID = object.getString(Tag.SeriesInstanceUID);
		}
		String seriesNumber = null;
		if (object.containsValue(Tag.SeriesNumber)) {
			seriesNumber = object.getString(Tag.SeriesNumber);
		}
		String seriesDescription = null;
		if (object.containsValue(Tag.SeriesDescription)) {
			seriesDescription = object.getString(Tag.SeriesDescription);
		}
		String numberOfSeriesRelatedInstances = null;
		if (object.containsValue(Tag.NumberOfSeriesRelatedInstances)) {
			numberOfSeriesRelatedInstances = object.getString(Tag.NumberOfSeriesRelatedInstances);
		}
		
		String sOPClassUID = null;
		if (object.containsValue(Tag.SOPClassUID)) {
			sOPClassUID = object.getString(Tag.SOPClassUID);
		}
		String sOPInstanceUID = null;
		if (object.containsValue(Tag.SOPInstanceUID)) {
			sOPInstanceUID = object.getString(Tag.SOPInstanceUID);
		}
		String sOPClassText = null;
		// SOPClassText is derived only when a class UID was found.
		if (sOPClassUID != null) {
			sOPClassText = Utility.toUIDName(sOPClassUID);
		}
		String frameTime = null;
		// Kept as text in every entry, and also used below to compute ElapsedTime when no
		// FrameTimeVector exists.
		if (object.containsValue(Tag.FrameTime)) {
			frameTime = Float.toString(object.getFloat(Tag.FrameTime));
		}
		String protocolName = null;
		if (object.containsValue(Tag.ProtocolName)) {
			protocolName = object.getString(Tag.ProtocolName);
		}
		
		if (SeriesServiceProcessor.getDebugLevel() > 2) {
			System.out.println("Storing common values");
		}
		// Builds one map per frame, with FrameNumber counting from 1, so a 3-frame instance gives
		// entries 1, 2 and 3 in order.
		for(int i = 0; i < frameCount; i++) {
			if (SeriesServiceProcessor.getDebugLevel() > 10) {
				System.out.println("Starting frame " + Integer.toString(i));
			}
			HashMap<String,String> item = new HashMap<String,String>( );
			item.put("FrameNumber", Integer.toString(i+1));
			item.put("DicomServer",dicomServer);
			item.put("DicomServerURI",dicomServer);

			// These three are put unconditionally, so a missing UID is stored as a null value. The
			// null checks further down repeat the put only when a value exists.
			item.put("StudyInstanceUID", studyInstanceUID);
			item.put("SeriesInstanceUID", seriesInstanceUID);
			item.put("SOPInstanceUID", sOPInstanceUID);
			
			item.put("InstanceNumber", Integer.toString(instanceNumber));
			item.put("AcquisitionNumber", Integer.toString(acquisitionNumber));
			item.put("Rows", Integer.toString(rows));
			item.put("Columns", Integer.toString(columns));
			
			if (patientID != null) {
				item.put("PatientID", patientID);
			}
			if (patientName != null) {
				item.put("PatientName", patientName);
			}
			if (patientBirthDate != null) {
				item.put("PatientBirthDate", patientBirthDate);
			}
			if (patientSex != null) {
				item.put("PatientSex", patientSex);
			}
			if (numberOfPatientRelatedInstances != null) {
				item.put("NumberOfPatientRelatedInstances", numberOfPatientRelatedInstances);
			}
			if (numberOfPatientRelatedSeries != null) {
				item.put("NumberOfPatientRelatedSeries", numberOfPatientRelatedSeries);
			}
			if (numberOfPatientRelatedStudies != null) {
				item.put("NumberOfPatientRelatedStudies", numberOfPatientRelatedStudies);
			}
			if (studyID != null) {
				item.put("StudyID", studyID);
			}
			if (studyDescription != null) {
				item.put("StudyDescription", studyDescription);
			}
			if (studyInstanceUID != null) {
				item.put("StudyInstanceUID", studyInstanceUID);
			}
			if (seriesInstanceUID != null) {
				item.put("SeriesInstanceUID", seriesInstanceUID);
			}
			if (seriesNumber != null) {
				item.put("SeriesNumber", seriesNumber);
			}
			if (seriesDescription != null) {
				item.put("SeriesDescription", seriesDescription);
			}
			if (numberOfSeriesRelatedInstances != null) {
				item.put("NumberOfSeriesRelatedInstances", numberOfSeriesRelatedInstances);
			}
			if (sOPClassUID != null) {
				item.put("SOPClassUID", sOPClassUID);
			}
			if (sOPInstanceUID != null) {
				item.put("SOPInstanceUID", sOPInstanceUID);
			}
			if (sOPClassText != null) {
				item.put("SOPClassText", sOPClassText);
			}
			if (frameTime != null) {
				item.put("FrameTime", frameTime);
			}
			if (protocolName != null) {
				item.put("ProtocolName", protocolName);
			}
			if (studyDate.trim( ).length() > 0) {
				item.put("StudyDate", studyDate);
			}
			if (SeriesServiceProcessor.getDebugLevel() > 10) {
				System.out.println("About to store in array");
			}
			// Adding at index i to a list that already holds i entries appends. This keeps each
			// list index equal to frame number minus one, which the slice and time loops rely on.
			localList.add(i, item);
		}
		if (SeriesServiceProcessor.getDebugLevel() > 2) {
			System.out.println("Processing slice locations");
		}
		// Slice Location Vector
		if (object.containsValue(0x00182005)) {
			float[] vector = object.getFloats(0x00182005);
			// A null array is treated as length 0, so no frame gets a location from it.
			int vectorLength = (vector == null) ? 0 : vector.length;
			for(int i = 0; (i < frameCount) && (i < vectorLength); i++) {
				localList.get(i).put("SliceLocation",
						Float.toString(vector[i]));
			}
		}
		else if (object.containsValue(Tag.SliceLocation)) {
			float controlLocation = -1000000.0f;
			float increment = -1000000.0f;
			controlLocation = object.getFloat(Tag.SliceLocation);
			HashMap<String,String> localItem = localList.get(0);
			localItem.put("SliceLocation",
					Float.toString(controlLocation));
			localList.set(0, localItem);
			if (frameCount > 1) {
				if (object.containsValue(Tag.SpacingBetweenSlices)) {
					increment = object.getFloat(Tag.SpacingBetweenSlices);
					for(int i = 1; i < frameCount; i++) {
						localItem = localList.get(i);
						localItem.put("SliceLocation",
								Float.toString(controlLocation + i * increment));
						localList.set(i, localItem);
					}
				}
				else if (SeriesServiceProcessor.getDebugLevel() > 2) {
					System.out.println("Instance has SliceLocation but not SpacingBetweenSlices");
				}
			}
		}
		else if (SeriesServiceProcessor.getDebugLevel() > 2) {
			if (SeriesServiceProcessor.getDebugLevel() > 2) {
				System.out.println("Instance has neither SliceLocation or SpacingBetweenSlices");
			}
		}
		if (SeriesServiceProcessor.getDebugLevel() > 2) {
			System.out.println("Processing times");
		}
		if (object.containsValue(Tag.FrameTimeVector)) {
			// The standard vector holds an increment for each frame, the first being 0; a vector
			// of (n-1) values leaves that first one out.
			if (SeriesServiceProcessor.getDebugLevel() > 2) {
				System.out.println("Multiframe instance has FrameTimeVector");
			}
			float time = 0.0f;
			float[] times = object.getFloats(Tag.FrameTimeVector);
			HashMap<String,String> item = localList.get(0);
			item.put("ElapsedTime", "0.000");
			localList.set(0, item);
			int timesLength = (times == null) ? 0 : times.length;
			// A vector with at least frameCount values has its leading entry skipped as frame 1's
			// zero; a shorter vector is read from its start. With 3 frames, {0, 40, 40} and {40,
			// 40} both give "0.000", "40.0", "80.0".
			int first = (timesLength >= frameCount) ? 1 : 0;
			// Stops at the last frame or the end of the vector, whichever comes first, so frames
			// with no increment left get no ElapsedTime.
			for(int i = 0; (i < frameCount - 1) && (i + first < timesLength); i++) {
				HashMap<String,String> localItem = localList.get(i + 1);
				time = time + times[i + first];
				localItem.put("ElapsedTime", Float.toString(time));
				localList.set(i + 1, localItem);
			}
		}
		else if (object.containsValue(Tag.FrameTime)) {
			HashMap<String,String> localItem = localList.get(0);
			localItem.put("ElapsedTime", "0.000");
			localList.set(0, localItem);
			float time = object.getFloat(Tag.FrameTime);
			if (SeriesServiceProcessor.getDebugLevel() > 2) {
				System.out.println("Multiframe instance has FrameTime");
				System.out.println("Time increment is " + Float.toString(time) + " milliseconds");
			}
			for(int i = 0; i < frameCount - 1; i++) {
				localItem = localList.get(i + 1);
				localItem.put("ElapsedTime", Float.toString((i+1)*time));
				localList.set(i + 1, localItem);
			}
		}
		else if (SeriesServiceProcessor.getDebugLevel() > 2) {
			System.out.println("Instance has neither FrameTimeVector or FrameTime");
		}
		if (SeriesServiceProcessor.getDebugLevel() > 2) {
			System.out.println("Moving frame records for instance to main list");
		}
		// Appends this instance's frames to the shared list in frame order; buildFrameList sorts
		// the combined list afterwards.
		for(int i = 0; i < frameCount; i++) {
			list.add(localList.get(i));
		}
		return;
	}

	/**
	 * Build a map from the dataset
	 * @param object
	 * @return
	 */
	protected HashMap<String,String> buildMap( DicomObject object, String dicomServer ) {
		// Used by buildMapList for the study, series and instance listings. Each attribute is
		// copied only when it has a non-blank value, so the set of keys varies from one dataset to
		// the next.
		HashMap<String,String> map =
			new HashMap<String,String>( );
		map.put("DicomServerURI",dicomServer);
		map.put("DicomServer",dicomServer);

		this.processStringTag(object, map, Tag.PatientID, "PatientID" );
		this.processStringTag(object, map, Tag.PatientName, "PatientName" );
		this.processStringTag(object, map, Tag.PatientBirthDate, "PatientBirthDate" );
		this.processStringTag(object, map, Tag.PatientSex, "PatientSex" );
		this.processStringTag(object, map, Tag.NumberOfPatientRelatedInstances, "NumberOfPatientRelatedInstances" );
		this.processStringTag(object, map, 0x00201202, "NumberOfPatientRelatedSeries" );
		this.processStringTag(object, map, Tag.NumberOfPatientRelatedStudies, "NumberOfPatientRelatedStudies" );
		this.processStringTag(object, map, Tag.StudyInstanceUID, "StudyInstanceUID" );
		this.processStringTag(object, map, Tag.NumberOfStudyRelatedInstances, "NumberOfStudyRelatedInstances" );
		this.processStringTag(object, map, Tag.NumberOfStudyRelatedSeries, "NumberOfStudyRelatedSeries" );
		this.processStringTag(object, map, Tag.StudyID, "StudyID" );
		this.processStringTag(object, map, Tag.StudyDescription, "StudyDescription" );
		this.processStringTag(object, map, Tag.StudyDate, "StudyDate" );
		this.processStringTag(object, map, Tag.SeriesInstanceUID, "SeriesInstanceUID" );
		this.processStringTag(object, map, Tag.SeriesNumber, "SeriesNumber" );
		this.processStringTag(object, map, Tag.SeriesDescription, "SeriesDescription" );
		this.processStringTag(object, map, Tag.NumberOfSeriesRelatedInstances, "NumberOfSeriesRelatedInstances" );
		this.processStringTag(object, map, Tag.SOPInstanceUID, "SOPInstanceUID" );
		this.processStringTag(object, map, Tag.Modality, "Modality" );
		this.processStringArray(object, map, Tag.ModalitiesInStudy, "ModalitiesInStudy" );
		this.processStringTag(object, map, Tag.ProtocolName, "ProtocolName" );
		this.processStringTag(object, map, Tag.InstanceNumber, "InstanceNumber" );
		// Copied as the server sent it, unlike handleSingleFrame, which always writes "0".
		this.processStringTag(object, map, Tag.NumberOfFrames, "NumberOfFrames" );
		this.processStringTag(object, map, Tag.SOPClassUID, "SOPClassUID" );
		this.processUidTag(object, map, Tag.SOPClassUID, "SOPClassText" );
		this.processStringTag(object, map, Tag.SOPInstanceUID, "SOPInstanceUID" );
		this.processStringTag(object, map, Tag.SliceThickness, "SliceThickness" );
		// SliceLocation and the position and orientation attributes go through processStringArray,
		// so multiple values appear as one comma-separated string.
		this.processStringArray(object, map, Tag.SliceLocation, "SliceLocation" );
		this.processStringTag(object, map, Tag.AcquisitionNumber, "AcquisitionNumber" );
		this.processStringTag(object, map, Tag.AcquisitionTime, "AcquisitionTime" );
		this.processStringTag(object, map, Tag.Columns, "Columns" );
		this.processStringTag(object, map, Tag.Rows, "Rows" );
		// Stored under the key ImagePosition, separate from the ImagePositionPatient entry below.
		this.processStringArray(object, map, 0x00200030, "ImagePosition" );
		this.processStringTag(object, map, Tag.SpacingBetweenSlices, "SpacingBetweenSlices" );
		this.processStringArray(object, map, Tag.ImageOrientationPatient, "ImageOrientationPatient" );
		this.processStringArray(object, map, Tag.ImagePositionPatient, "ImagePositionPatient" );
		this.processStringArray(object, map, Tag.PatientPosition, "PatientPosition" );
		
		return map;
	}
}
