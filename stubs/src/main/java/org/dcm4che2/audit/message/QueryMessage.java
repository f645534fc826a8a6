/*
 * Stand-in for the dcm4che2 class org.dcm4che2.audit.message.QueryMessage: the audit message
 * of a query, with its requesting and answering processes and the query itself.
 */
package org.dcm4che2.audit.message;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class QueryMessage extends AuditMessage {

    private static final AuditEvent.Code QUERY = new AuditEvent.Code("110112", "Query");
    private static final AuditEvent.Code SOURCE = new AuditEvent.Code("110153", "Source");
    private static final AuditEvent.Code DESTINATION = new AuditEvent.Code("110152", "Destination");

    public QueryMessage() {
        super(QUERY, null, "E");
    }

    public void addSourceProcess(String processID, String[] aeTitles, String processName,
            String hostName, boolean requestor) {
        addActiveParticipant(processID, aeTitles, processName, hostName, requestor, SOURCE);
    }

    public void addDestinationProcess(String processID, String[] aeTitles, String processName,
            String hostName, boolean requestor) {
        addActiveParticipant(processID, aeTitles, processName, hostName, requestor, DESTINATION);
    }

    /**
     * Adds the SOP class queried, with the query data set (base64) and its transfer syntax.
     */
    public void addQuerySOPClass(String cuid, String tsuid, byte[] query) {
        Base64.Encoder base64 = Base64.getEncoder();
        addParticipantObject("<ParticipantObjectIdentification ParticipantObjectID=\"" + escape(cuid)
            + "\" ParticipantObjectTypeCode=\"2\" ParticipantObjectTypeCodeRole=\"3\">"
            + "<ParticipantObjectIDTypeCode code=\"110181\" codeSystemName=\"DCM\" displayName=\"SOP Class UID\"/>"
            + "<ParticipantObjectQuery>" + base64.encodeToString(query) + "</ParticipantObjectQuery>"
            + "<ParticipantObjectDetail type=\"TransferSyntax\" value=\""
            + base64.encodeToString(tsuid.getBytes(StandardCharsets.US_ASCII)) + "\"/>"
            + "</ParticipantObjectIdentification>");
    }
}
