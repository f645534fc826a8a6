/*
 * Runs the query, echo and listing servlets of the web application against the archive, which
 * holds two studies, a CT and an MR. The checks look at the JSON or HTML returned. All tests share
 * one Fixture with both the archive and the web application started, and they judge responses by
 * substrings or by counting occurrences of a field name. Some requests name the server through
 * archive, while others leave it out and use the one configured in proxy-config.properties.
 */
package edu.stanford.aim.proxy.servlet;

import static edu.stanford.aim.proxy.Fixture.CT_SERIES;
import static edu.stanford.aim.proxy.Fixture.CT_STUDY;
import static edu.stanford.aim.proxy.Fixture.MR_SERIES;
import static edu.stanford.aim.proxy.Fixture.MR_STUDY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.stanford.aim.proxy.Fixture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The query, echo and listing jobs against the archive stand-in: JsonDicomQuery, JsonImageList,
 * JsonServerList, EchoTest, /Restful search, frames, echo and servers, ExtraPath, TestMove and
 * AppenderTest.
 */
public class QueryServletsTest {
	private static Fixture fixture;
	private static String archive;

	@BeforeClass
	public static void start() throws Exception {
		fixture = Fixture.started(true, true);
		archive = "ACRDCM4CHEE@127.0.0.1:" + fixture.archivePort;
	}

	@AfterClass
	public static void stop() throws Exception {
		fixture.stop();
	}

	/**
	 * Counts literal occurrences: quote disables regex meaning, and the -1 limit keeps trailing
	 * empty pieces, so "a,b," split on "," gives 3 pieces and 2 matches.
	 */
	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void jsonDicomQueryListsEachLevel() throws Exception {
		// Without SERVER the configured archive is queried, and both patients' studies appear.
		String studies = fixture.get("/JsonDicomQuery?LEVEL=STUDY");
		assertTrue(studies.contains("\"PatientID\":\"PID001\"") && studies.contains("\"PatientID\":\"PID002\""));
		String one = fixture.get("/JsonDicomQuery?SERVER=" + archive + "&LEVEL=STUDY&TYPE=PatientID&VALUE=PID002");
		assertEquals(1, count(one, "\"StudyInstanceUID\""));
		assertTrue(one.contains(MR_STUDY));
		String series = fixture.get("/JsonDicomQuery?SERVER=" + archive + "&LEVEL=SERIES&STUDYUID=" + CT_STUDY);
		assertTrue(series.contains("\"SeriesInstanceUID\":\"" + CT_SERIES + "\""));
		String images = fixture.get("/JsonDicomQuery?SERVER=" + archive + "&LEVEL=IMAGE&STUDYUID=" + CT_STUDY + "&SERIESUID=" + CT_SERIES);
		assertEquals(2, count(images, "\"SOPInstanceUID\""));
		// Images come back in instance-number order.
		assertTrue(images.indexOf("\"InstanceNumber\":\"1\"") < images.indexOf("\"InstanceNumber\":\"2\""));
		// Without a LEVEL the servlet answers with an error object.
		assertTrue(fixture.get("/JsonDicomQuery").startsWith("{ \"id\":\"error\" }"));
	}

	@Test
	public void jsonImageListListsTheFramesOfTheSeries() throws Exception {
		String frames = fixture.get("/JsonImageList?DicomServer=" + archive + "&StudyUID=" + MR_STUDY + "&SeriesUID=" + MR_SERIES);
		// The MR series holds one two-frame image, so there is one WADO URL per frame, while the
		// CT series lists its two instances by objectUID.
		assertEquals(2, count(frames, "\"WadoUrl\""));
		assertTrue(frames.indexOf("&frameNumber=1\"") < frames.indexOf("&frameNumber=2\""));
		String instances = fixture.get("/JsonImageList?DicomServer=" + archive + "&StudyUID=" + CT_STUDY + "&SeriesUID=" + CT_SERIES);
		assertEquals(2, count(instances, "\"WadoUrl\""));
		assertTrue(instances.contains("objectUID=" + CT_SERIES + ".1\"") && instances.contains("objectUID=" + CT_SERIES + ".2\""));
	}

	@Test
	public void serverListsNameTheConfiguredServers() throws Exception {
		String json = fixture.get("/JsonServerList");
		assertTrue(json.contains("\"Name\":\"archive.properties\",\"Type\":\"Server\""));
		assertTrue(json.contains("\"Name\":\"local.properties\",\"Type\":\"Local\""));
		// A file added while running is listed on the next request, with its quotes escaped by
		// backslashes in the JSON.
		Fixture.write(new java.io.File(fixture.config, "etc/server/quoted.properties"), "Type=Local\nDescription=The \"old\" store\n");
		assertTrue(fixture.get("/JsonServerList").contains("\"Description\":\"The \\\"old\\\" store\""));
		String restful = fixture.get("/Restful/servers");
		// /Restful/servers names each server without the .properties suffix.
		assertTrue(restful.contains("\"Name\":\"archive\",\"Type\":\"Server\",\"DicomServerAETitle\":\"ACRDCM4CHEE\""));
	}

	@Test
	public void echoAnswersStatusZeroAndFailsOnAClosedPort() throws Exception {
		// Status US [0] is the echo response's status element as the page prints it.
		assertTrue(fixture.get("/EchoTest?SERVER=" + archive).contains("Status US [0]"));
		assertTrue(fixture.get("/Restful/echo").contains("\"Status\":\"0\""));
		// freePort returns a port whose socket was just closed, so nothing listens there and the
		// echo must fail with HTTP 500.
		int closed = Fixture.freePort();
		fixture.get("/EchoTest?SERVER=ACRDCM4CHEE@127.0.0.1:" + closed);
		assertEquals(500, fixture.lastStatus);
		assertTrue(fixture.get("/Restful/echo/server/ACRDCM4CHEE@127.0.0.1:" + closed).startsWith("{ \"result\":\"failure\""));
	}

	@Test
	public void restfulSearchesTheArchive() throws Exception {
		String studies = fixture.get("/Restful/search/server/archive");
		assertEquals(2, count(studies, "\"StudyInstanceUID\""));
		String series = fixture.get("/Restful/search/study/" + CT_STUDY);
		assertTrue(series.contains("\"SeriesInstanceUID\":\"" + CT_SERIES + "\""));
		String instances = fixture.get("/Restful/search/study/" + CT_STUDY + "/series/" + CT_SERIES);
		assertEquals(2, count(instances, "\"SOPInstanceUID\""));
		String frames = fixture.get("/Restful/frames/study/" + MR_STUDY + "/series/" + MR_SERIES);
		assertTrue(frames.startsWith("{ \"result\":\"success\""));
		assertEquals(2, count(frames, "\"SOPInstanceUID\""));
		assertTrue(frames.contains("\"FrameNumber\":\"1\"") && frames.contains("\"FrameNumber\":\"2\""));
		// frames needs a series UID and reports its absence rather than listing the study.
		assertTrue(fixture.get("/Restful/frames/study/" + MR_STUDY).contains("Series instance UID not supplied"));
	}

	@Test
	public void extraPathShowsTheNamedServer() throws Exception {
		// The path segments after the servlet name select the server archive and study 1.2.3.
		String page = fixture.get("/ExtraPath/search/server/archive/study/1.2.3");
		assertTrue(page.contains("<li>DicomServerAETitle : ACRDCM4CHEE</li>"));
		assertTrue(page.contains("Study instance UID: 1.2.3"));
		// A path that names no known operation is answered with HTTP 500.
		fixture.get("/ExtraPath/unknown");
		assertEquals(500, fixture.lastStatus);
	}

	@Test
	public void testMoveCountsTheInstancesOfTheSeries() throws Exception {
		String page = fixture.get("/TestMove?DicomServer=" + archive + "&StudyUID=" + CT_STUDY + "&SeriesUID=" + CT_SERIES);
		// The page has one table row per SOP class UID with its instance count, and the CT series
		// gives two instances of one class.
		assertTrue(page.contains("<tr><td>1.2.840.10008.5.1.4.1.1.2</td><td>2</td></tr>"));
	}

	@Test
	public void appenderTestListsTheLogFiles() throws Exception {
		String page = fixture.get("/AppenderTest");
		// The page lists log files by canonical path, so the expected paths are made canonical
		// too.
		assertTrue(page.contains(new java.io.File(fixture.dir, "logs/proxy.log").getCanonicalPath()));
		assertTrue(page.contains(new java.io.File(fixture.dir, "logs/audit.log").getCanonicalPath()));
	}
}
