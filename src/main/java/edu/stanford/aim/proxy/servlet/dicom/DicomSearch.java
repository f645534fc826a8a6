/*
 * Serves two kinds of listings from one set of server properties. Network listings and the C-ECHO
 * turn the DicomServerAETitle, DicomServerIP and DicomServerPort properties into an AET@IP:port
 * text and hand it to the inherited listing methods. The listFile methods ignore the properties
 * and query the local store instead. They build a key object, stamp it with the query level in
 * listFiles, and pass it to a Find whose results are shaped as a map list or a frame list.
 */
package edu.stanford.aim.proxy.servlet.dicom;

import edu.stanford.aim.proxy.retrieve.RetrievalManager;
import edu.stanford.aim.proxy.servlet.files.Find;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Properties;

import org.jalvolin.Dicom.Echo;
import org.jalvolin.Dicom.Utility;
import org.jalvolin.aim.displayframe.processors.SeriesServiceProcessor;
import org.jalvolin.aim.displayframe.shared.MapListAdapter;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Searches a server described by its properties: a DICOM server (Type=Server) through
 * C-FIND and C-ECHO, or the local storage through the files it holds.
 */
public class DicomSearch extends SeriesServiceProcessor {

	public DicomSearch(RetrievalManager manager) {
		// The inherited listing and list-building methods use this manager.
		setRetrievalManager(manager);
	}

	/**
	 * The server as AET@IP:port.
	 */
	protected String uri(Properties server) {
		// For example, properties PACS, pacs-host and 11112 give "PACS@pacs-host:11112". A missing
		// property shows up as the text "null" in its place.
		return server.getProperty("DicomServerAETitle") + "@" + server.getProperty("DicomServerIP")
			+ ":" + server.getProperty("DicomServerPort");
	}

	/**
	 * Each Properties overload here only converts the server with uri and calls the inherited
	 * overload that takes the AET@IP:port text.
	 */
	public MapListAdapter listStudies(Properties server) throws IOException {
		return listStudies(uri(server));
	}

	public MapListAdapter listStudies(Properties server, String type, String value) throws IOException {
		return listStudies(uri(server), type, value);
	}

	public MapListAdapter listSeries(Properties server, String study) throws IOException {
		return listSeries(uri(server), study);
	}

	public MapListAdapter listInstances(Properties server, String study, String series) throws IOException {
		return listInstances(uri(server), study, series);
	}

	public MapListAdapter listImages(Properties server, String study, String series) throws IOException {
		return listImages(uri(server), study, series);
	}

	/**
	 * Sends a C-ECHO: success with the response, or failure with the reason.
	 */
	public MapListAdapter echo(Properties server) {
		// Each echo uses a fresh Utility, so no association state is shared between calls.
		Utility utility = new Helper().getUtility();
		try {
			utility.parseDicomSystemURI(uri(server));
			utility.connect();
			DicomObject response = new Echo(utility.getAssociation()).cecho();
			// The association is released before the result is built, so a failure while building
			// the reply is not possible after a successful echo.
			utility.close();
			// On success the message holds the full dump of the response command, and the single
			// item holds only its Status value.
			MapListAdapter working = new MapListAdapter("success", Utility.dump(response));
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("Status", response.getString(Tag.Status));
			working.add(item);
			return working;
		}
		catch (Exception exception) {
			try {
				// The second close covers a failure after connect. If parsing or connecting
				// failed, the association is still null and close does nothing. Errors from this
				// close are dropped so the first exception is the one reported.
				utility.close();
			}
			catch (Exception exception2) {}
			return new MapListAdapter("failure", exception.getClass().getName() + " " + exception.getMessage());
		}
	}

	public MapListAdapter listFileStudies(Properties server) throws IOException {
		return listFiles("STUDY", new BasicDicomObject(), false);
	}

	/**
	 * The stored studies whose attribute named by type (PatientID, PatientName...) equals value.
	 */
	public MapListAdapter listFileStudies(Properties server, String type, String value) throws IOException {
		DicomObject keys = new BasicDicomObject();
		// Looks up the tag constant whose name matches type, ignoring case. For example,
		// "patientid" selects Tag.PatientID. Both type and value must be non-null, since both are
		// trimmed.
		for (Field field : Tag.class.getFields()) {
			if (field.getName().equalsIgnoreCase(type.trim()) && value.trim().length() != 0) {
				try {
					keys.putString(field.getInt(null), null, value.trim());
				}
				catch (IllegalAccessException e) {}
			}
		}
		// If no constant matches, or value is blank, the keys stay empty and every stored study is
		// listed.
		return listFiles("STUDY", keys, false);
	}

	public MapListAdapter listFileSeries(Properties server, String study) throws IOException {
		return listFiles("SERIES", studyKeys(study, null), false);
	}

	public MapListAdapter listFileInstances(Properties server, String study, String series) throws IOException {
		return listFiles("IMAGE", studyKeys(study, series), false);
	}

	public MapListAdapter listFileImages(Properties server, String study, String series) throws IOException {
		return listFiles("IMAGE", studyKeys(study, series), true);
	}

	protected DicomObject studyKeys(String study, String series) {
		DicomObject keys = new BasicDicomObject();
		// The study UID is always a key, and the series UID is added only when one is given.
		keys.putString(Tag.StudyInstanceUID, VR.UI, study);
		if (series != null) {
			keys.putString(Tag.SeriesInstanceUID, VR.UI, series);
		}
		return keys;
	}

	/**
	 * Lists the stored files that match the keys at the level given, as studies, series and
	 * instances, or as frames.
	 */
	protected MapListAdapter listFiles(String level, DicomObject keys, boolean frames) throws IOException {
		// This changes the caller's key object, overwriting any query level it already held.
		keys.putString(Tag.QueryRetrieveLevel, VR.CS, level);
		Find find = new Find(retrievalManager, level, keys);
		// Results are labelled with the local AE title, with an empty message.
		String server = retrievalManager.getLocalAET();
		if (frames) {
			return buildFrameList(find, "success", new String(), server);
		}
		return buildMapList(find, "success", new String(), server);
	}
}
