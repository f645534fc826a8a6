package org.jalvolin.Dicom;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DimseRSPHandler;
import org.dcm4che2.net.TransferCapability;

/**
 * Study Root C-MOVE: the remote system sends the instances to a destination AE.
 */
public class Move {

    protected static final String CUID = UID.StudyRootQueryRetrieveInformationModelMOVE;

    protected Association association;
    protected String tsuid = null;

    public Move(Association value) {
        association = value;
    }

    /**
     * C-MOVE as SCU.
     */
    public static TransferCapability[] getCapabilities() {
        return new TransferCapability[] { new TransferCapability(CUID, Utility.TRANSFER_SYNTAXES, TransferCapability.SCU) };
    }

    /**
     * Sends the C-MOVE and returns; each response goes to the handler.
     */
    public void cmove(int priority, DicomObject keys, String destinationAET, DimseRSPHandler handler) throws IOException {
        tsuid = association.getTransferSyntaxFor(CUID);
        association.cmove(CUID, priority, keys, destinationAET, handler);
    }

    public Association getAssociation() {
        return association;
    }

    public String getCuid() {
        return CUID;
    }

    public String getTsuid() {
        return tsuid;
    }
}
