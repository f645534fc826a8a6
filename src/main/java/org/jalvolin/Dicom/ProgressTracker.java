package org.jalvolin.Dicom;

/**
 * Told of each event, success, failure and warning of a transfer.
 */
public interface ProgressTracker {
    public void event();
    public void event(String value);
    public void success();
    public void success(String value);
    public void failure();
    public void failure(String value);
    public void warn();
    public void warn(String value);
}
