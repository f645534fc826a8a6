package edu.stanford.aim.proxy.search;

/**
 * Contains the results of a search.
 *
 */
public class DicomSearchResult
{

   public DicomSearchResult()
   {
   }
}
