/*
 * Stand-in for the dcm4che2 class org.dcm4che2.net.DicomServiceException: a DIMSE service
 * failure, with the status to answer.
 */
package org.dcm4che2.net;

import java.io.IOException;

public class DicomServiceException extends IOException {
    private static final long serialVersionUID = 1L;
    private final int status;

    public DicomServiceException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
