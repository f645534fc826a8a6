/*
 * Stand-in for the dcm4che2 class org.dcm4che2.io.DicomInputStream: reads DICOM Part 10 files
 * (preamble, meta group, data set) and bare data sets, in Implicit or Explicit VR Little
 * Endian, sequences included.
 */
package org.dcm4che2.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.data.VRMap;

/**
 * Reads DICOM objects.
 */
public class DicomInputStream extends FilterInputStream {
    private static final long UNDEFINED = 0xFFFFFFFFL;

    private String transferSyntax;
    private boolean explicit;
    private StopTagInputHandler handler = null;
    private long position = 0;

    /**
     * Reads a file; its transfer syntax comes from its meta group, or is guessed.
     */
    public DicomInputStream(File file) throws IOException {
        this(new BufferedInputStream(new FileInputStream(file)), null);
    }

    /**
     * Reads a stream in the transfer syntax given, or, when null, as a file is read.
     */
    public DicomInputStream(InputStream in, String transferSyntaxUID) {
        super(in);
        transferSyntax = transferSyntaxUID;
    }

    public void setHandler(StopTagInputHandler value) {
        handler = value;
    }

    /**
     * The transfer syntax of the data set, known once readDicomObject has run.
     */
    public String getTransferSyntax() {
        // The stub returns the UID string; dcm4che2's DicomInputStream returns a TransferSyntax
        // object here, whose uid() gives this string.
        return transferSyntax;
    }

    public DicomObject readDicomObject() throws IOException {
        DicomObject object = new BasicDicomObject();
        if (transferSyntax == null) {
            readHeader(object);
        }
        // Every transfer syntax other than Implicit VR Little Endian is read as explicit little
        // endian; dcm4che2 also handles Explicit VR Big Endian and Deflated Explicit VR Little
        // Endian, which this stub parses in the same way.
        explicit = !UID.ImplicitVRLittleEndian.equals(transferSyntax);
        readItems(object, UNDEFINED, true);
        return object;
    }

    /**
     * Reads the preamble and meta group, or guesses the encoding of a bare data set.
     */
    private void readHeader(DicomObject object) throws IOException {
        byte[] start = new byte[132];
        in.mark(140);
        int count = readUpTo(start);
        if (count == 132 && start[128] == 'D' && start[129] == 'I' && start[130] == 'C' && start[131] == 'M') {
            position = 132;
            explicit = true;
            while (true) {
                in.mark(8);
                int group = peekGroup();
                if (group != 0x0002) {
                    in.reset();
                    break;
                }
                in.reset();
                if (!readElement(object, false)) {
                    break;
                }
            }
            transferSyntax = object.getString(Tag.TransferSyntaxUID);
            if (transferSyntax == null) {
                throw new DicomCodingException("No transfer syntax in the meta information");
            }
            return;
        }
        in.reset();
        int group = (start[0] & 0xFF) | (start[1] & 0xFF) << 8;
        if (count < 8 || (group != 0x0002 && group != 0x0008 && group != 0x0000)) {
            throw new DicomCodingException("Not a DICOM stream");
        }
        transferSyntax = VR.valueOf(start[4], start[5]) != null
            ? UID.ExplicitVRLittleEndian : UID.ImplicitVRLittleEndian;
    }

    private int peekGroup() throws IOException {
        int b0 = in.read();
        int b1 = in.read();
        return (b0 < 0 || b1 < 0) ? -1 : (b0 | b1 << 8);
    }

    private int readUpTo(byte[] buffer) throws IOException {
        int count = 0;
        while (count < buffer.length) {
            int n = in.read(buffer, count, buffer.length - count);
            if (n < 0) {
                break;
            }
            count += n;
        }
        return count;
    }

    /**
     * Reads elements into the object until the length is used up, a delimiter is met, or the
     * stream ends.
     */
    private void readItems(DicomObject object, long length, boolean topLevel) throws IOException {
        long end = position + length;
        while (length == UNDEFINED || position < end) {
            if (!readElement(object, topLevel)) {
                return;
            }
        }
    }

    /**
     * Reads one element; false at the end of the stream, a stop tag or an item delimiter.
     */
    private boolean readElement(DicomObject object, boolean topLevel) throws IOException {
        int b0 = in.read();
        if (b0 < 0) {
            return false;
        }
        position++;
        int tag = (int) ((b0 | readUnsigned(1) << 8) << 16 | readUnsigned(2));
        if (tag == Tag.ItemDelimitationItem || tag == Tag.SequenceDelimitationItem) {
            readUnsigned(4);
            return false;
        }
        if (topLevel && handler != null && handler.stopBefore(tag)) {
            return false;
        }
        VR vr;
        long length;
        boolean explicitHere = explicit || (tag >>> 16) == 0x0002;
        if (explicitHere) {
            vr = VR.valueOf((int) readUnsigned(1), (int) readUnsigned(1));
            if (vr == null) {
                throw new DicomCodingException("Invalid VR at tag " + String.format("%08X", tag));
            }
            if (vr.hasLongLength()) {
                readUnsigned(2);
                length = readUnsigned(4);
            }
            else {
                length = readUnsigned(2);
            }
        }
        else {
            vr = VRMap.vrOf(tag);
            length = readUnsigned(4);
        }
        if (length == UNDEFINED && vr != VR.SQ) {
            // dcm4che2 keeps encapsulated pixel data as an element whose fragments can be read;
            // this stub skips every fragment and stores an empty OB value in its place.
            if (tag == Tag.PixelData) {
                skipFragments();
                object.putBytes(tag, VR.OB, new byte[0]);
                return true;
            }
            vr = VR.SQ;
        }
        if (vr == VR.SQ) {
            DicomElement sequence = new DicomElement(tag, VR.SQ, new byte[0]);
            readSequence(sequence, length);
            object.add(sequence);
            return true;
        }
        byte[] value = new byte[(int) length];
        readFully(value);
        object.putBytes(tag, vr, value);
        return true;
    }

    private void readSequence(DicomElement sequence, long length) throws IOException {
        long end = position + length;
        while (length == UNDEFINED || position < end) {
            int tag = (int) (readUnsigned(2) << 16 | readUnsigned(2));
            long itemLength = readUnsigned(4);
            if (tag == Tag.SequenceDelimitationItem) {
                return;
            }
            if (tag != Tag.Item) {
                throw new DicomCodingException("Item expected in a sequence");
            }
            DicomObject item = new BasicDicomObject();
            readItems(item, itemLength, false);
            sequence.getItems().add(item);
        }
    }

    private void skipFragments() throws IOException {
        while (true) {
            int tag = (int) (readUnsigned(2) << 16 | readUnsigned(2));
            long length = readUnsigned(4);
            if (tag == Tag.SequenceDelimitationItem) {
                return;
            }
            readFully(new byte[(int) length]);
        }
    }

    private long readUnsigned(int size) throws IOException {
        long value = 0;
        for (int i = 0; i < size; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("DICOM stream ended inside an element");
            }
            value |= (long) b << (8 * i);
        }
        position += size;
        return value;
    }

    private void readFully(byte[] value) throws IOException {
        new DataInputStream(in).readFully(value);
        position += value.length;
    }
}
