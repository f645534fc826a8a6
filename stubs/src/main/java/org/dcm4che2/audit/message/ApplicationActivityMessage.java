/*
 * Stand-in for the dcm4che2 class org.dcm4che2.audit.message.ApplicationActivityMessage: the
 * audit message of an application that starts or stops.
 */
package org.dcm4che2.audit.message;

public class ApplicationActivityMessage extends AuditMessage {

    private static final AuditEvent.Code APPLICATION_ACTIVITY = new AuditEvent.Code("110100", "Application Activity");
    private static final AuditEvent.Code APPLICATION = new AuditEvent.Code("110150", "Application");

    public ApplicationActivityMessage(AuditEvent.TypeCode type) {
        super(APPLICATION_ACTIVITY, type, "E");
    }

    /**
     * Adds the application that started or stopped.
     */
    public void addApplication(String processID, String[] aeTitles, String processName, String hostName) {
        addActiveParticipant(processID, aeTitles, processName, hostName, false, APPLICATION);
    }
}
