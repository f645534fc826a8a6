package org.jalvolin.Dicom;

/**
 * Process-wide settings of the DICOM layer.
 */
public class Configuration {

    protected static String localTitle = null;

    /**
     * The local AE title used where no other was set, or null.
     */
    public static String getLocalTitle() {
        return localTitle;
    }

    public static void setLocalTitle(String value) {
        localTitle = value;
    }
}
