package edu.stanford.aim.proxy.search;

import edu.stanford.aim.proxy.DicomImageData;

import java.util.List;

/**
 * This class is an abstract class for concrete query classes to use
 */
public abstract class DicomSearchFactory
{

   /**
    * Reference to the source server to query. It is the address of the system
    * to query.
    */
   protected String defaultSourceServer = new String();
   /* Implementation of this class should, either in the constructor or in 
    * code following instantiation, set the value of defaultSourceServer.
    * 
    */


   /*
    * Search for studies
    */
   public abstract DicomSearchResult searchForStudies(String firstName, String lastName);


   /*
    * Search for series
    */
   public abstract DicomSearchResult searchForSeries(String subjectID, String studyID);


   /*
    * Gets the images of a series. Returns null unless overridden.
    */
   public List<DicomImageData> getImagesForSeries(String seriesID)
   {
      return null;
   }
}
