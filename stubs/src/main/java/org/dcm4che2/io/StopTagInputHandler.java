/*
 * Stand-in for the dcm4che2 class org.dcm4che2.io.StopTagInputHandler: ends the reading of a
 * DICOM stream before the given tag.
 */
package org.dcm4che2.io;

public class StopTagInputHandler {
    private final int stopTag;

    public StopTagInputHandler(int stopTag) {
        this.stopTag = stopTag;
    }

    /**
     * True when reading should stop before this top-level tag.
     */
    public boolean stopBefore(int tag) {
        return Integer.compareUnsigned(tag, stopTag) >= 0;
    }
}
