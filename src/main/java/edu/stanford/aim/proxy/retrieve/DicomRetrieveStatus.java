package edu.stanford.aim.proxy.retrieve;

import java.util.Date;
import java.util.List;

/**
 * This interface defines a contract between the APIs and the retrieval server. 
 */
public interface DicomRetrieveStatus {

    /**
     * Has this operation completed?
     *
     * @return
     */
    public boolean isFinished();

    /**
     * In AbstractRetrievalInstance this is true when at least one operation failed. Warnings do
     * not count.
     */
    public boolean hadError();
    
    public String getError();
    
    /**
     * 
     * @return int
     */
    public int percentComplete();

    /**
     * 
     * @return long
     */
    public long getCompletionTimeInMilliSec();

    /**
     * AbstractRetrievalInstance always returns -1, meaning not tracked.
     */
    public long getTotalBytesTransferred();

    /**
     * Return the starting time.
     * 
     * @return
     */
    public Date getStartTime();

    /**
     * Return the finished time.
     * 
     * @return
     */
    public Date getFinishedTime();

    /**
     * Return the ID of this coordinator.
     * 
     * @return
     */
    public String getId();
    
    /**
     * Returns the study UID if set in the original request.
     * @return
     */
    public String getStudyUID();
    
    public String getSeriesUID();
    
    /**
     * AbstractRetrievalInstance returns its live list, not a copy.
     */
    public List<String> currentDownloadImageList();
    
}
