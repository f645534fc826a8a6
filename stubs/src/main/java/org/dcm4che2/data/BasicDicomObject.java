/*
 * Stand-in for the dcm4che2 class org.dcm4che2.data.BasicDicomObject: a DICOM object held in
 * memory, whose values read back as text, numbers or arrays whatever their VR.
 */
package org.dcm4che2.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A DICOM object in memory.
 */
public class BasicDicomObject implements DicomObject {

    private final TreeMap<Integer, DicomElement> elements =
        new TreeMap<Integer, DicomElement>((a, b) -> Integer.compareUnsigned(a, b));

    public BasicDicomObject() {
    }

    @Override
    public Iterator<DicomElement> iterator() {
        return elements.values().iterator();
    }

    @Override
    public boolean contains(int tag) {
        return elements.containsKey(tag);
    }

    @Override
    public boolean containsValue(int tag) {
        DicomElement e = elements.get(tag);
        return e != null && !e.isEmpty();
    }

    @Override
    public DicomElement get(int tag) {
        return elements.get(tag);
    }

    @Override
    public void remove(int tag) {
        elements.remove(tag);
    }

    @Override
    public void add(DicomElement element) {
        elements.put(element.tag(), element);
    }

    @Override
    public String getString(int tag) {
        return getString(tag, null);
    }

    @Override
    public String getString(int tag, VR vr) {
        String[] values = getStrings(tag, vr);
        return values == null ? null : values.length == 0 ? new String() : values[0];
    }

    @Override
    public String[] getStrings(int tag) {
        return getStrings(tag, null);
    }

    private String[] getStrings(int tag, VR vr) {
        DicomElement e = elements.get(tag);
        if (e == null || e.vr() == VR.SQ) {
            return null;
        }
        VR use = (e.vr() == VR.UN && vr != null) ? vr : e.vr();
        byte[] bytes = e.getBytes();
        int size = use.binarySize();
        if (size == 0) {
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            if (text.length() == 0) {
                return new String[0];
            }
            String[] values = text.split("\\\\", -1);
            for (int i = 0; i < values.length; i++) {
                values[i] = values[i].replace("\0", "").trim();
            }
            return values;
        }
        // This stub always reads binary values as little-endian, while dcm4che2 elements carry
        // their own byte order and read big-endian data as such.
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        String[] values = new String[bytes.length / size];
        for (int i = 0; i < values.length; i++) {
            switch (use) {
            case US: values[i] = Integer.toString(buffer.getShort() & 0xFFFF); break;
            case SS: values[i] = Short.toString(buffer.getShort()); break;
            case UL: values[i] = Long.toString(buffer.getInt() & 0xFFFFFFFFL); break;
            case FL: values[i] = Float.toString(buffer.getFloat()); break;
            case FD: values[i] = Double.toString(buffer.getDouble()); break;
            case AT: values[i] = String.format("%08X", (buffer.getShort() & 0xFFFF) << 16 | (buffer.getShort() & 0xFFFF)); break;
            default: values[i] = Integer.toString(buffer.getInt());
            }
        }
        return values;
    }

    @Override
    public int getInt(int tag) {
        String value = getString(tag);
        if (value == null || value.length() == 0) {
            return 0;
        }
        return (int) Double.parseDouble(value);
    }

    @Override
    public float getFloat(int tag) {
        String value = getString(tag);
        if (value == null || value.length() == 0) {
            return 0f;
        }
        return Float.parseFloat(value);
    }

    @Override
    public float[] getFloats(int tag) {
        String[] values = getStrings(tag);
        if (values == null) {
            return null;
        }
        float[] numbers = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            numbers[i] = values[i].length() == 0 ? 0f : Float.parseFloat(values[i]);
        }
        return numbers;
    }

    @Override
    public byte[] getBytes(int tag) {
        DicomElement e = elements.get(tag);
        return e == null ? null : e.getBytes();
    }

    @Override
    public void putString(int tag, VR vr, String value) {
        putStrings(tag, vr, value == null ? new String[0] : new String[] { value });
    }

    @Override
    public void putStrings(int tag, VR vr, String[] values) {
        VR use = vr == null ? VRMap.vrOf(tag) : vr;
        int size = use.binarySize();
        if (size == 0) {
            String text = String.join("\\", values);
            if (text.length() % 2 != 0) {
                text = text + (use == VR.UI ? "\0" : " ");
            }
            putBytes(tag, use, text.getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        // Values are always written little-endian here; dcm4che2 follows the byte order of the
        // object.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * size).order(ByteOrder.LITTLE_ENDIAN);
        for (String value : values) {
            String v = value.trim();
            switch (use) {
            case US: case SS: buffer.putShort((short) Integer.parseInt(v)); break;
            case FL: buffer.putFloat(Float.parseFloat(v)); break;
            case FD: buffer.putDouble(Double.parseDouble(v)); break;
            case AT: int at = (int) Long.parseLong(v, 16); buffer.putShort((short) (at >>> 16)).putShort((short) at); break;
            default: buffer.putInt((int) Long.parseLong(v));
            }
        }
        putBytes(tag, use, buffer.array());
    }

    @Override
    public void putInt(int tag, VR vr, int value) {
        putString(tag, vr, Integer.toString(value));
    }

    @Override
    public void putBytes(int tag, VR vr, byte[] value) {
        add(new DicomElement(tag, vr, value));
    }

    @Override
    public void putNull(int tag, VR vr) {
        putBytes(tag, vr == null ? VRMap.vrOf(tag) : vr, new byte[0]);
    }

    @Override
    public String toString() {
        return "BasicDicomObject with " + elements.size() + " elements";
    }
}
