/*
 * Stand-in for the dcm4che2 class org.dcm4che2.io.DicomOutputStream: writes data sets in
 * Implicit or Explicit VR Little Endian, and the preamble and meta group of a Part 10 file.
 */
package org.dcm4che2.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

/**
 * Writes DICOM objects.
 */
public class DicomOutputStream extends FilterOutputStream {

    public DicomOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Writes every element of the object in the transfer syntax given.
     */
    public void writeDataset(DicomObject object, String transferSyntaxUID) throws IOException {
        if (!UID.ImplicitVRLittleEndian.equals(transferSyntaxUID)
                && !UID.ExplicitVRLittleEndian.equals(transferSyntaxUID)) {
            throw new IOException("Transfer syntax not supported for writing: " + transferSyntaxUID);
        }
        writeElements(object, !UID.ImplicitVRLittleEndian.equals(transferSyntaxUID));
    }

    /**
     * Writes the 128-byte preamble, "DICM" and the meta group of the object given, with its
     * group length, in Explicit VR Little Endian.
     */
    public void writeFileMetaInformation(DicomObject fmi) throws IOException {
        out.write(new byte[128]);
        out.write(new byte[] { 'D', 'I', 'C', 'M' });
        ByteArrayOutputStream group = new ByteArrayOutputStream();
        DicomOutputStream inner = new DicomOutputStream(group);
        for (DicomElement e : fmi) {
            if ((e.tag() >>> 16) == 0x0002 && e.tag() != 0x00020000) {
                inner.writeElement(e, true);
            }
        }
        writeHeader(0x00020000, VR.UL, 4, true);
        writeInt(group.size(), 4);
        group.writeTo(out);
    }

    private void writeElements(DicomObject object, boolean explicit) throws IOException {
        for (DicomElement e : object) {
            writeElement(e, explicit);
        }
    }

    private void writeElement(DicomElement e, boolean explicit) throws IOException {
        if (e.vr() != VR.SQ) {
            byte[] bytes = e.getBytes();
            writeHeader(e.tag(), e.vr(), bytes.length, explicit);
            out.write(bytes);
            return;
        }
        writeHeader(e.tag(), VR.SQ, 0xFFFFFFFF, explicit);
        for (DicomObject item : e.getItems()) {
            writeInt(0xFFFEE000, -4);
            writeInt(0xFFFFFFFF, 4);
            writeElements(item, explicit);
            writeInt(0xFFFEE00D, -4);
            writeInt(0, 4);
        }
        writeInt(0xFFFEE0DD, -4);
        writeInt(0, 4);
    }

    private void writeHeader(int tag, VR vr, int length, boolean explicit) throws IOException {
        writeInt(tag, -4);
        if (!explicit) {
            writeInt(length, 4);
            return;
        }
        out.write(vr.name().charAt(0));
        out.write(vr.name().charAt(1));
        if (vr.hasLongLength()) {
            writeInt(0, 2);
            writeInt(length, 4);
        }
        else {
            writeInt(length, 2);
        }
    }

    /**
     * Writes a little endian value of the size given; a negative size writes a tag, group first.
     */
    private void writeInt(int value, int size) throws IOException {
        if (size < 0) {
            writeInt(value >>> 16, 2);
            writeInt(value, 2);
            return;
        }
        for (int i = 0; i < size; i++) {
            out.write(value >>> (8 * i));
        }
    }
}
