/*
 * Stand-in for the dcm4che2 interface org.dcm4che2.net.DimseRSP: the responses to one DIMSE
 * request, read one after another.
 */
package org.dcm4che2.net;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;

public interface DimseRSP {

    /** Waits for the next response; false after the final one has been read. */
    boolean next() throws IOException, InterruptedException;

    DicomObject getCommand();

    DicomObject getDataset();

    void cancel(Association a) throws IOException;
}
