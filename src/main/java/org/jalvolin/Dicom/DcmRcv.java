package org.jalvolin.Dicom;

import java.io.File;
import java.io.IOException;

import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;

/**
 * The C-STORE and C-ECHO receiver: listens on a port for associations called to its AE title
 * and stores each instance through its storage provider into its directory.
 */
public class DcmRcv {

    protected String deviceName;
    protected String aeTitle;
    protected String bindAddress;
    protected int port;
    protected String directory;
    protected StorageProvider provider;
    protected NetworkConnection connection = null;
    protected Logger logger = Logger.getLogger(DcmRcv.class);

    /**
     * @param bindAddress the address to listen on, or null for all
     */
    public DcmRcv(String deviceName, String aeTitle, String bindAddress, int port, String directory,
            StorageProvider provider) {
        this.deviceName = deviceName;
        this.aeTitle = aeTitle;
        this.bindAddress = bindAddress;
        this.port = port;
        this.directory = directory;
        this.provider = provider;
    }

    public void setLogger(Logger value) {
        logger = value;
    }

    public void start() throws IOException {
        provider.setDataDirectory(new File(directory));
        NetworkApplicationEntity ae = new NetworkApplicationEntity(aeTitle);
        provider.register(ae);
        connection = new NetworkConnection(bindAddress, port);
        connection.bind(ae);
        logger.info(deviceName + ": C-STORE SCP " + aeTitle + " listening on port " + port + ", storing in " + directory);
    }

    public void stop() {
        if (connection != null) {
            connection.unbind();
            connection = null;
            logger.info(deviceName + ": C-STORE SCP " + aeTitle + " stopped");
        }
    }
}
