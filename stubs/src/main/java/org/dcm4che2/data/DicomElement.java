/*
 * Stand-in for the dcm4che2 type org.dcm4che2.data.DicomElement: one element of a DICOM
 * object, its value held as little endian bytes, or as items for a sequence.
 */
package org.dcm4che2.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A DICOM element.
 */
public class DicomElement {
    private final int tag;
    private final VR vr;
    private final byte[] bytes;
    private final List<DicomObject> items;

    public DicomElement(int tag, VR vr, byte[] bytes) {
        this.tag = tag;
        this.vr = vr;
        this.bytes = bytes;
        this.items = vr == VR.SQ ? new ArrayList<DicomObject>() : null;
    }

    public int tag() {
        return tag;
    }

    public VR vr() {
        return vr;
    }

    /**
     * The value as encoded, little endian, without padding removed.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * The items of a sequence, or null for other VRs.
     */
    public List<DicomObject> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items != null ? items.isEmpty() : bytes.length == 0;
    }
}
