/*
 * DataObject with fields that locate an image: DICOM server, patient, study, series and instance
 * UIDs, frame number and WADO URI, with no accessors.
 */
package org.jalvolin.aim.displayframe.shared;

public class ImageData extends DataObjectAdapter {

	
	protected String dicomServer = new String ();
	protected String patientId = new String ();
	
	protected String studyUid = new String ();
	protected String seriesUid = new String ();
	protected String instanceUid = new String ();
	
	protected int frameNumber = 0;
	protected String wadoUri = new String ();
	
}
