/*
 * Stand-in for the dcm4che2 class org.dcm4che2.audit.message.AuditMessage: a DICOM audit
 * message (PS3.15 A.5), whose toString() is its XML text.
 */
package org.dcm4che2.audit.message;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AuditMessage {

    private static String[] localAETitles = new String[0];
    private static String processName = "java";

    private final AuditEvent.Code eventID;
    private final AuditEvent.Code eventType;
    private final String actionCode;
    private final Date eventDateTime = new Date();
    private final StringBuilder participants = new StringBuilder();
    private final StringBuilder objects = new StringBuilder();

    protected AuditMessage(AuditEvent.Code eventID, AuditEvent.Code eventType, String actionCode) {
        this.eventID = eventID;
        this.eventType = eventType;
        this.actionCode = actionCode;
    }

    public static void setLocalAETitles(String[] value) {
        localAETitles = value.clone();
    }

    public static String[] getLocalAETitles() {
        return localAETitles.clone();
    }

    public static void setProcessName(String value) {
        processName = value;
    }

    public static String getProcessName() {
        return processName;
    }

    /**
     * The id of this process, from the name of the running virtual machine.
     */
    public static String getProcessID() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int at = name.indexOf('@');
        return at > 0 ? name.substring(0, at) : name;
    }

    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public static String hostNameOf(InetAddress address) {
        return address == null ? null : address.getHostName();
    }

    /**
     * Adds an active participant: a process, its AE titles, name and host.
     */
    protected void addActiveParticipant(String userID, String[] aeTitles, String userName,
            String host, boolean requestor, AuditEvent.Code role) {
        participants.append("<ActiveParticipant UserID=\"").append(escape(userID)).append('"');
        if (aeTitles != null && aeTitles.length > 0) {
            participants.append(" AlternativeUserID=\"AETITLES=")
                .append(escape(String.join(";", aeTitles))).append('"');
        }
        if (userName != null) {
            participants.append(" UserName=\"").append(escape(userName)).append('"');
        }
        participants.append(" UserIsRequestor=\"").append(requestor).append('"');
        if (host != null) {
            participants.append(" NetworkAccessPointID=\"").append(escape(host))
                .append("\" NetworkAccessPointTypeCode=\"1\"");
        }
        participants.append('>').append(role == null ? "" : role.toXML("RoleIDCode"))
            .append("</ActiveParticipant>");
    }

    /**
     * Adds the XML of a participant object identification.
     */
    protected void addParticipantObject(String xml) {
        objects.append(xml);
    }

    static String escape(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(eventDateTime);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AuditMessage>"
            + "<EventIdentification EventActionCode=\"" + actionCode + "\" EventDateTime=\""
            + time + "\" EventOutcomeIndicator=\"0\">" + eventID.toXML("EventID")
            + (eventType == null ? "" : eventType.toXML("EventTypeCode"))
            + "</EventIdentification>" + participants
            + "<AuditSourceIdentification AuditSourceID=\"" + escape(getLocalHostName()) + "\"/>"
            + objects + "</AuditMessage>";
    }
}
