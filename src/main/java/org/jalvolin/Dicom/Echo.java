package org.jalvolin.Dicom;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;

/**
 * C-ECHO over an open association.
 */
public class Echo {

    protected Association association;

    public Echo(Association value) {
        association = value;
    }

    /**
     * Sends a C-ECHO and returns the response command.
     */
    public DicomObject cecho() throws IOException, InterruptedException {
        return association.cecho();
    }
}
