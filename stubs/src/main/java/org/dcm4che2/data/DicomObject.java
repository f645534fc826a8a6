/*
 * Stand-in for the dcm4che2 interface org.dcm4che2.data.DicomObject, with the members this
 * project calls.
 */
package org.dcm4che2.data;

/**
 * A DICOM data set or command set: elements in tag order.
 */
public interface DicomObject extends Iterable<DicomElement> {

    boolean contains(int tag);

    /** True when the element is present and its value is not empty. */
    boolean containsValue(int tag);

    DicomElement get(int tag);

    void remove(int tag);

    /** The first value as text, or null when absent. */
    String getString(int tag);

    /** The first value as text, decoding a UN element with the VR given. */
    String getString(int tag, VR vr);

    String[] getStrings(int tag);

    int getInt(int tag);

    float getFloat(int tag);

    float[] getFloats(int tag);

    byte[] getBytes(int tag);

    void putString(int tag, VR vr, String value);

    void putStrings(int tag, VR vr, String[] values);

    void putInt(int tag, VR vr, int value);

    void putBytes(int tag, VR vr, byte[] value);

    /** Puts an empty element. */
    void putNull(int tag, VR vr);

    void add(DicomElement element);
}
