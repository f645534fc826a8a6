/*
 * Stand-in for the dcm4che2 class org.dcm4che2.net.TransferCapability: a SOP class with its
 * transfer syntaxes and role, proposed when an association is requested.
 */
package org.dcm4che2.net;

public class TransferCapability {
    public static final String SCU = "SCU";
    public static final String SCP = "SCP";

    private final String sopClass;
    private final String[] transferSyntax;
    private final String role;

    public TransferCapability(String sopClass, String[] transferSyntax, String role) {
        this.sopClass = sopClass;
        this.transferSyntax = transferSyntax;
        this.role = role;
    }

    public String getSopClass() {
        return sopClass;
    }

    public String[] getTransferSyntax() {
        return transferSyntax;
    }

    public boolean isSCP() {
        return SCP.equals(role);
    }
}
