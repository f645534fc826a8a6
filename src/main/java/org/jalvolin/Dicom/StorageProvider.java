/*
 * Acts as the C-STORE handler of an AE once register is called. For each instance, cstore reads
 * the header from the received bytes to find the study and series UIDs, then picks the target
 * directory and file name. It writes the file meta information followed by the raw data set,
 * re-reads the stored file's header for runExtraCStoreActions, and reports to the tracker. Any
 * failure is logged, reported and returned to the sender as a DicomServiceException.
 */
package org.jalvolin.Dicom;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.io.StopTagInputHandler;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CStoreSCP;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.NetworkApplicationEntity;

/**
 * Stores each instance received by C-STORE as a DICOM file in the data directory: at
 * study/series/instance.dcm when files are organized, else at instance.dcm, the UIDs' dots as
 * underscores.
 */
public class StorageProvider implements CStoreSCP {

    protected static final String[] DEFAULT_SOP_CLASSES = { UID.CTImageStorage, UID.MRImageStorage,
        UID.ComputedRadiographyImageStorage, UID.SecondaryCaptureImageStorage };

    protected String[] sopClasses;
    /**
     * By default files go to the process's working directory.
     */
    protected File dataDirectory = new File(".");
    protected boolean organizeFiles = true;
    protected boolean useTimestamp = false;
    /**
     * The default tracker ignores every report, so cstore never needs a null check.
     */
    protected ProgressTracker tracker = new AbstractProgressTracker() {};
    private Logger debuglogger = Logger.getLogger(StorageProvider.class);

    public StorageProvider() {
        this(DEFAULT_SOP_CLASSES);
    }

    public StorageProvider(String sopClass) {
        this(new String[] { sopClass });
    }

    public StorageProvider(String[] sopClassUIDs) {
        sopClasses = sopClassUIDs;
    }

    public void setDataDirectory(File value) {
        dataDirectory = value;
    }

    public void setOrganizeFiles(boolean value) {
        organizeFiles = value;
    }

    public void setUseTimestamp(boolean value) {
        useTimestamp = value;
    }

    public void setProgressTracker(ProgressTracker value) {
        tracker = value;
    }

    /**
     * Makes this provider the C-STORE handler of the AE.
     */
    public void register(NetworkApplicationEntity ae) {
        // After this, C-STORE requests on the AE are passed to cstore.
        ae.register(this);
    }

    public String[] getSopClasses() {
        return sopClasses;
    }

    /**
     * Further work on each stored file; the data set is the file's, read up to the pixel data.
     */
    protected void runExtraCStoreActions(DicomObject dataset, File completedFile)
            throws IOException, DicomServiceException {
    }

    /**
     * Writes the instance as a Part 10 file, runs the extra actions, and reports to the tracker.
     */
    public void cstore(Association as, DicomObject rq, byte[] dataset, String tsuid, DicomObject rsp)
            throws IOException {
        // The file name comes from the command's affected instance UID, not from the data set.
        String iuid = rq.getString(Tag.AffectedSOPInstanceUID);
        try {
            DicomInputStream header = new DicomInputStream(new ByteArrayInputStream(dataset), tsuid);
            // Reading stops at the pixel data, since only the UIDs in the header are needed here.
            header.setHandler(new StopTagInputHandler(Tag.PixelData));
            DicomObject object = header.readDicomObject();
            // For example, UID 1.2.3 gives 1_2_3.dcm. With timestamps it gives 1_2_3_ followed by
            // 17 digits of yyyyMMddHHmmssSSS. Without timestamps, a second copy of the same
            // instance overwrites the first.
            String name = escape(iuid) + (useTimestamp ? "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) : "") + ".dcm";
            File directory = dataDirectory;
            if (organizeFiles) {
                // A missing study or series UID becomes a directory named "null", through escape.
                directory = new File(new File(directory, escape(object.getString(Tag.StudyInstanceUID))),
                    escape(object.getString(Tag.SeriesInstanceUID)));
            }
            directory.mkdirs();
            File file = new File(directory, name);
            DicomObject fmi = new BasicDicomObject();
            // The bytes 0 and 1 are the file meta information version of a Part 10 header.
            fmi.putBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
            fmi.putString(Tag.MediaStorageSOPClassUID, VR.UI, rq.getString(Tag.AffectedSOPClassUID));
            fmi.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
            fmi.putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
            fmi.putString(Tag.ImplementationClassUID, VR.UI, Association.IMPLEMENTATION_UID);
            DicomOutputStream out = new DicomOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            try {
                out.writeFileMetaInformation(fmi);
                // The data set bytes are copied as received, so the file's content stays in the
                // transfer syntax recorded in the meta information.
                out.write(dataset);
            }
            finally {
                out.close();
            }
            // The file is read back from disk, so the extra actions see what was actually stored.
            DicomInputStream in = new DicomInputStream(file);
            in.setHandler(new StopTagInputHandler(Tag.PixelData));
            DicomObject stored = in.readDicomObject();
            in.close();
            runExtraCStoreActions(stored, file);
            debuglogger.info("Stored " + file.getPath() + " from " + as.getCallingAET());
            tracker.success(file.getPath());
            // Status 0 tells the sender the store succeeded.
            rsp.putInt(Tag.Status, VR.US, 0);
        }
        catch (Exception e) {
            debuglogger.error("Unable to store " + iuid + ": " + e.getClass().getName() + " " + e.getMessage());
            tracker.failure(e.getMessage());
            // Status 0xA700 is the DICOM "refused: out of resources" class. A
            // DicomServiceException keeps its own status.
            throw e instanceof DicomServiceException ? (DicomServiceException) e
                : new DicomServiceException(0xA700, e.getClass().getName() + " " + e.getMessage());
        }
    }

    protected static String escape(String uid) {
        // String.valueOf turns null into "null" instead of throwing.
        return String.valueOf(uid).replace('.', '_');
    }
}
