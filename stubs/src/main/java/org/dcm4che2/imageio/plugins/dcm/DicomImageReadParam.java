/*
 * Stand-in for the dcm4che2 class org.dcm4che2.imageio.plugins.dcm.DicomImageReadParam: the
 * read parameters of the DICOM image reader (the defaults are used).
 */
package org.dcm4che2.imageio.plugins.dcm;

import javax.imageio.ImageReadParam;

public class DicomImageReadParam extends ImageReadParam {
}
