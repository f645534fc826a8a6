/*
 * Stand-in for the storage service hook of the dcm4che2 network layer: takes the C-STORE
 * requests that reach an application entity.
 */
package org.dcm4che2.net;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;

public interface CStoreSCP {

    /** The storage SOP classes accepted. */
    String[] getSopClasses();

    /**
     * Stores one instance: its command, its data set as received in the transfer syntax given.
     * The status to answer goes into rsp, or comes with a DicomServiceException.
     */
    void cstore(Association as, DicomObject rq, byte[] dataset, String tsuid, DicomObject rsp)
        throws IOException;
}
