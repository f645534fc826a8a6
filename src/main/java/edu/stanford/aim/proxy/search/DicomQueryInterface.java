package edu.stanford.aim.proxy.search;

/**
 *  Defines the interface that all query classes must implement
 *
 */
public interface DicomQueryInterface
{

   /**
    *  Search for a study given a PatientID and a date.
    *
    *  @param  patientID  Patient ID to match.  May be a wildcard.
    *  @param  studyDate  Date or date range to search.
    *
    */
   DicomSearchResult searchForStudies(String patientID, String studyDate);


   /**
    *  Search for series records for a given StudyInstanceUID.
    *
    *  @param  studyUID  Study Instance UID.
    *
    */
   DicomSearchResult searchForSeries(String studyUID);
}
