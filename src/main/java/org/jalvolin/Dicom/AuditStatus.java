/*
 * Builds four CR LF-ended lines for the debug log: process name and ID, host name, Java version
 * and vendor, and OS name and version.
 */
package org.jalvolin.Dicom;

import org.dcm4che2.audit.message.AuditMessage;

/**
 * Facts about the running process, for the debug log.
 */
public class AuditStatus {

    public static String systemInfo() {
        return "Process: " + AuditMessage.getProcessName() + " " + AuditMessage.getProcessID() + "\r\n"
            + "Host: " + AuditMessage.getLocalHostName() + "\r\n"
            + "Java: " + System.getProperty("java.version") + " " + System.getProperty("java.vendor") + "\r\n"
            + "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + "\r\n";
    }
}
