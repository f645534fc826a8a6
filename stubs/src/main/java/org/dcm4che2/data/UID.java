/*
 * Stand-in for the dcm4che2 class org.dcm4che2.data.UID: the UIDs that this project uses,
 * under their standard keywords.
 */
package org.dcm4che2.data;

/**
 * DICOM unique identifiers.
 */
public class UID {
    /**
     * Only these UIDs exist here; dcm4che2's UID class covers the whole standard registry.
     */
    public static final String VerificationSOPClass = "1.2.840.10008.1.1";
    public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
    public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
    public static final String DICOMApplicationContextName = "1.2.840.10008.3.1.1.1";
    public static final String ComputedRadiographyImageStorage = "1.2.840.10008.5.1.4.1.1.1";
    public static final String CTImageStorage = "1.2.840.10008.5.1.4.1.1.2";
    public static final String MRImageStorage = "1.2.840.10008.5.1.4.1.1.4";
    public static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";
    public static final String StudyRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.2.1";
    public static final String StudyRootQueryRetrieveInformationModelMOVE = "1.2.840.10008.5.1.4.1.2.2.2";
    public static final String StudyRootQueryRetrieveInformationModelGET = "1.2.840.10008.5.1.4.1.2.2.3";
}
