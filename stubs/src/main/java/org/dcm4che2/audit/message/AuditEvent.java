/*
 * Stand-in for the dcm4che2 class org.dcm4che2.audit.message.AuditEvent: the event codes of
 * DICOM audit messages.
 */
package org.dcm4che2.audit.message;

public class AuditEvent {

    /**
     * A coded value of the DICOM audit vocabulary ("DCM" coding scheme).
     */
    public static class Code {
        final String code;
        final String displayName;

        Code(String code, String displayName) {
            this.code = code;
            this.displayName = displayName;
        }

        String toXML(String element) {
            return "<" + element + " code=\"" + code + "\" codeSystemName=\"DCM\" displayName=\""
                + displayName + "\"/>";
        }
    }

    /**
     * Event type codes.
     */
    public static class TypeCode extends Code {
        public static final TypeCode LOCAL_SERVICE_OPERATION_STARTED = new TypeCode("110120", "Application Start");
        public static final TypeCode LOCAL_SERVICE_OPERATION_STOPPED = new TypeCode("110121", "Application Stop");

        TypeCode(String code, String displayName) {
            super(code, displayName);
        }
    }
}
