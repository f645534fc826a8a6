/*
 * Stand-in for the dcm4che2 class org.dcm4che2.net.DimseRSPHandler: receives each response to
 * a DIMSE request on the association's reader thread.
 */
package org.dcm4che2.net;

import org.dcm4che2.data.DicomObject;

public class DimseRSPHandler {

    /**
     * Called once per response, pending ones and the final one.
     */
    public void onDimseRSP(Association as, DicomObject cmd, DicomObject data) {
    }

    /**
     * Called when the association ends before the final response.
     */
    protected void onClosed(Association as) {
    }
}
