/*
 * Stand-in for the dcm4che2 class org.dcm4che2.data.VRMap: the value representation of each
 * known tag, used to decode data encoded with implicit VR.
 */
package org.dcm4che2.data;

import java.util.HashMap;

/**
 * Maps tags to their VR. Unknown tags give UN, group lengths UL.
 */
public class VRMap {

    private static HashMap<Integer, VR> map = new HashMap<Integer, VR>();

    static {
        reloadVRMaps();
    }

    /**
     * Builds the map anew.
     */
    public static synchronized void reloadVRMaps() {
        HashMap<Integer, VR> working = new HashMap<Integer, VR>();
        int[] us = { Tag.CommandField, Tag.MessageID, Tag.MessageIDBeingRespondedTo, Tag.Priority,
            Tag.CommandDataSetType, Tag.Status, Tag.NumberOfRemainingSuboperations,
            Tag.NumberOfCompletedSuboperations, Tag.NumberOfFailedSuboperations,
            Tag.NumberOfWarningSuboperations, Tag.SamplesPerPixel, Tag.Rows, Tag.Columns,
            Tag.BitsAllocated, Tag.BitsStored, 0x00280102, Tag.PixelRepresentation };
        int[] ui = { Tag.AffectedSOPClassUID, 0x00000003, Tag.AffectedSOPInstanceUID,
            Tag.MediaStorageSOPClassUID, Tag.MediaStorageSOPInstanceUID, Tag.TransferSyntaxUID,
            Tag.ImplementationClassUID, Tag.SOPClassUID, Tag.SOPInstanceUID, Tag.StudyInstanceUID,
            Tag.SeriesInstanceUID, Tag.FrameOfReferenceUID };
        int[] ds = { Tag.SliceThickness, Tag.SpacingBetweenSlices, Tag.FrameTime,
            Tag.FrameTimeVector, 0x00182005, Tag.ImagePositionPatient, Tag.ImageOrientationPatient,
            0x00200030, Tag.SliceLocation, Tag.WindowCenter, Tag.WindowWidth, Tag.RescaleIntercept,
            Tag.RescaleSlope };
        int[] is = { Tag.SeriesNumber, Tag.AcquisitionNumber, Tag.InstanceNumber, 0x00201001,
            0x00201004, Tag.NumberOfPatientRelatedStudies, 0x00201202,
            Tag.NumberOfPatientRelatedInstances, Tag.NumberOfStudyRelatedSeries,
            Tag.NumberOfStudyRelatedInstances, Tag.NumberOfSeriesRelatedInstances,
            Tag.NumberOfFrames };
        int[] cs = { 0x00080005, 0x00080008, Tag.QueryRetrieveLevel, Tag.Modality,
            Tag.ModalitiesInStudy, Tag.PatientSex, Tag.PatientPosition,
            Tag.PhotometricInterpretation, Tag.SliceProgressionDirection };
        int[] lo = { Tag.ErrorComment, Tag.StudyDescription, Tag.SeriesDescription, Tag.PatientID,
            Tag.ProtocolName };
        int[] da = { Tag.StudyDate, Tag.AcquisitionDate, Tag.ContentDate, Tag.PatientBirthDate };
        int[] tm = { Tag.StudyTime, Tag.AcquisitionTime, Tag.ContentTime };
        // Only the tags grouped here and put below get a VR; dcm4che2 builds its map from the full
        // data dictionary, so in this stub any other standard tag read with implicit VR, group
        // lengths aside, gives UN and keeps its raw bytes.
        int[][] groups = { us, ui, ds, is, cs, lo, da, tm };
        VR[] vrs = { VR.US, VR.UI, VR.DS, VR.IS, VR.CS, VR.LO, VR.DA, VR.TM };
        for (int i = 0; i < groups.length; i++) {
            for (int tag : groups[i]) {
                working.put(tag, vrs[i]);
            }
        }
        working.put(Tag.MoveDestination, VR.AE);
        working.put(0x00001030, VR.AE);
        working.put(0x00080054, VR.AE);
        working.put(0x00001031, VR.US);
        working.put(Tag.FileMetaInformationVersion, VR.OB);
        working.put(Tag.AccessionNumber, VR.SH);
        working.put(Tag.StudyID, VR.SH);
        working.put(0x00020013, VR.SH);
        working.put(Tag.PatientName, VR.PN);
        working.put(0x00080090, VR.PN);
        working.put(Tag.PixelData, VR.OW);
        map = working;
    }

    /**
     * The VR of a tag: UL for a group length, UN for a tag that is not known.
     */
    public static VR vrOf(int tag) {
        VR vr = map.get(tag);
        if (vr != null) {
            return vr;
        }
        return (tag & 0xFFFF) == 0 ? VR.UL : VR.UN;
    }
}
