/*
 * Starts the archive server and the web application afresh for each test, each time in a new
 * Fixture folder with its own ports. It then checks that the context listener built a
 * RetrievalManager from the written proxy-config.properties, answers a DICOM echo, writes audit
 * messages at start and stop, and files received images under upload.
 */
package edu.stanford.aim.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 1 and 2: start and stop of the web application, and its C-STORE receiver.
 */
public class ContextListenerTest {
	private Fixture fixture;

	@Before
	public void start() throws Exception {
		fixture = Fixture.started(true, true);
	}

	@After
	public void stop() throws Exception {
		fixture.stop();
	}

	@Test
	public void startsTheReceiverAndWritesAuditMessagesAtStartAndStop() throws Exception {
		// The listener publishes the manager as the servlet context attribute "manager", and its
		// settings must match what Fixture wrote to etc/proxy-config.properties.
		RetrievalManager manager = (RetrievalManager) fixture.context().getAttribute("manager");
		assertEquals("PROXYSERVER", manager.getLocalAET());
		assertEquals(fixture.listenPort, manager.getLocalPort());
		assertEquals("ACRDCM4CHEE@127.0.0.1:" + fixture.archivePort, manager.getDefaultSource());
		// Fixture.run throws if echoscu exits non-zero, so the test fails here when the receiver
		// does not answer the association.
		Fixture.run(fixture.dir, "echoscu", "-aec", "PROXYSERVER", "127.0.0.1", Integer.toString(fixture.listenPort));
		File audit = new File(fixture.dir, "logs/audit.log");
		assertTrue(Fixture.read(audit).contains("<EventTypeCode code=\"110120\""));

		fixture.server.stop();
		assertTrue(Fixture.read(audit).contains("<EventTypeCode code=\"110121\""));
		// Binding the listen port again succeeds only if stopping the server released the
		// receiver's socket.
		new ServerSocket(fixture.listenPort).close();
	}

	@Test
	public void storesWhatItReceivesInTheUploadFolderWithAPngPerFrame() throws Exception {
		Fixture.run(fixture.dir, "storescu", "-aec", "PROXYSERVER", "127.0.0.1",
			Integer.toString(fixture.listenPort), fixture.sample("mr1").getPath());
		// The folder names are the study and series UIDs with dots turned into underscores, e.g.
		// 2.25.30212.1.1 becomes 2_25_30212_1_1, and the mr1 sample yields one PNG per frame,
		// frames 0 and 1.
		File series = new File(fixture.dir, "upload/2_25_30212_1/2_25_30212_1_1");
		assertTrue(new File(series, "2_25_30212_1_1_1.dcm").isFile());
		assertTrue(new File(series, "2_25_30212_1_1_1_frame_0.png").isFile());
		assertTrue(new File(series, "2_25_30212_1_1_1_frame_1.png").isFile());
	}
}
