package edu.stanford.aim.proxy;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * A DICOM storage facility is used to hold DICOM data for a single study.
 * 
 * The challenge is how to make it efficient to write, read and query images.
 */
public abstract class DicomStorage {
	
	public abstract void store(DicomObject object);
	
	public abstract DicomObject fetch(String studyUID, String seriesUID, String instanceUID);
	
	/**
	 * Reads the study, series and SOP instance UIDs from the request. Missing tags reach the
	 * three-argument fetch as null.
	 */
	public DicomObject fetch(DicomObject request) {
		String studyUID = request.getString(Tag.StudyInstanceUID);
		String seriesUID = request.getString(Tag.SeriesInstanceUID);
		String instanceUID = request.getString(Tag.SOPInstanceUID);
		return fetch(studyUID, seriesUID, instanceUID);
	}

}
