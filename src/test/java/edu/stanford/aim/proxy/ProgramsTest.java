/*
 * Exercises parts of the proxy that run without the servlet container. These are a C-GET retrieval
 * through DicomRetrieveFactory, the TestFunctions queries, WadoProcessor's parameter checks,
 * PropertiesFile round trips, ChangeSuffixes, the AuditLogTest program and the self-check main
 * methods. One Fixture, with only the archive started, is shared by all tests through the
 * class-level setup and teardown, and the tests write into separate subfolders of its folder.
 * Printed output is captured either by swapping System.out or by running a main in a separate JVM
 * through Fixture.runMain.
 */
package edu.stanford.aim.proxy;

import static edu.stanford.aim.proxy.Fixture.CT_SERIES;
import static edu.stanford.aim.proxy.Fixture.CT_STUDY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.stanford.aim.proxy.auditlog.AuditLogTest;
import edu.stanford.aim.proxy.retrieve.AbstractRetrievalInstance;
import edu.stanford.aim.proxy.retrieve.DicomRetrieveFactory;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;
import edu.stanford.aim.proxy.servlet.files.WadoProcessor;
import edu.stanford.aim.proxy.tests.TestFunctions;
import edu.stanford.aim.proxy.tools.ChangeSuffixes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The public calls and command-line programs that have no servlet.
 */
public class ProgramsTest {
	/**
	 * Created once in start and removed in stop, so every test here sees the same archive and
	 * folder.
	 */
	private static Fixture fixture;
	/**
	 * Server description in the AET@host:port form that RetrievalManager and TestFunctions take,
	 * built from the archive's free port.
	 */
	private static String archive;

	@BeforeClass
	public static void start() throws Exception {
		fixture = Fixture.started(true, false);
		archive = "ACRDCM4CHEE@127.0.0.1:" + fixture.archivePort;
	}

	@AfterClass
	public static void stop() throws Exception {
		fixture.stop();
	}

	/** Runs the code and returns what it printed to standard output. */
	private static String printed(Runnable code) {
		// System.out is global, so it is restored in finally even when the code throws; otherwise
		// later output would keep going into this buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With autoflush on, each println is pushed into the byte buffer right away.
		System.setOut(new PrintStream(out, true));
		try {
			code.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void retrieveFactoryGetsASeries() throws Exception {
		RetrievalManager manager = new RetrievalManager();
		manager.setDefaultSource(archive);
		manager.setDefaultSourceMethod("cget");
		manager.setLocalAET("PROXYSERVER");
		// Retrieved files go to a dedicated factory folder, so the count below sees only this
		// retrieval.
		manager.setUploadFilePath(new File(fixture.dir, "factory").getPath());
		manager.setStorageFilePath(fixture.dir.getPath());
		final AbstractRetrievalInstance retrieval = new DicomRetrieveFactory(manager).retrieveAllImagesForSeries(CT_STUDY, CT_SERIES);
		// The retrieval runs asynchronously and its completion status stays 0 while running, so
		// the test polls up to ten seconds for a non-zero value.
		assertTrue(Fixture.waitFor(() -> retrieval.getCompletionStatus() != 0));
		assertEquals(2, retrieval.getOperationsCompleted());
		// temp[0] is the first entry created under factory, and it must hold both images of the CT
		// series as .dcm files.
		File[] temp = new File(fixture.dir, "factory").listFiles();
		assertEquals(2, temp[0].list((d, name) -> name.endsWith(".dcm")).length);
	}

	@Test
	public void testFunctionsListStudiesAndTheirSeries() throws Exception {
		// The archive holds two studies, the CT and the MR one.
		assertEquals(2, TestFunctions.listStudies(archive).getList().size());
		// dumpSeries prints rather than returns, so its checked exceptions are wrapped to fit
		// Runnable and its output is captured.
		String series = printed(() -> {
			try {
				TestFunctions.dumpSeries(archive);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(series.contains("SeriesInstanceUID: " + CT_SERIES));
		assertTrue(series.contains("Modality: MR"));
	}

	/**
	 * Builds a request whose every method returns parameters.get(args[0]), so only calls that take
	 * a parameter name as first argument, such as getParameter, give meaningful answers.
	 */
	private static HttpServletRequest request(final Map<String, String> parameters) {
		return (HttpServletRequest) Proxy.newProxyInstance(ProgramsTest.class.getClassLoader(),
			new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> parameters.get(args[0]));
	}

	@Test
	public void wadoProcessorChecksTheRequest() throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("requestType", "WADO");
		parameters.put("seriesUID", "1.2.3");
		parameters.put("objectUID", "1.2.3.4");
		// Spaces around the rows value are accepted, as the later successful call shows; a unit
		// suffix is not.
		parameters.put("rows", " 512 ");
		WadoProcessor processor = new WadoProcessor(new RetrievalManager());
		try {
			// A null response is passed because only the request checks are under test; the
			// missing studyUID must be rejected with this exact message.
			processor.generateFile(request(parameters), null);
			fail("no study UID");
		} catch (ServletException e) {
			assertEquals("Study Instance UID may not be null", e.getMessage());
		}
		parameters.put("studyUID", "1.2");
		// With the study UID present and rows " 512 ", the call completes without an exception.
		processor.generateFile(request(parameters), null);
		parameters.put("rows", "512px");
		try {
			processor.generateFile(request(parameters), null);
			fail("rows not a number");
		} catch (ServletException e) {
			// The parse failure of "512px" reaches the caller as the cause of a ServletException,
			// not as a bare NumberFormatException.
			assertTrue(e.getCause() instanceof NumberFormatException);
		}
	}

	@Test
	public void propertiesFileReadsEditsAndWritesBack() throws Exception {
		File file = new File(fixture.dir, "test.properties");
		// Covers a comment line, spaces around the separator and a value containing '=', which
		// must be split only at the first '='.
		Fixture.write(file, "# comment\nalpha = 1\nbeta=x=y\n");
		PropertiesFile properties = new PropertiesFile(file);
		assertEquals("x=y", properties.getProperty("beta"));
		// An absent key yields an empty string, not null.
		assertEquals("", properties.getProperty("missing"));
		properties.setProperty("gamma", "3");
		properties.writeFile();
		PropertiesFile again = new PropertiesFile(file.getPath());
		assertEquals("1", again.getProperty("alpha"));
		assertEquals("3", again.getProperty("gamma"));
		// Written back before anything was read, the file keeps what it held.
		new PropertiesFile(file.getPath()).writeFile();
		assertEquals("1", new PropertiesFile(file).getProperty("alpha"));
	}

	@Test
	public void changeSuffixesRenamesDicomFilesOnly() throws Exception {
		File folder = new File(fixture.dir, "suffixes/inner");
		folder.mkdirs();
		// The sample is copied without a suffix, and ChangeSuffixes gets the parent folder, so it
		// must descend into inner and recognise DICOM by content rather than by name.
		Files.copy(fixture.sample("ct1").toPath(), new File(folder, "image").toPath());
		Fixture.write(new File(folder, "notes.txt"), "not DICOM");
		ChangeSuffixes.main(new String[] { folder.getParent() });
		assertTrue(new File(folder, "image.dcm").isFile());
		// The text file keeps its name because its content is not DICOM.
		assertTrue(new File(folder, "notes.txt").isFile());
	}

	@Test
	public void auditLogTestWritesEveryLevelAndTheQueryMessage() throws Exception {
		// AuditLogTest writes its logs relative to its working folder, so it runs in its own JVM
		// inside this folder.
		File cwd = new File(fixture.dir, "auditlog");
		cwd.mkdirs();
		assertTrue(Fixture.runMain(cwd, AuditLogTest.class).contains("log4j is configured"));
		String audit = Fixture.read(new File(cwd, "audit-test.log"));
		assertTrue(audit.contains("audit trace test") && audit.contains("audit error test"));
		// Besides the level messages, the audit log must hold the query message with the AE title
		// given as alternative user ID.
		assertTrue(audit.contains("<EventID code=\"110112\"") && audit.contains("AlternativeUserID=\"AETITLES=CCAIMARCHIVE\""));
		assertTrue(Fixture.read(new File(cwd, "normal-test.log")).contains("normal info test"));
	}

	@Test
	public void selfChecksInMainsPrintTheirResults() throws Exception {
		// Each self-check main runs in this JVM with a null argument array and is judged only by a
		// fragment of what it prints.
		assertTrue(printed(() -> RetrievalManager.main(null)).contains("DicomServerPort : 11112"));
		assertTrue(printed(() -> edu.stanford.aim.proxy.servlet.Restful.main(null)).contains("c=d"));
		// The Java literal checks for "c":"1\"2", a JSON value whose embedded quote is escaped
		// with a backslash.
		assertTrue(printed(() -> org.jalvolin.aim.displayframe.shared.MapListAdapter.main(null)).contains("\"c\":\"1\\\"2\""));
		assertTrue(printed(() -> ContextListener.main(null)).contains("Configuration file: "));
		assertTrue(printed(() -> edu.stanford.aim.proxy.servlet.JsonServerList.main(null)).contains("false b"));
		assertTrue(printed(() -> edu.stanford.aim.proxy.servlet.files.Servers.main(null)).contains("false a.properties"));
		assertTrue(printed(() -> edu.stanford.aim.proxy.servlet.files.Find.main(null)).contains("1_3_4_5_6"));
		assertTrue(printed(() -> edu.stanford.aim.proxy.servlet.files.GetJpeg.main(null))
			.contains("org.dcm4che2.imageioimpl.plugins.dcm.DicomImageReader"));
		// UserProcessing.main writes a sample account file in its working folder.
		assertTrue(Fixture.runMain(fixture.dir, org.jalvolin.aim.displayframe.processors.UserProcessing.class)
			.contains("2BD63459 ABC0F1BA 4CDA7819 05543706"));
	}
}
