/*
 * Stand-in for the dcm4che2 class org.dcm4che2.net.NetworkConnection: a host and port, to
 * connect to or to listen on for associations.
 */
package org.dcm4che2.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkConnection {
    private final String hostname;
    private final int port;
    private ServerSocket server = null;

    /**
     * @param hostname the host; for listening, the address to bind, or null for all
     */
    public NetworkConnection(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    /**
     * Listens, and accepts each association for the AE given on a thread of its own.
     */
    public synchronized void bind(final NetworkApplicationEntity ae) throws IOException {
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(hostname == null ? new InetSocketAddress(port) : new InetSocketAddress(hostname, port));
        server = socket;
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    final Socket s = socket.accept();
                    Thread worker = new Thread(() -> Association.accept(s, ae), "Association " + s.getRemoteSocketAddress());
                    worker.setDaemon(true);
                    worker.start();
                }
                catch (IOException e) {
                    // closed by unbind
                }
            }
        }, "Listener on port " + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Stops listening.
     */
    public synchronized void unbind() {
        if (server != null) {
            try {
                server.close();
            }
            catch (IOException e) {
                // already closed
            }
            server = null;
        }
    }
}
