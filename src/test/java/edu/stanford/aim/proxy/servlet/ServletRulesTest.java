/*
 * Checks two pieces without a running server. The first is Restful.parseQuery, which turns a query
 * string into Properties. The second is the local storage readers FileSearch and Find, run on a
 * RetrievalManager pointed at a temporary folder. That folder mixes one real DICOM instance with
 * text files named .dcm, an empty series folder and a PNG frame, and it is removed at the end.
 */
package edu.stanford.aim.proxy.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.stanford.aim.proxy.Fixture;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;
import edu.stanford.aim.proxy.servlet.files.FileSearch;
import edu.stanford.aim.proxy.servlet.files.Find;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.Test;

/**
 * The query string parser of Restful, and the local storage readers skipping what is not DICOM.
 */
public class ServletRulesTest {

	@Test
	public void queryStringsSplitIntoTrimmedPairs() {
		// A leading "?" and blanks are dropped and pairs split on & and =, with keys and values
		// trimmed: a=b and c=d stay, while "novalue" (no =) and "=x" (empty key) are dropped,
		// leaving 2 entries.
		Properties query = Restful.parseQuery("  ?  a=b  &  c  =  d&novalue&=x");
		assertEquals("b", query.getProperty("a"));
		assertEquals("d", query.getProperty("c"));
		assertEquals(2, query.size());
		assertTrue(Restful.parseQuery(null).isEmpty());
		assertTrue(Restful.parseQuery(" ? ").isEmpty());
	}

	@Test
	public void storageListingsSkipFilesThatAreNotDicom() throws Exception {
		File storage = Files.createTempDirectory("storage").toFile();
		File series = new File(storage, "2_25_1/2_25_1_1");
		series.mkdirs();
		Fixture.write(new File(storage, "2_25_9.dcm"), "not DICOM");
		new File(storage, "2_25_9").mkdirs();
		new File(storage, "2_25_8/2_25_8_1").mkdirs();
		Fixture.write(new File(storage, "2_25_9/a.dcm"), "not DICOM either");
		// The one real instance is written with file meta information in the Implicit VR Little
		// Endian transfer syntax: study 2.25.1, patient P1.
		DicomObject object = new BasicDicomObject();
		object.putString(Tag.StudyInstanceUID, VR.UI, "2.25.1");
		object.putString(Tag.SeriesInstanceUID, VR.UI, "2.25.1.1");
		object.putString(Tag.SOPInstanceUID, VR.UI, "2.25.1.1.1");
		object.putString(Tag.PatientID, VR.LO, "P1");
		java.io.FileOutputStream out = new java.io.FileOutputStream(new File(series, "2_25_1_1_1.dcm"));
		org.dcm4che2.io.DicomOutputStream dicom = new org.dcm4che2.io.DicomOutputStream(out);
		DicomObject fmi = new BasicDicomObject();
		fmi.putString(Tag.TransferSyntaxUID, VR.UI, "1.2.840.10008.1.2");
		dicom.writeFileMetaInformation(fmi);
		dicom.writeDataset(object, "1.2.840.10008.1.2");
		dicom.close();
		Fixture.write(new File(series, "2_25_1_1_1_frame_0.png"), "PNG");
		// Only the storage path is set, which is all the readers below use here.
		RetrievalManager manager = new RetrievalManager();
		manager.setStorageFilePath(storage.getPath());

		StringWriter text = new StringWriter();
		new FileSearch(manager).listStudies(new PrintWriter(text), new Properties());
		assertTrue(text.toString().startsWith("{\"result\":\"success\""));
		assertTrue(text.toString().contains("\"PatientID\":\"P1\""));
		// No "},{" means the listing holds a single study; the decoy folders 2_25_9 and 2_25_8 add
		// nothing to it.
		assertTrue(!text.toString().contains("},{"));
		StringWriter none = new StringWriter();
		new FileSearch(manager).listSeries(new PrintWriter(none), new Properties(), "2.25.7");
		// An unknown study still answers success, with an empty list padded by two spaces and the
		// same message as the study listing.
		assertEquals("{\"result\":\"success\",\"message\":\"Studies stored locally\",\"list\":[  ]}", none.toString());

		DicomObject request = new BasicDicomObject();
		request.putString(Tag.QueryRetrieveLevel, VR.CS, "IMAGE");
		request.putString(Tag.StudyInstanceUID, VR.UI, "2.25.1");
		request.putString(Tag.SeriesInstanceUID, VR.UI, "2.25.1.1");
		// Find at IMAGE level over the series gives one dataset per instance, then a last response
		// with Status 0 and no dataset, after which next() is false.
		Find find = new Find(manager, "IMAGE", request);
		assertTrue(find.next());
		assertEquals("2.25.1.1.1", find.getDataset().getString(Tag.SOPInstanceUID));
		assertTrue(find.next());
		assertEquals(0, find.getCommand().getInt(Tag.Status));
		assertEquals(null, find.getDataset());
		assertTrue(!find.next());
		Fixture.run(storage, "rm", "-rf", storage.getPath());
	}
}
