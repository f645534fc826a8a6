/*
 * Stand-in for the dcm4che2 class org.dcm4che2.data.VR: the DICOM value representations.
 */
package org.dcm4che2.data;

/**
 * DICOM value representations. The name of each constant is its two-letter code.
 */
public enum VR {
    AE, AS, AT, CS, DA, DS, DT, FL, FD, IS, LO, LT, OB, OF, OW, PN, SH, SL, SQ, SS, ST, TM, UI, UL,
    UN, US, UT;

    /**
     * True for the VRs whose values are text.
     */
    public boolean isString() {
        switch (this) {
        case AE: case AS: case CS: case DA: case DS: case DT: case IS: case LO: case LT:
        case PN: case SH: case ST: case TM: case UI: case UT: case UN:
            return true;
        default:
            return false;
        }
    }

    /**
     * True for the VRs that take a 4-byte length in explicit VR encoding.
     */
    public boolean hasLongLength() {
        return this == OB || this == OW || this == OF || this == SQ || this == UT || this == UN;
    }

    /**
     * The size of one binary value, or 0 for text, sequences and byte strings.
     */
    public int binarySize() {
        switch (this) {
        case US: case SS: return 2;
        case UL: case SL: case FL: case AT: return 4;
        case FD: return 8;
        default: return 0;
        }
    }

    /**
     * The VR of a two-letter code, or null when the code is not a VR.
     */
    public static VR valueOf(int c1, int c2) {
        try {
            return valueOf(new String(new char[] { (char) c1, (char) c2 }));
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }
}
