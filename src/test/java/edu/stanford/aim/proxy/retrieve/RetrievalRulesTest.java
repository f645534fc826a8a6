/*
 * Checks, without any network, how RetrievalManager turns a server description into Properties and
 * how the response handlers of RetrievalInstanceGet and RetrievalInstanceMove map status and
 * sub-operation counts onto completion status. It also covers how status codes become text and how
 * progress is computed. Responses are built by hand with response() and passed straight to the
 * inner rspHandler of an instance, and each instance gets a Utility before its handler runs.
 */
package edu.stanford.aim.proxy.retrieve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.stanford.aim.proxy.Fixture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.DimseRSPHandler;
import org.jalvolin.Dicom.Utility;
import org.junit.Test;

/**
 * The rules that retrievals rest on: server descriptions, the status mapping of the C-GET and
 * C-MOVE response handlers, and progress.
 */
public class RetrievalRulesTest {
	/**
	 * JUnit creates a new test object for each test method, so every test gets a fresh manager;
	 * the first test changes its config dir.
	 */
	private final RetrievalManager manager = new RetrievalManager();

	/**
	 * A null status leaves the Status element out, so the tests can check how handlers treat a
	 * response with no status.
	 */
	private static DicomObject response(Integer status, int remaining, int completed) {
		DicomObject cmd = new BasicDicomObject();
		if (status != null) {
			cmd.putInt(Tag.Status, VR.US, status);
		}
		cmd.putInt(Tag.NumberOfRemainingSuboperations, VR.US, remaining);
		cmd.putInt(Tag.NumberOfCompletedSuboperations, VR.US, completed);
		return cmd;
	}

	@Test
	public void serverDataComesFromTheDescriptionOrItsFile() throws Exception {
		// AET@host:port is split into the AE title, host and port, and the entry gets Type Server.
		Properties full = manager.getServerData("ARCHIVE@host.example:11112");
		assertEquals("Server", full.getProperty("Type"));
		assertEquals("ARCHIVE", full.getProperty("DicomServerAETitle"));
		assertEquals("host.example", full.getProperty("DicomServerIP"));
		assertEquals("11112", full.getProperty("DicomServerPort"));
		// A missing port, or an empty one after the colon, falls back to 104.
		assertEquals("104", manager.getServerData("ARCHIVE@host.example").getProperty("DicomServerPort"));
		assertEquals("104", manager.getServerData("ARCHIVE@host.example:").getProperty("DicomServerPort"));

		File config = Files.createTempDirectory("config").toFile();
		new File(config, "etc/server").mkdirs();
		Fixture.write(new File(config, "etc/server/local.properties"), "Type=Local\n");
		Fixture.write(new File(config, "etc/proxy-config.properties"), "DicomServerPort=11112\n");
		manager.setConfigDir(config);
		// Once a config dir is set, a bare name such as local is read from
		// etc/server/local.properties.
		assertEquals("Local", manager.getServerData("local").getProperty("Type"));
		// A blank description still yields a Server entry.
		assertEquals("Server", manager.getServerData(" ").getProperty("Type"));
		// An empty AE title, a colon before the @ and a name with no file under etc/server each
		// raise an IOException with a message.
		for (String bad : new String[] { "@host", "a:b@host", "missing" }) {
			try {
				manager.getServerData(bad);
				fail(bad);
			} catch (IOException e) {
				assertTrue(e.getMessage().length() > 0);
			}
		}
		Fixture.run(config, "rm", "-rf", config.getPath());
	}

	@Test
	public void getResponsesSetTheCompletionStatusAndCounts() {
		// Pairs of status and expected completion status: 0 gives 1, 1 and 0xB000 give 3, failures
		// and cancel give 2, and the pending codes 0xFF00 and 0xFF01 leave it at 0.
		int[][] cases = { { 0, 1 }, { 1, 3 }, { 0xA700, 2 }, { 0xB000, 3 }, { 0xC001, 2 }, { 0x0122, 2 },
			{ 0xFE00, 2 }, { 0xFF00, 0 }, { 0xFF01, 0 } };
		for (int[] c : cases) {
			RetrievalInstanceGet get = new RetrievalInstanceGet("A@h:1", new BasicDicomObject(), manager);
			get.setUtility(new Utility("TEST"));
			// With 3 remaining and 1 completed, the total is 3 + 1 = 4 in every case, whatever the
			// status.
			get.new rspHandler().onDimseRSP(null, response(c[0], 3, 1), null);
			assertEquals(Integer.toHexString(c[0]), c[1], get.getCompletionStatus());
			assertEquals(4, get.getOperationsTotal());
			assertEquals(3, get.getOperationsRemaining());
		}
		RetrievalInstanceGet get = new RetrievalInstanceGet("A@h:1", new BasicDicomObject(), manager);
		get.setUtility(new Utility("TEST"));
		// A GET response with no status ends the retrieval with completion status 2 and records -1
		// as the last status.
		get.new rspHandler().onDimseRSP(null, response(null, 0, 0), null);
		assertEquals(2, get.getCompletionStatus());
		assertEquals(-1, get.getLastStatus());
	}

	@Test
	public void moveResponsesWithoutStatusLeaveTheRetrievalRunning() {
		RetrievalInstanceMove move = new RetrievalInstanceMove("A@h:1", "B", new BasicDicomObject(), manager);
		move.setUtility(new Utility("TEST"));
		DimseRSPHandler handler = move.new rspHandler();
		// Unlike GET, a MOVE response without status keeps completion status 0, and the total is 2
		// + 1 = 3.
		handler.onDimseRSP(null, response(null, 2, 1), null);
		assertEquals(0, move.getCompletionStatus());
		assertEquals(-1, move.getLastStatus());
		assertEquals(3, move.getOperationsTotal());
		// A later warning status ends the move with completion status 3.
		handler.onDimseRSP(null, response(0xB000, 0, 2), null);
		assertEquals(3, move.getCompletionStatus());
	}

	@Test
	public void statusCodesTranslateToText() {
		assertEquals("Success", AbstractRetrievalInstance.translateStatus(0));
		assertEquals("0x0001 - Warning", AbstractRetrievalInstance.translateStatus(1));
		assertEquals("a701 - Failure", AbstractRetrievalInstance.translateStatus(0xA701));
		assertEquals("b000 - Warning", AbstractRetrievalInstance.translateStatus(0xB000));
		assertEquals("0xFE00 - Cancel", AbstractRetrievalInstance.translateStatus(0xFE00));
		assertEquals("0xFF01 - Pending", AbstractRetrievalInstance.translateStatus(0xFF01));
		assertEquals("d000 - unknown", AbstractRetrievalInstance.translateStatus(0xD000));
	}

	@Test
	public void progressCountsEveryOutcome() {
		RetrievalInstanceMove move = new RetrievalInstanceMove("A@h:1", "B", new BasicDicomObject(), manager);
		// With all counts at zero the retrieval counts as finished, and the completion time is -1
		// before any completion is recorded.
		assertTrue(move.isFinished());
		assertEquals(-1, move.getCompletionTimeInMilliSec());
		assertEquals(0, move.percentComplete());
		move.setOperationsTotal(3);
		move.setOperationsCompleted(1);
		move.setOperationsWarning(1);
		assertFalse(move.isFinished());
		// Completed plus warning make 2 of 3, and 2 * 100 / 3 truncates to 66, so warnings count
		// toward progress.
		assertEquals(66, move.percentComplete());
		move.setOperationsFailed(1);
		// The failure brings the outcomes to 3 of 3, so the move is finished at 100 percent and
		// flagged as having an error.
		assertTrue(move.isFinished());
		assertTrue(move.hadError());
		assertEquals(100, move.percentComplete());
	}
}
