/*
 * Builds a Study Root C-FIND request from return keys, matching keys and a query level, and sends
 * it on an association opened elsewhere. It keeps the last request and its negotiated transfer
 * syntax for the getters.
 */
package org.jalvolin.Dicom;

import java.io.IOException;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DimseRSP;

/**
 * Study Root C-FIND over an open association.
 */
public class Find {

    /**
     * This level is static, so it applies to every Find in the process; above 2 each request is
     * printed.
     */
    protected static int debugLevel = 0;

    public static void setDebugLevel(int value) {
        debugLevel = value;
    }

    protected Association association;
    protected DicomObject request = null;
    protected String cuid = UID.StudyRootQueryRetrieveInformationModelFIND;
    protected String tsuid = null;

    public Find(Association value) {
        association = value;
    }

    /**
     * Sends a C-FIND whose identifier is the return keys, the keys and the level, and returns
     * its responses as they come.
     */
    public DimseRSP search(String level, DicomObject keys, DicomObject returnKeys) throws IOException {
        request = new BasicDicomObject();
        // Keys are added after the return keys, so where both hold a tag, the keys' element is the
        // one added last.
        for (DicomObject part : new DicomObject[] { returnKeys, keys }) {
            if (part != null) {
                for (DicomElement element : part) {
                    request.add(element);
                }
            }
        }
        // The level is set last, so it overrides any QueryRetrieveLevel in either input.
        request.putString(Tag.QueryRetrieveLevel, VR.CS, level);
        // This stays null from construction until the first search.
        tsuid = association.getTransferSyntaxFor(cuid);
        if (debugLevel > 2) {
            System.out.println("C-FIND at level " + level + "\r\n" + Utility.dump(request));
        }
        // Priority 0 is DICOM medium priority. The responses are read from the returned DimseRSP
        // as they arrive.
        return association.cfind(cuid, 0, request);
    }

    public DicomObject getRequest() {
        return request;
    }

    public String getCuid() {
        return cuid;
    }

    public String getTsuid() {
        return tsuid;
    }

    public Association getAssociation() {
        return association;
    }
}
