/*
 * Stand-in for the dcm4che2 class org.dcm4che2.net.Association: a DICOM association over TCP
 * (upper layer protocol: A-ASSOCIATE with presentation contexts, maximum PDU length,
 * implementation class UID and role selection; P-DATA; A-RELEASE; A-ABORT), with the DIMSE
 * services C-ECHO, C-FIND, C-GET, C-MOVE and C-STORE.
 */
package org.dcm4che2.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;

public class Association {
    private static final int MAX_PDU = 16384;
    public static final String IMPLEMENTATION_UID = "2.25.174392087245910832706812541390452077431";
    /**
     * Only these two transfer syntaxes are accepted when answering a request. dcm4che2 instead
     * negotiates from the transfer capabilities configured on the application entity.
     */
    private static final List<String> NATIVE = Arrays.asList(UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian);

    static final int C_STORE = 0x0001;
    static final int C_GET = 0x0010;
    static final int C_FIND = 0x0020;
    static final int C_MOVE = 0x0021;
    static final int C_ECHO = 0x0030;
    static final int C_CANCEL = 0x0FFF;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final NetworkApplicationEntity localAE;
    private final NetworkConnection connector;
    private String callingAET;
    private String calledAET;
    private int peerMaxPDU = MAX_PDU;
    /** Accepted presentation contexts: id to abstract syntax and transfer syntax. */
    private final Map<Integer, String[]> contexts = new HashMap<Integer, String[]>();
    private final Map<Integer, DimseRSPHandler> pending = new HashMap<Integer, DimseRSPHandler>();
    private int lastMessageID = 0;
    private boolean closed = false;
    private boolean releasing = false;
    private Thread reader = null;

    private Association(Socket socket, NetworkApplicationEntity localAE, NetworkConnection connector)
            throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        this.localAE = localAE;
        this.connector = connector;
    }

    /**
     * Opens an association from the local AE to calledAET at the remote connection, proposing
     * each capability with its transfer syntaxes.
     */
    public static Association request(NetworkApplicationEntity local, NetworkConnection remote,
            String calledAET, TransferCapability[] capabilities) throws IOException {
        Socket socket = new Socket();
        // The connect timeout is fixed at ten seconds here, whereas dcm4che2 takes its timeouts
        // from the settings of the NetworkConnection.
        socket.connect(new InetSocketAddress(remote.getHostname(), remote.getPort()), 10000);
        Association as = new Association(socket, local, remote);
        as.callingAET = local.getAETitle();
        as.calledAET = calledAET;
        try {
            as.negotiate(capabilities);
        }
        catch (IOException e) {
            as.closeSocket();
            throw e;
        }
        as.reader = new Thread(as::readLoop, "Association " + as.callingAET + " to " + calledAET);
        as.reader.setDaemon(true);
        as.reader.start();
        return as;
    }

    /**
     * Answers an association request on an accepted socket and serves it until it ends.
     */
    static void accept(Socket socket, NetworkApplicationEntity ae) {
        try {
            Association as = new Association(socket, ae,
                new NetworkConnection(socket.getInetAddress().getHostAddress(), socket.getPort()));
            as.reader = Thread.currentThread();
            try {
                as.answer();
            }
            catch (IOException e) {
                as.closeSocket();
                return;
            }
            as.readLoop();
        }
        catch (IOException e) {
            try {
                socket.close();
            }
            catch (IOException e2) {
                // nothing left to close
            }
        }
    }

    public String getCallingAET() {
        return callingAET;
    }

    public String getCalledAET() {
        return calledAET;
    }

    public Socket getSocket() {
        return socket;
    }

    public NetworkConnection getConnector() {
        return connector;
    }

    /**
     * The transfer syntax accepted for a SOP class.
     */
    public String getTransferSyntaxFor(String cuid) throws IOException {
        return contexts.get(contextFor(cuid))[1];
    }

    private int contextFor(String cuid) throws IOException {
        for (Map.Entry<Integer, String[]> e : contexts.entrySet()) {
            if (e.getValue()[0].equals(cuid)) {
                return e.getKey();
            }
        }
        throw new IOException("No presentation context accepted for " + cuid);
    }

    // ---- Association establishment

    private void negotiate(TransferCapability[] capabilities) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        writeHeader(d);
        Map<Integer, String> proposed = new HashMap<Integer, String>();
        ByteArrayOutputStream roles = new ByteArrayOutputStream();
        int pcid = 1;
        for (TransferCapability tc : capabilities) {
            ByteArrayOutputStream pc = new ByteArrayOutputStream();
            pc.write(new byte[] { (byte) pcid, 0, 0, 0 });
            writeItem(new DataOutputStream(pc), 0x30, ascii(tc.getSopClass()));
            for (String ts : tc.getTransferSyntax()) {
                writeItem(new DataOutputStream(pc), 0x40, ascii(ts));
            }
            writeItem(d, 0x20, pc.toByteArray());
            proposed.put(pcid, tc.getSopClass());
            pcid += 2;
            if (tc.isSCP()) {
                ByteArrayOutputStream role = new ByteArrayOutputStream();
                DataOutputStream r = new DataOutputStream(role);
                r.writeShort(tc.getSopClass().length());
                r.write(ascii(tc.getSopClass()));
                r.write(new byte[] { 0, 1 });
                writeItem(new DataOutputStream(roles), 0x54, role.toByteArray());
            }
        }
        writeUserInformation(d, roles.toByteArray());
        writePDU(0x01, body.toByteArray());

        int type = in.read();
        in.read();
        byte[] answer = new byte[in.readInt()];
        in.readFully(answer);
        if (type == 0x03) {
            throw new IOException("Association rejected by " + calledAET + ": result " + answer[1]
                + ", source " + answer[2] + ", reason " + answer[3]);
        }
        if (type != 0x02) {
            throw new IOException("Association refused by " + calledAET + " (PDU type " + type + ")");
        }
        for (byte[][] item : items(answer, 68)) {
            if (item[0][0] == 0x21 && item[1][2] == 0) {
                byte[][] ts = items(item[1], 4).get(0);
                contexts.put(item[1][0] & 0xFF, new String[] { proposed.get(item[1][0] & 0xFF), text(ts[1]) });
            }
            else if (item[0][0] == 0x50) {
                readUserInformation(item[1]);
            }
        }
    }

    private void answer() throws IOException {
        int type = in.read();
        in.read();
        byte[] request = new byte[in.readInt()];
        in.readFully(request);
        if (type != 0x01) {
            throw new IOException("Association request expected");
        }
        calledAET = text(Arrays.copyOfRange(request, 4, 20));
        callingAET = text(Arrays.copyOfRange(request, 20, 36));
        if (!calledAET.equals(localAE.getAETitle())) {
            writePDU(0x03, new byte[] { 0, 1, 1, 7 });
            throw new IOException("Called AE title " + calledAET + " not recognized");
        }
        CStoreSCP handler = localAE.getStorageHandler();
        List<String> accepted = new ArrayList<String>();
        // Only Verification and the storage handler's SOP classes are accepted when answering.
        // dcm4che2 decides this from the AE's configured transfer capabilities and the services
        // registered on it.
        accepted.add(UID.VerificationSOPClass);
        if (handler != null) {
            accepted.addAll(Arrays.asList(handler.getSopClasses()));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        writeHeader(d);
        for (byte[][] item : items(request, 68)) {
            if (item[0][0] == 0x50) {
                readUserInformation(item[1]);
            }
            if (item[0][0] != 0x20) {
                continue;
            }
            int pcid = item[1][0] & 0xFF;
            String abstractSyntax = null;
            String chosen = null;
            String first = null;
            for (byte[][] sub : items(item[1], 4)) {
                String value = text(sub[1]);
                if (sub[0][0] == 0x30) {
                    abstractSyntax = value;
                }
                else if (sub[0][0] == 0x40) {
                    first = first == null ? value : first;
                    chosen = (chosen == null && NATIVE.contains(value)) ? value : chosen;
                }
            }
            int result = !accepted.contains(abstractSyntax) ? 3 : chosen == null ? 4 : 0;
            if (result == 0) {
                contexts.put(pcid, new String[] { abstractSyntax, chosen });
            }
            ByteArrayOutputStream pc = new ByteArrayOutputStream();
            pc.write(new byte[] { (byte) pcid, 0, (byte) result, 0 });
            writeItem(new DataOutputStream(pc), 0x40, ascii(chosen == null ? first : chosen));
            writeItem(d, 0x21, pc.toByteArray());
        }
        writeUserInformation(d, new byte[0]);
        writePDU(0x02, body.toByteArray());
    }

    /** Protocol version, called and calling AE titles and the application context. */
    private void writeHeader(DataOutputStream d) throws IOException {
        d.writeShort(1);
        d.writeShort(0);
        d.write(ascii(String.format("%-16.16s", calledAET)));
        d.write(ascii(String.format("%-16.16s", callingAET)));
        d.write(new byte[32]);
        writeItem(d, 0x10, ascii(UID.DICOMApplicationContextName));
    }

    private void writeUserInformation(DataOutputStream d, byte[] roles) throws IOException {
        ByteArrayOutputStream user = new ByteArrayOutputStream();
        DataOutputStream u = new DataOutputStream(user);
        writeItem(u, 0x51, new byte[] { 0, 0, (byte) (MAX_PDU >> 8), (byte) MAX_PDU });
        writeItem(u, 0x52, ascii(IMPLEMENTATION_UID));
        u.write(roles);
        writeItem(d, 0x50, user.toByteArray());
    }

    private void readUserInformation(byte[] value) {
        for (byte[][] sub : items(value, 0)) {
            if (sub[0][0] == 0x51) {
                int max = (int) readInt(sub[1], 0);
                peerMaxPDU = max == 0 ? MAX_PDU : Math.min(max, 1 << 20);
            }
        }
    }

    /**
     * Splits the items of an A-ASSOCIATE PDU from an offset: each item is its type and its value.
     */
    private static List<byte[][]> items(byte[] data, int offset) {
        List<byte[][]> list = new ArrayList<byte[][]>();
        while (offset + 4 <= data.length) {
            int length = (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
            list.add(new byte[][] { { data[offset] }, Arrays.copyOfRange(data, offset + 4, offset + 4 + length) });
            offset += 4 + length;
        }
        return list;
    }

    private static void writeItem(DataOutputStream d, int type, byte[] value) throws IOException {
        d.write(type);
        d.write(0);
        d.writeShort(value.length);
        d.write(value);
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    private static String text(byte[] value) {
        return new String(value, StandardCharsets.US_ASCII).replace("\0", "").trim();
    }

    private static long readInt(byte[] data, int offset) {
        return (data[offset] & 0xFFL) << 24 | (data[offset + 1] & 0xFF) << 16
            | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    private void writePDU(int type, byte[] body) throws IOException {
        synchronized (out) {
            DataOutputStream d = new DataOutputStream(out);
            d.write(type);
            d.write(0);
            d.writeInt(body.length);
            d.write(body);
            d.flush();
        }
    }

    // ---- Messages

    private void readLoop() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DicomObject cmd = null;
        try {
            while (true) {
                int type = in.read();
                if (type < 0) {
                    break;
                }
                in.read();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                if (type == 0x05) {
                    writePDU(0x06, new byte[4]);
                    break;
                }
                if (type != 0x04) {
                    break;
                }
                for (int p = 0; p < body.length;) {
                    int length = (int) readInt(body, p);
                    int pcid = body[p + 4] & 0xFF;
                    int header = body[p + 5];
                    (((header & 1) != 0) ? command : data).write(body, p + 6, length - 2);
                    p += 4 + length;
                    if ((header & 2) == 0) {
                        continue;
                    }
                    if ((header & 1) != 0) {
                        cmd = decode(command.toByteArray(), UID.ImplicitVRLittleEndian);
                        command.reset();
                        if (cmd.getInt(Tag.CommandDataSetType) == 0x0101) {
                            onMessage(pcid, cmd, null);
                        }
                    }
                    else {
                        byte[] bytes = data.toByteArray();
                        data.reset();
                        onMessage(pcid, cmd, bytes);
                    }
                }
            }
        }
        catch (IOException e) {
            // the association ends
        }
        finally {
            closeSocket();
        }
    }

    private static DicomObject decode(byte[] bytes, String tsuid) throws IOException {
        return new DicomInputStream(new ByteArrayInputStream(bytes), tsuid).readDicomObject();
    }

    private void onMessage(int pcid, DicomObject cmd, byte[] data) throws IOException {
        int field = cmd.getInt(Tag.CommandField);
        String[] context = contexts.get(pcid);
        String tsuid = context == null ? UID.ImplicitVRLittleEndian : context[1];
        if ((field & 0x8000) != 0) {
            int id = cmd.getInt(Tag.MessageIDBeingRespondedTo);
            DimseRSPHandler handler;
            synchronized (this) {
                handler = pending.get(id);
            }
            if (handler != null) {
                handler.onDimseRSP(this, cmd, data == null ? null : decode(data, tsuid));
            }
            int status = cmd.getInt(Tag.Status);
            if (status != 0xFF00 && status != 0xFF01) {
                synchronized (this) {
                    pending.remove(id);
                    notifyAll();
                }
            }
            return;
        }
        if (field == C_CANCEL) {
            return;
        }
        DicomObject rsp = new BasicDicomObject();
        rsp.putString(Tag.AffectedSOPClassUID, VR.UI, cmd.getString(Tag.AffectedSOPClassUID));
        rsp.putInt(Tag.CommandField, VR.US, field | 0x8000);
        rsp.putInt(Tag.MessageIDBeingRespondedTo, VR.US, cmd.getInt(Tag.MessageID));
        rsp.putInt(Tag.CommandDataSetType, VR.US, 0x0101);
        int status = 0;
        if (field == C_STORE) {
            rsp.putString(Tag.AffectedSOPInstanceUID, VR.UI, cmd.getString(Tag.AffectedSOPInstanceUID));
            CStoreSCP handler = localAE.getStorageHandler();
            try {
                if (handler == null) {
                    throw new DicomServiceException(0xC000, "No storage service");
                }
                handler.cstore(this, cmd, data, tsuid, rsp);
                status = rsp.getInt(Tag.Status);
            }
            catch (IOException e) {
                status = e instanceof DicomServiceException ? ((DicomServiceException) e).getStatus() : 0xC000;
                String comment = String.valueOf(e.getMessage());
                rsp.putString(Tag.ErrorComment, VR.LO, comment.substring(0, Math.min(64, comment.length())));
            }
        }
        else if (field != C_ECHO) {
            status = 0x0211;
        }
        rsp.putInt(Tag.Status, VR.US, status);
        send(pcid, rsp, null);
    }

    /**
     * Sends a command, and its data set when given, in P-DATA PDUs no longer than the peer takes.
     */
    private void send(int pcid, DicomObject cmd, DicomObject dataset) throws IOException {
        cmd.remove(Tag.CommandGroupLength);
        cmd.putInt(Tag.CommandGroupLength, VR.UL, encode(cmd, UID.ImplicitVRLittleEndian).length);
        synchronized (out) {
            sendFragments(pcid, encode(cmd, UID.ImplicitVRLittleEndian), 1);
            if (dataset != null) {
                sendFragments(pcid, encode(dataset, contexts.get(pcid)[1]), 0);
            }
        }
    }

    private static byte[] encode(DicomObject object, String tsuid) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DicomOutputStream(bytes).writeDataset(object, tsuid);
        return bytes.toByteArray();
    }

    private void sendFragments(int pcid, byte[] bytes, int command) throws IOException {
        int max = peerMaxPDU - 6;
        int offset = 0;
        do {
            int length = Math.min(max, bytes.length - offset);
            boolean last = offset + length == bytes.length;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(body);
            d.writeInt(length + 2);
            d.write(pcid);
            d.write(command | (last ? 2 : 0));
            d.write(bytes, offset, length);
            writePDU(0x04, body.toByteArray());
            offset += length;
        } while (offset < bytes.length);
    }

    /**
     * Sends a request and registers the handler of its responses; returns its message ID.
     */
    private int invoke(String cuid, int field, int priority, DicomObject keys, String destination,
            DimseRSPHandler handler) throws IOException {
        int pcid = contextFor(cuid);
        int id;
        synchronized (this) {
            if (closed || releasing) {
                throw new IOException("Association closed");
            }
            lastMessageID = (lastMessageID % 0xFFFF) + 1;
            id = lastMessageID;
            pending.put(id, handler);
        }
        DicomObject rq = new BasicDicomObject();
        rq.putString(Tag.AffectedSOPClassUID, VR.UI, cuid);
        rq.putInt(Tag.CommandField, VR.US, field);
        rq.putInt(Tag.MessageID, VR.US, id);
        if (keys != null) {
            rq.putInt(Tag.Priority, VR.US, priority);
        }
        if (destination != null) {
            rq.putString(Tag.MoveDestination, VR.AE, destination);
        }
        rq.putInt(Tag.CommandDataSetType, VR.US, keys == null ? 0x0101 : 0);
        send(pcid, rq, keys);
        return id;
    }

    /**
     * Sends a C-ECHO and returns its response command.
     */
    public DicomObject cecho() throws IOException, InterruptedException {
        Responses rsp = new Responses();
        invoke(UID.VerificationSOPClass, C_ECHO, 0, null, null, rsp);
        rsp.next();
        return rsp.getCommand();
    }

    /**
     * Sends a C-FIND and returns its responses, to be read as they arrive.
     */
    public DimseRSP cfind(String cuid, int priority, DicomObject keys) throws IOException {
        Responses rsp = new Responses();
        rsp.messageID = invoke(cuid, C_FIND, priority, keys, null, rsp);
        rsp.cuid = cuid;
        return rsp;
    }

    /**
     * Sends a C-GET; each response goes to the handler. The instances come as C-STORE requests
     * to the storage service of the local AE.
     */
    public void cget(String cuid, int priority, DicomObject keys, DimseRSPHandler handler) throws IOException {
        invoke(cuid, C_GET, priority, keys, null, handler);
    }

    /**
     * Sends a C-MOVE to the destination AE given; each response goes to the handler.
     */
    public void cmove(String cuid, int priority, DicomObject keys, String destination,
            DimseRSPHandler handler) throws IOException {
        invoke(cuid, C_MOVE, priority, keys, destination, handler);
    }

    void cancel(String cuid, int messageID) throws IOException {
        DicomObject rq = new BasicDicomObject();
        rq.putInt(Tag.CommandField, VR.US, C_CANCEL);
        rq.putInt(Tag.MessageIDBeingRespondedTo, VR.US, messageID);
        rq.putInt(Tag.CommandDataSetType, VR.US, 0x0101);
        send(contextFor(cuid), rq, null);
    }

    /**
     * Waits until every request sent has had its final response, or the association ends.
     */
    public synchronized void waitForDimseRSP() throws InterruptedException {
        while (!pending.isEmpty() && !closed) {
            wait();
        }
    }

    /**
     * Releases the association. Called from a response handler, it sends the request and lets
     * the reader thread take the answer; elsewhere it waits for the answer, ten seconds at most.
     */
    public void release(boolean waitForRSP) throws InterruptedException {
        boolean onReader = Thread.currentThread() == reader;
        if (waitForRSP && !onReader) {
            waitForDimseRSP();
        }
        synchronized (this) {
            if (closed || releasing) {
                return;
            }
            releasing = true;
        }
        try {
            writePDU(0x05, new byte[4]);
        }
        catch (IOException e) {
            closeSocket();
            return;
        }
        if (onReader) {
            return;
        }
        synchronized (this) {
            long end = System.currentTimeMillis() + 10000;
            while (!closed && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        closeSocket();
    }

    /**
     * Sends an A-ABORT and closes the connection.
     */
    public void abort() {
        try {
            writePDU(0x07, new byte[4]);
        }
        catch (IOException e) {
            // closing anyway
        }
        closeSocket();
    }

    private void closeSocket() {
        List<DimseRSPHandler> waiting;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            waiting = new ArrayList<DimseRSPHandler>(pending.values());
            pending.clear();
            notifyAll();
        }
        try {
            socket.close();
        }
        catch (IOException e) {
            // already closed
        }
        for (DimseRSPHandler handler : waiting) {
            handler.onClosed(this);
        }
    }

    /**
     * The responses to a C-ECHO or C-FIND, queued as they arrive.
     */
    private class Responses extends DimseRSPHandler implements DimseRSP {
        private final List<DicomObject[]> queue = new ArrayList<DicomObject[]>();
        private DicomObject[] current = new DicomObject[2];
        private boolean finalRead = false;
        private boolean ended = false;
        int messageID = 0;
        String cuid = null;

        @Override
        public synchronized void onDimseRSP(Association as, DicomObject cmd, DicomObject data) {
            queue.add(new DicomObject[] { cmd, data });
            notifyAll();
        }

        @Override
        protected synchronized void onClosed(Association as) {
            ended = true;
            notifyAll();
        }

        @Override
        public synchronized boolean next() throws IOException, InterruptedException {
            if (finalRead) {
                return false;
            }
            while (queue.isEmpty()) {
                if (ended) {
                    throw new IOException("Association closed before the final response");
                }
                wait();
            }
            current = queue.remove(0);
            int status = current[0].getInt(Tag.Status);
            finalRead = status != 0xFF00 && status != 0xFF01;
            return true;
        }

        @Override
        public synchronized DicomObject getCommand() {
            return current[0];
        }

        @Override
        public synchronized DicomObject getDataset() {
            return current[1];
        }

        @Override
        public void cancel(Association a) throws IOException {
            a.cancel(cuid, messageID);
        }
    }
}
