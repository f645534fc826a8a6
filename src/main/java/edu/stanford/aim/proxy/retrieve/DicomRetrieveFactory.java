package edu.stanford.aim.proxy.retrieve;

import java.io.File;
import java.io.IOException;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Factory that builds DICOM retrieve requests and starts retrieval instances.
 */
public class DicomRetrieveFactory {

	/**
	 * Constructor.
	 */
	public DicomRetrieveFactory() {

	}

	protected RetrievalManager retrievalManager = null;

	protected String defaultSourceServer;

	protected String defaultSourceMethod;

	protected String defaultDestServer;

	/**
	 * 
	 * @param manager
	 */
	public DicomRetrieveFactory(RetrievalManager manager) {

		// The defaults are copied once. Later changes on the manager are not seen, and the setters
		// below change only this factory.
		this.retrievalManager = manager;

		this.defaultSourceMethod = manager.getDefaultSourceMethod();
		this.defaultSourceServer = manager.getDefaultSource();
		this.defaultDestServer = manager.getDefaultDest();
		this.storageFilePath = manager.getStorageFilePath();
	}

	/**
	 * The path where this server stores files.
	 */
	protected String storageFilePath = null;

	public String getDefaultSource() {
		return this.defaultSourceServer;
	}

	public void setDefaultSource(String value) {
		this.defaultSourceServer = value;
	}

	public String getDefaultSourceMethod() {
		return this.defaultSourceMethod;
	}

	public void setDefaultSourceMethod(String value) {
		this.defaultSourceMethod = value;
	}

	public String getDefaultDest() {
		return this.defaultDestServer;
	}

	public void setDefaultDest(String value) {
		this.defaultDestServer = value;
	}

	public String getStorageFilePath() {
		return this.storageFilePath;
	}

	public void setStorageFilePath(String value) {
		this.storageFilePath = value;
	}

	/**
	 * Not implemented; always returns null.
	 * 
	 * @param seriesUID
	 * @param destDir
	 * @return
	 */
	public AbstractRetrievalInstance retrieveAllImagesForSeries(
			String seriesUID, File destDir) {

		// Always returns null. No retrieval is started.
		return null;
	}

	/**
	 * Retrieve all images for a series use defined method.
	 * 
	 * @param sourceServer
	 * @param destServer
	 * @param method
	 * @param studyUID
	 * @param seriesUID
	 * @param destDir
	 * @return
	 * @throws IOException
	 */
	public AbstractRetrievalInstance retrieveAllImagesForSeries(
			String sourceServer, String destServer, String method,
			String studyUID, String seriesUID, File destDir)
			throws IOException {

		// build the request object
		DicomObject request = new BasicDicomObject();
		// The request holds only the key UIDs and the level. A SERIES-level retrieve needs both
		// study and series UID.
		request.putString(Tag.StudyInstanceUID, VR.UI, studyUID);
		request.putString(Tag.SeriesInstanceUID, VR.UI, seriesUID);

		request.putString(Tag.QueryRetrieveLevel, VR.CS, "SERIES");

		return this.commonRetrieve(sourceServer, destServer, method, request,
				destDir);

	}

	/**
	 * Retrieve all images for a series, use the default server information.
	 * 
	 * @param studyUID
	 * @param seriesUID
	 * @return
	 * @throws IOException
	 */
	public AbstractRetrievalInstance retrieveAllImagesForSeries(
			String studyUID, String seriesUID) throws IOException {

		// storageFilePath must be non-null here, since new File(null) throws NullPointerException.
		return retrieveAllImagesForSeries(this.defaultSourceServer,
				this.defaultDestServer, this.defaultSourceMethod, studyUID,
				seriesUID, new File(this.storageFilePath));

	}

	/**
	 * 
	 * @param studyUID
	 * @param seriesUID
	 * @param destDir
	 * @return
	 * @throws IOException
	 */
	public AbstractRetrievalInstance retrieveAllImagesForSeries(
			String studyUID, String seriesUID, File destDir) throws IOException {

		return retrieveAllImagesForSeries(this.defaultSourceServer,
				this.defaultDestServer, this.defaultSourceMethod, studyUID,
				seriesUID, destDir);
	}

	/**
	 * Retrieve all images for a study,
	 * 
	 * @param sourceServer
	 * @param destServer
	 * @param method
	 * @param studyUID
	 * @param destDir
	 * @return
	 * @throws IOException
	 */
	public AbstractRetrievalInstance retrieveAllImagesForStudy(
			String sourceServer, String destServer, String method,
			String studyUID, File destDir) throws IOException {

		DicomObject request = new BasicDicomObject();
		request.putString(Tag.StudyInstanceUID, VR.UI, studyUID);
		// A STUDY-level retrieve needs only the study UID.
		request.putString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");

		return this.commonRetrieve(sourceServer, destServer, method, request,
				destDir);
	}

	/**
	 * Retrieve all images for a study, use the default server information.
	 * 
	 * @param studyUID
	 * @return
	 * @throws IOException
	 */
	public AbstractRetrievalInstance retrieveAllImagesForStudy(String studyUID)
			throws IOException {

		return retrieveAllImagesForStudy(this.defaultSourceServer,
				this.defaultDestServer, this.defaultSourceMethod, studyUID,
				new File(this.storageFilePath));

	}

	/**
	 * 
	 * @param studyUID
	 * @param destDir
	 * @return
	 * @throws IOException
	 */
	public AbstractRetrievalInstance retrieveAllImagesForStudy(
			String studyUID, File destDir) throws IOException {
		return retrieveAllImagesForStudy(this.defaultSourceServer,
				this.defaultDestServer, this.defaultSourceMethod, studyUID,
				destDir);
	}

	/**
	 * Not implemented; always returns null.
	 * 
	 * @param imageUID
	 * @param destDir
	 * @return
	 */
	public AbstractRetrievalInstance retrieveOneImage(String imageUID,
			File destDir) {
		// Always returns null. No retrieval is started.
		return null;
	}

	/**
	 * Retrieve one image by studyUID, seriesUID, and instanceUID.
	 * 
	 * @param studyUID
	 * @param seriesUID
	 * @param instanceUID
	 * @param destDir
	 * @return
	 */
	public AbstractRetrievalInstance retrieveOneImage(String studyUID,
			String seriesUID, String instanceUID, File destDir)
			throws IOException {

		return retrieveOneImage(this.defaultSourceServer,
				this.defaultDestServer, this.defaultSourceMethod, studyUID,
				seriesUID, instanceUID, destDir);

	}

	/**
	 * 
	 * @param studyUID
	 * @param seriesUID
	 * @param instanceUID
	 * @return
	 * @throws IOException
	 */
	public AbstractRetrievalInstance retrieveOneImage(String studyUID,
			String seriesUID, String instanceUID) throws IOException {

		return retrieveOneImage(this.defaultSourceServer,
				this.defaultDestServer, this.defaultSourceMethod, studyUID,
				seriesUID, instanceUID, new File(this.storageFilePath));

	}

	/**
	 * 
	 * @param sourceServer
	 * @param destServer
	 * @param method
	 * @param studyUID
	 * @param seriesUID
	 * @param instanceUID
	 * @param destDir
	 * @return
	 * @throws IOException
	 */
	public AbstractRetrievalInstance retrieveOneImage(String sourceServer,
			String destServer, String method, String studyUID,
			String seriesUID, String instanceUID, File destDir)
			throws IOException {
		DicomObject request = new BasicDicomObject();
		request.putString(Tag.StudyInstanceUID, VR.UI, studyUID);
		request.putString(Tag.SeriesInstanceUID, VR.UI, seriesUID);
		request.putString(Tag.SOPInstanceUID, VR.UI, instanceUID);
		// An IMAGE-level retrieve needs all three UIDs.
		request.putString(Tag.QueryRetrieveLevel, VR.CS, "IMAGE");

		return this.commonRetrieve(sourceServer, destServer, method, request,
				destDir);

	}

	/**
	 * Start a C-GET or C-MOVE retrieval for the given request.
	 * 
	 * @param sourceServer
	 * @param destServer
	 * @param method
	 * @param request
	 * @param destDir
	 * @return
	 * @throws IOException
	 */
	public AbstractRetrievalInstance commonRetrieve(String sourceServer,
			String destServer, String method, DicomObject request, File destDir)
			throws IOException {

		AbstractRetrievalInstance instance = null;

		// The path is set on the shared manager, so it applies to later retrievals through that
		// manager as well. A null destDir leaves it unchanged.
		if (destDir != null) {

			this.retrievalManager.setStorageFilePath(destDir.getCanonicalPath());

		}

		// The match ignores case. Any value other than "cget" or "cmove" throws
		// IllegalArgumentException, and a null method throws NullPointerException.
		if (method.equalsIgnoreCase("cget")) {

			// destServer is not passed for C-GET. Only C-MOVE takes a destination.
			instance = new RetrievalInstanceGet(sourceServer,
					request, this.retrievalManager);
		} else if (method.equalsIgnoreCase("cmove")) {

			instance = new RetrievalInstanceMove(sourceServer, destServer, request,
					this.retrievalManager);
		} else {
			throw new IllegalArgumentException(method
					+ " is not valid argument for method");
		}

		// The instance is started before it is returned. Callers follow progress through its
		// status methods.
		instance.start();

		return instance;
	}

	/**
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Runs one series retrieval with fixed test values and prints the instance ID.
		try {
			RetrievalManager manager = new RetrievalManager();
			manager.setDefaultSource("DICOMSERVER@dicomserver.co.uk:104");
			manager.setStorageFilePath("proxytest");
			manager.setDefaultSourceMethod("cget");

			DicomRetrieveFactory factory = new DicomRetrieveFactory(manager);

			DicomRetrieveStatus retrieval = factory
					.retrieveAllImagesForSeries(
							"2.16.840.1.113669.632.20.121711.10000155501",
							"1.2.840.113704.1.111.7948.1214916604.21");

			// The ID is printed right after start. The retrieval may still be running.
			System.out.println(retrieval.getId());
		} catch (IOException e) {
			System.out.println(e.getClass().getName() + " " + e.getMessage());
			e.printStackTrace();
		}
	}
}
