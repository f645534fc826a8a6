package org.jalvolin.Dicom;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DimseRSPHandler;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.TransferCapability;

/**
 * Study Root C-GET: the instances come back on the same association as C-STORE requests, for
 * the storage SOP classes given.
 */
public class Get {

    protected String[] storageSopClasses;
    protected Association association = null;
    protected NetworkApplicationEntity localAE = null;
    protected NetworkApplicationEntity remoteAE = null;
    protected String cuid = UID.StudyRootQueryRetrieveInformationModelGET;
    protected String tsuid = null;

    public Get(String[] storageSopClassUIDs) {
        storageSopClasses = storageSopClassUIDs;
    }

    /**
     * C-GET as SCU, and the storage SOP classes in the SCP role.
     */
    public TransferCapability[] getCapabilities() {
        TransferCapability[] working = new TransferCapability[storageSopClasses.length + 1];
        working[0] = new TransferCapability(cuid, Utility.TRANSFER_SYNTAXES, TransferCapability.SCU);
        for (int i = 0; i < storageSopClasses.length; i++) {
            working[i + 1] = new TransferCapability(storageSopClasses[i], Utility.TRANSFER_SYNTAXES, TransferCapability.SCP);
        }
        return working;
    }

    public void setAssociation(Association value) {
        association = value;
    }

    public void setLocalAE(NetworkApplicationEntity value) {
        localAE = value;
    }

    public void setRemoteAE(NetworkApplicationEntity value) {
        remoteAE = value;
    }

    /**
     * Sends the C-GET and returns; each response goes to the handler.
     */
    public void cget(int priority, DicomObject keys, DimseRSPHandler handler) throws IOException {
        tsuid = association.getTransferSyntaxFor(cuid);
        association.cget(cuid, priority, keys, handler);
    }

    public Association getAssociation() {
        return association;
    }

    public String getCuid() {
        return cuid;
    }

    public String getTsuid() {
        return tsuid;
    }
}
