/*
 * Stand-in for the dcm4che2 class org.dcm4che2.net.NetworkApplicationEntity: an AE title and
 * the storage service registered on it.
 */
package org.dcm4che2.net;

public class NetworkApplicationEntity {
    private String aeTitle;
    private volatile CStoreSCP storageHandler = null;

    public NetworkApplicationEntity(String aeTitle) {
        this.aeTitle = aeTitle;
    }

    public String getAETitle() {
        return aeTitle;
    }

    public void setAETitle(String value) {
        aeTitle = value;
    }

    /** Makes the handler take the C-STORE requests that reach this AE. */
    public void register(CStoreSCP handler) {
        storageHandler = handler;
    }

    public CStoreSCP getStorageHandler() {
        return storageHandler;
    }
}
