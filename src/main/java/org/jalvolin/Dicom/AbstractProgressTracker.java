package org.jalvolin.Dicom;

/**
 * A progress tracker that does nothing; subclasses override what they follow.
 */
public abstract class AbstractProgressTracker implements ProgressTracker {
    public void event() {}
    public void event(String value) {}
    public void success() {}
    public void success(String value) {}
    public void failure() {}
    public void failure(String value) {}
    public void warn() {}
    public void warn(String value) {}
}
