package edu.stanford.aim.proxy.tools;

import java.io.File;
import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.StopTagInputHandler;

/**
 * Reads the header of a DICOM file, up to its pixel data.
 */
public class DicomReader {

	protected DicomObject object = null;

	/**
	 * Reads the file.
	 * @param file the file to be read.
	 * @throws IOException if the file can not be read as DICOM.
	 */
	public DicomReader(File file) throws IOException {
		DicomInputStream stream = new DicomInputStream(file);
		try {
			stream.setHandler(new StopTagInputHandler(Tag.PixelData));
			object = stream.readDicomObject();
		} finally {
			stream.close();
		}
	}

	public DicomObject getDicomObject() {
		return object;
	}
}
