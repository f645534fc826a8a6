package org.jalvolin.Dicom;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.ConfigurationException;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.TransferCapability;

/**
 * Opens associations from a local AE title to a remote DICOM system, and names tags and UIDs.
 */
public class Utility {

    /**
     * The transfer syntaxes proposed for every SOP class.
     */
    public static final String[] TRANSFER_SYNTAXES = { UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian };

    protected static int debugLevel = 0;

    protected static final Pattern URI = Pattern.compile("([^@\\s]+)@([^@:\\s]+)(?::(\\d+))?");

    protected String deviceName;
    protected String localAETitle = null;
    protected TransferCapability[] tcs = null;
    protected NetworkApplicationEntity localAE = null;
    protected NetworkApplicationEntity remoteAE = null;
    protected NetworkConnection remoteConnection = null;
    protected Association association = null;

    public Utility(String deviceName) {
        this.deviceName = deviceName;
    }

    public static void setDebugLevel(int value) {
        debugLevel = value;
    }

    public void setLocalAETitle(String value) {
        localAETitle = value;
    }

    /**
     * The title set, else the process-wide one, else the device name.
     */
    public String getLocalAETitle() {
        if (localAETitle != null) {
            return localAETitle;
        }
        return Configuration.getLocalTitle() != null ? Configuration.getLocalTitle() : deviceName;
    }

    /**
     * Reads a remote system as AET@host or AET@host:port (port 104 when none is given).
     */
    public void parseDicomSystemURI(String value) throws InterruptedException, ConfigurationException {
        Matcher matcher = URI.matcher(value == null ? new String() : value.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid DICOM system " + value + ", expected AET@host[:port]");
        }
        remoteAE = new NetworkApplicationEntity(matcher.group(1));
        int port = matcher.group(3) == null ? 104 : Integer.parseInt(matcher.group(3));
        remoteConnection = new NetworkConnection(matcher.group(2), port);
        if (debugLevel > 2) {
            System.out.println("Remote system " + matcher.group(1) + " at " + matcher.group(2) + ":" + port);
        }
    }

    public void setTcs(TransferCapability[] value) {
        tcs = value;
    }

    /**
     * Opens an association proposing the capabilities set, else Verification alone.
     */
    public void connect() throws IOException, InterruptedException, ConfigurationException {
        connect(null);
    }

    /**
     * Opens an association proposing Verification and the SOP classes given as SCU, or the
     * capabilities set when none are given.
     */
    public void connect(String[] sopClassUIDs) throws IOException, InterruptedException, ConfigurationException {
        if (remoteAE == null) {
            throw new ConfigurationException("No remote DICOM system given");
        }
        List<TransferCapability> proposed = new ArrayList<TransferCapability>();
        proposed.add(new TransferCapability(UID.VerificationSOPClass, TRANSFER_SYNTAXES, TransferCapability.SCU));
        if (sopClassUIDs != null) {
            for (String cuid : sopClassUIDs) {
                proposed.add(new TransferCapability(cuid, TRANSFER_SYNTAXES, TransferCapability.SCU));
            }
        }
        else if (tcs != null) {
            proposed.addAll(Arrays.asList(tcs));
        }
        localAE = new NetworkApplicationEntity(getLocalAETitle());
        association = Association.request(localAE, remoteConnection, remoteAE.getAETitle(),
            proposed.toArray(new TransferCapability[0]));
    }

    public Association getAssociation() {
        return association;
    }

    public NetworkApplicationEntity getLocalAE() {
        return localAE;
    }

    public NetworkApplicationEntity getRemoteAE() {
        return remoteAE;
    }

    public void waitForDimseRSP() throws InterruptedException {
        if (association != null) {
            association.waitForDimseRSP();
        }
    }

    /**
     * Releases the association once its responses are in; safe to call twice, and from a
     * response handler.
     */
    public void close() throws InterruptedException {
        if (association != null) {
            association.release(true);
        }
    }

    /**
     * One line per element: tag, name, VR and value.
     */
    public static String dump(DicomObject object) {
        if (object == null) {
            return "null";
        }
        StringBuilder working = new StringBuilder();
        for (DicomElement element : object) {
            int tag = element.tag();
            working.append(String.format("(%04X,%04X) ", tag >>> 16, tag & 0xFFFF))
                .append(toTagName(tag)).append(' ').append(element.vr()).append(' ');
            if (element.vr() == VR.SQ) {
                working.append(element.getItems().size()).append(" items");
            }
            else if (!element.vr().isString() && element.vr().binarySize() == 0) {
                working.append(element.getBytes().length).append(" bytes");
            }
            else {
                String[] values = object.getStrings(tag);
                working.append('[').append(values == null ? "" : String.join("\\", values)).append(']');
            }
            working.append("\r\n");
        }
        return working.toString();
    }

    /**
     * The name of a known UID, such as "CT Image Storage", else the UID itself.
     */
    public static String toUIDName(String uid) {
        String name = constantNamed(UID.class, uid);
        return name == null ? uid : name.replaceAll("(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " ");
    }

    /**
     * The keyword of a known tag, such as "PatientName", else the tag in hex.
     */
    public static String toTagName(int tag) {
        String name = constantNamed(Tag.class, tag);
        return name == null ? String.format("%08X", tag) : name;
    }

    /**
     * The name of the public static constant of a class that holds the value, or null.
     */
    protected static String constantNamed(Class<?> type, Object value) {
        for (Field field : type.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.get(null).equals(value)) {
                    return field.getName();
                }
            }
            catch (IllegalAccessException e) {
                // public fields are readable
            }
        }
        return null;
    }
}
