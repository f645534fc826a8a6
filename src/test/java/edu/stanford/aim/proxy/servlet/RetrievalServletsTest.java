/*
 * Drives the proxy over HTTP against a started fixture. Each retrieval is launched through
 * StartRetrieval, found by its returned id in the RetrievalManager kept in the servlet context,
 * and polled until its completion status leaves 0; the files it wrote under upload are checked
 * after that. The storage tests first push three samples to the proxy with storescu and copy the
 * resulting study folders into storage, then read the Restful search, frame, image and instance
 * endpoints. The static fixture is started once before the tests and stopped after them all, so
 * stored files and listed operations from one test stay visible to the next.
 */
package edu.stanford.aim.proxy.servlet;

import static edu.stanford.aim.proxy.Fixture.CT_SERIES;
import static edu.stanford.aim.proxy.Fixture.CT_STUDY;
import static edu.stanford.aim.proxy.Fixture.MR_SERIES;
import static edu.stanford.aim.proxy.Fixture.MR_STUDY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.stanford.aim.proxy.Fixture;
import edu.stanford.aim.proxy.retrieve.RetrievalInstance;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * StartRetrieval with C-GET and C-MOVE, the operations pages, and the listings and images of
 * the local storage filled by those retrievals.
 */
public class RetrievalServletsTest {
	private static Fixture fixture;
	/**
	 * Retrieved files land here: C-GET results in temp- subfolders, C-STORE results in a tree of
	 * study and series folders.
	 */
	private static File upload;

	@BeforeClass
	public static void start() throws Exception {
		fixture = Fixture.started(true, true);
		upload = new File(fixture.dir, "upload");
	}

	@AfterClass
	public static void stop() throws Exception {
		fixture.stop();
	}

	/** Starts a retrieval and waits until it has finished its sub-operations. */
	private static RetrievalInstance retrieve(String query) throws Exception {
		String answer = fixture.get("/StartRetrieval?" + query);
		// The answer must be exactly { "id":"<digits>" }; stripping every non-digit then leaves
		// the id, so { "id":"17" } gives 17.
		assertTrue(answer, answer.matches("\\{ \"id\":\"\\d+\" \\}"));
		String id = answer.replaceAll("\\D", "");
		// The id keys the manager's list of retrievals, which the servlets share through the
		// context attribute "manager".
		final RetrievalInstance instance = ((RetrievalManager) fixture.context().getAttribute("manager")).getList().get(id);
		// Status 0 is read as still running; the test below expects 1 once a retrieval succeeds
		// and 2 when its source can't be reached.
		assertTrue(Fixture.waitFor(() -> instance.getCompletionStatus() != 0));
		return instance;
	}

	private static File stored(String study, String series, String instance) {
		return new File(upload, (study + "/" + series + "/" + instance).replace('.', '_') + ".dcm");
	}

	@Test
	public void startRetrievalGetsAndMovesTheInstancesAsked() throws Exception {
		RetrievalInstance get = retrieve("METHOD=cget&LEVEL=series&STUDYUID=" + CT_STUDY + "&SERIESUID=" + CT_SERIES);
		// A series-level C-GET of the CT series completes one operation per instance, two here.
		assertEquals(1, get.getCompletionStatus());
		assertEquals(2, get.getOperationsCompleted());
		// C-GET output goes to a temp- folder instead of the study tree; the first instance is
		// checked as its .dcm and the second as its frame-0 PNG.
		File[] temp = upload.listFiles((d, name) -> name.startsWith("temp-"));
		assertTrue(new File(temp[0], "2_25_30211_1_1_1.dcm").isFile() && new File(temp[0], "2_25_30211_1_1_2_frame_0.png").isFile());

		// A study-level C-MOVE to the proxy's own title PROXYSERVER sends the instance back into
		// the study tree of upload, in one operation.
		RetrievalInstance move = retrieve("METHOD=cmove&DEST=PROXYSERVER&LEVEL=study&STUDYUID=" + MR_STUDY);
		assertEquals(1, move.getOperationsCompleted());
		assertTrue(stored(MR_STUDY, MR_SERIES, MR_SERIES + ".1").isFile());

		RetrievalInstance image = retrieve("METHOD=cmove&DEST=PROXYSERVER&LEVEL=image&STUDYUID=" + CT_STUDY
			+ "&SERIESUID=" + CT_SERIES + "&INSTANCEUID=" + CT_SERIES + ".2");
		// The series holds two instances; only the one named is moved.
		assertEquals(1, image.getOperationsTotal());
		assertTrue(stored(CT_STUDY, CT_SERIES, CT_SERIES + ".2").isFile());

		// Without METHOD no retrieval starts and the id reads "error", so it is not polled.
		assertTrue(fixture.get("/StartRetrieval?LEVEL=study&STUDYUID=" + MR_STUDY).contains("\"id\":\"error\""));
		// A source that can't be reached fails the retrieval, and does not leave it running.
		String unreachable = "SOURCE=ACRDCM4CHEE@127.0.0.1:" + Fixture.freePort() + "&LEVEL=study&STUDYUID=" + MR_STUDY;
		// Both methods must end in status 2; if either stayed at 0, retrieve would wait on it and
		// fail its assertion.
		assertEquals(2, retrieve("METHOD=cget&" + unreachable).getCompletionStatus());
		assertEquals(2, retrieve("METHOD=cmove&DEST=PROXYSERVER&" + unreachable).getCompletionStatus());

		// ShowOperations lists the retrievals with their method in a table cell; with ID it shows
		// the log of one retrieval, and /Restful/operations gives the list as JSON.
		String operations = fixture.get("/ShowOperations");
		assertTrue(operations.contains("<td>cget</td>") && operations.contains("<td>cmove</td>"));
		assertTrue(fixture.get("/ShowOperations?ID=" + get.getId()).contains("C-GET request at"));
		String json = fixture.get("/Restful/operations");
		assertTrue(json.contains("\"id\":\"" + move.getId() + "\",") && json.contains("\"method\":\"cmove\""));
	}

	/** Copies the organised upload folder (filled by C-STORE) into the storage folder. */
	private static void fillStorage() throws Exception {
		// storescu sends the three samples to the proxy's listening port under the called title
		// PROXYSERVER, and the proxy files them into upload by study and series.
		Fixture.run(fixture.dir, "storescu", "-aec", "PROXYSERVER", "127.0.0.1", Integer.toString(fixture.listenPort),
			fixture.sample("ct1").getPath(), fixture.sample("ct2").getPath(), fixture.sample("mr1").getPath());
		// Each study folder is found as the grandparent of a stored path, where "x" is only a
		// placeholder instance name; cp -r then copies both folders into storage.
		Fixture.run(fixture.dir, "cp", "-r", stored(CT_STUDY, CT_SERIES, "x").getParentFile().getParent(),
			stored(MR_STUDY, MR_SERIES, "x").getParentFile().getParent(), new File(fixture.dir, "storage").getPath());
	}

	@Test
	public void localStorageIsSearchedAndServedAsImages() throws Exception {
		fillStorage();
		// Without type and value every local study is listed; PatientID PID002 keeps only the MR
		// study.
		String studies = fixture.get("/Restful/search/server/local");
		assertTrue(studies.contains(CT_STUDY) && studies.contains(MR_STUDY));
		String narrowed = fixture.get("/Restful/search/server/local?type=PatientID&value=PID002");
		assertTrue(narrowed.contains(MR_STUDY) && !narrowed.contains(CT_STUDY));
		// Drilling down, a study gives its series and a series gives its instances.
		assertTrue(fixture.get("/Restful/search/server/local/study/" + CT_STUDY).contains("\"SeriesInstanceUID\":\"" + CT_SERIES + "\""));
		String instances = fixture.get("/Restful/search/server/local/study/" + CT_STUDY + "/series/" + CT_SERIES);
		assertTrue(instances.contains(CT_SERIES + ".1") && instances.contains(CT_SERIES + ".2"));
		// The frames of the MR series come back numbered from 1, with slice location and elapsed
		// time as decimal text such as 13.0 and 40.0.
		String frames = fixture.get("/Restful/frames/server/local/study/" + MR_STUDY + "/series/" + MR_SERIES);
		assertTrue(frames.contains("\"FrameNumber\":\"1\"") && frames.contains("\"FrameNumber\":\"2\""));
		assertTrue(frames.contains("\"SliceLocation\":\"13.0\""));
		assertTrue(frames.contains("\"ElapsedTime\":\"40.0\""));

		String mr = "/server/local/study/" + MR_STUDY + "/series/" + MR_SERIES + "/instance/" + MR_SERIES + ".1";
		// The MR frame is 3 pixels wide and 2 high, in the default JPEG and in the windowed type.
		assertEquals(3, ImageIO.read(new ByteArrayInputStream(fixture.bytes("/Restful/jpeg" + mr))).getWidth());
		assertEquals(2, ImageIO.read(new ByteArrayInputStream(fixture.bytes("/Restful/jpeg" + mr + "?type=windowed"))).getHeight());
		// packedpng stores a 16-bit value in the red and green bytes of a pixel: shifting the ARGB
		// int right by 8 and masking with 0xFFFF gives red * 256 + green.
		int packed = ImageIO.read(new ByteArrayInputStream(fixture.bytes("/Restful/jpeg" + mr + "/frame/1?type=packedpng"))).getRGB(0, 0);
		assertEquals(0xFFFF, (packed >> 8) & 0xFFFF);
		assertEquals(3, ImageIO.read(new ByteArrayInputStream(fixture.bytes("/Restful/jpeg" + mr + "/frame/1?type=prepacked"))).getWidth());
		// Worked size for this 3 by 2 frame: 2 * (6 + 3*2 + 2) = 28 bytes, with byte 4 expected to
		// hold 16.
		byte[] raw = fixture.bytes("/Restful/jpeg" + mr + "/frame/1?type=binary");
		assertEquals(2 * (6 + 3 * 2 + 2), raw.length);
		assertEquals(16, raw[4]);
		byte[] file = fixture.bytes("/Restful/instance" + mr);
		// The instance endpoint returns the stored file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(fixture.dir, "storage/2_25_30212_1/2_25_30212_1_1/2_25_30212_1_1_1.dcm").toPath()), file);
		// An instance that is not stored makes the image endpoint answer with status 500.
		fixture.get("/Restful/jpeg/server/local/study/1/series/2/instance/3");
		assertEquals(500, fixture.lastStatus);
	}

	@Test
	public void signedValuesAreAdjustedInThePackedPngAndRawData() throws Exception {
		fillStorage();
		String ct = "/Restful/jpeg/server/local/study/" + CT_STUDY + "/series/" + CT_SERIES + "/instance/" + CT_SERIES + ".1";
		// The first stored value is 0 and the signed 12-bit data are adjusted by 2048.
		int packed = ImageIO.read(new ByteArrayInputStream(fixture.bytes(ct + "?type=packedpng"))).getRGB(0, 0);
		// A stored 0 plus the 2048 offset reads back as 2048 from red and green.
		assertEquals(2048, (packed >> 8) & 0xFFFF);
		byte[] raw = fixture.bytes(ct + "?type=binary");
		// The values are 16-bit and low byte first; & 0xFF keeps Java's signed bytes from
		// sign-extending, so bytes 0x00 and 0x08 give 0x0800, which is 2048.
		assertEquals(2048, (raw[10] & 0xFF) | (raw[11] & 0xFF) << 8);
		// 0x0FFF in 12 bits is -1, adjusted to 2047.
		assertEquals(2047, (raw[12 + 24] & 0xFF) | (raw[12 + 25] & 0xFF) << 8);
	}
}
