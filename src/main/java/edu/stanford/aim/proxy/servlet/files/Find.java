package edu.stanford.aim.proxy.servlet.files;

import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomCodingException;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.StopTagInputHandler;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DimseRSP;

/** Used to get a list of files that have been recently transferred and stored locally.
 * It is implemented as a Dcm4che2 DimseRSP object.
 *
 */
public class Find implements DimseRSP {

	/** RetrievalManager associated with the Find request.
	 */
	protected RetrievalManager manager=null;
	
	/** List of response objects.
	 */
	protected ArrayList<DicomObject> entries=new ArrayList<DicomObject>();
	
	/** Used to identify subdirectories as part of a list.
	 */
	private class Directories implements FileFilter {
		public boolean accept(File item) {
			if (item.isDirectory()) return true;
			return false;
		}
	}
	
	/** Used to identify files as part of a list.
	 */
	private class Files implements FileFilter {
		/**
		 * Accepts any regular file whatever its extension, unlike the DicomFiles filter in
		 * FileSearch.
		 */
		public boolean accept(File item) {
			if (item.isFile()) return true;
			return false;
		}
	}

	/** Root directory for implementing find.
	 */
	protected File root=null;
	
	/** DicomObject containing the request.  This will be used to specify level,
	 * patient name, patient id, study uid, series uid, or instance uid as
	 * part of the find.
	 */
	protected DicomObject request=null;
	
	/** Level parameter for the find.
	 */
	protected String level=null;
	
	/** String containing the value of the StudyInstanceUID parameter.
	 */
	protected String studyUID=null;
	
	/** String containing the value of the SeriesInstanceUID parameter.
	 */
	protected String seriesUID=null;
	
	/** String containing the value of the SOPInstanceUID parameter.
	 */
	protected String instanceUID=null;
	
	/** Value used to identify the file separator.
	 */
	protected static String fileSeparator=System.getProperty("file.separator");
	/** Reads the search criteria from the request.
	 * @param managerValue RetrievalManager.
	 * @param level Level for search; replaced by the QueryRetrieveLevel of the request.
	 * @param requestValue DicomObject containing the parameters for the search.
	 * @throws IOException 
	 */
	public Find(RetrievalManager managerValue,String level,DicomObject requestValue) throws IOException {
		manager=managerValue;
		request=requestValue;
		// The request must carry a QueryRetrieveLevel. Without one, level is null and the level
		// comparison below throws.
		level=request.getString(Tag.QueryRetrieveLevel);
		this.level=level;
		
		root=new File(manager.getStorageFilePath());
		
		File treeRoot=null;
		
		// bottom = lowest level in the search tree.
		String bottom="ROOT";	

		// UIDs are read only in nesting order: a series UID counts only when a study UID is
		// present, and an instance UID only when both are. bottom records the deepest level given.
		if (request.containsValue(Tag.StudyInstanceUID)) {
			studyUID=request.getString(Tag.StudyInstanceUID);
			bottom="STUDY";
			if (request.containsValue(Tag.SeriesInstanceUID)) {
				seriesUID=request.getString(Tag.SeriesInstanceUID);
				bottom="SERIES";
				if (request.containsValue(Tag.SOPInstanceUID)) {
					instanceUID=request.getString(Tag.SOPInstanceUID);
					bottom="INSTANCE";
				}
			}
		}
		
		if (bottom.equalsIgnoreCase("ROOT")) {
			treeRoot=root;
		}
		else if (bottom.equals("INSTANCE")) {
			treeRoot=new File(root,escapeUid(studyUID));
		}
		
		if  (level.equalsIgnoreCase("PATIENT")) {
			
		}
		else if (level.equalsIgnoreCase("STUDY")) {
			// One entry per study folder, from the first DICOM file below it.
			File[] studies=root.listFiles(new Directories());
			for (int i=0;studies!=null && i<studies.length;i++) {
				addFirst(studies[i]);
			}
		}
		else if (level.equalsIgnoreCase("SERIES")) {
			File[] series=new File(root,escapeUid(studyUID)).listFiles(new Directories());
			for (int i=0;series!=null && i<series.length;i++) {
				addFirst(series[i]);
			}
		}
		else if (level.equalsIgnoreCase("IMAGE")) {
			File[] files=new File(new File(root,escapeUid(studyUID)),escapeUid(seriesUID)).listFiles(new Files());
			for (int i=0;files!=null && i<files.length;i++) {
				add(files[i]);
			}
		}
	}
	
	/** Adds the header of the first DICOM file found below a folder.
	 * @param folder folder of a study or a series.
	 * @throws IOException if a file can not be read.
	 */
	protected void addFirst(File folder) throws IOException {
		File[] files=folder.listFiles(new Files());
		for (int i=0;files!=null && i<files.length;i++) {
			if (add(files[i])) return;
		}
		File[] folders=folder.listFiles(new Directories());
		for (int i=0;folders!=null && i<folders.length;i++) {
			int before=entries.size();
			addFirst(folders[i]);
			if (entries.size()>before) return;
		}
	}
	
	/** Adds the header of a file, read up to the pixel data, if it matches the request.
	 * A file that is not DICOM is skipped.
	 * @param file file to be read.
	 * @return true if the file was read as DICOM.
	 * @throws IOException if the file can not be read.
	 */
	protected boolean add(File file) throws IOException {
		DicomObject object=null;
		DicomInputStream stream=new DicomInputStream(file);
		try {
			stream.setHandler(new StopTagInputHandler(Tag.PixelData));
			object=stream.readDicomObject();
		} catch (DicomCodingException e) {
			return false;
		} finally {
			stream.close();
		}
		// Every non-empty key of the request other than the level must be equal in the file.
		for (DicomElement key : request) {
			if (key.tag()==Tag.QueryRetrieveLevel || key.isEmpty()) continue;
			String wanted=request.getString(key.tag());
			if (!wanted.equals(object.getString(key.tag(),key.vr()))) return true;
		}
		entries.add(object);
		return true;
	}
	
	/** Index of the current response; the one after the entries is the final one.
	 */
	protected int current=-1;
	
	public void cancel(Association as) throws IOException {
		current=entries.size();
	}

	/** Pending status for each entry, success for the final response.
	 */
	public DicomObject getCommand() {
		DicomObject command=new BasicDicomObject();
		command.putInt(Tag.Status,VR.US,current<entries.size() ? 0xFF00 : 0);
		return command;
	}

	public DicomObject getDataset() {
		return current<entries.size() ? entries.get(current) : null;
	}

	public boolean next() throws IOException, InterruptedException {
		if (current>=entries.size()) return false;
		current++;
		return true;
	}
	
	/** Escapes the input UID so that all dot (.) characters are replaced
	 * by underscore (_) characters.
	 * @param value UID to be escaped.
	 * @return input UID with all periods (.) replaced by underscores (_).
	 */
	protected static String escapeUid(String value) {
		return value.replaceAll("\\.", "\\_");
	}
	
	/** Prints a UID and its escaped form.
	 * @param value UID to be printed.
	 */
	protected static void testEscapeUid(String value) {
		System.out.println("*****  *****");
		System.out.println(value);
		System.out.println(escapeUid(value));
	}
	
	/** Test main program.
	 * @param args not used.
	 */
	public static void main(String[] args) {
		System.out.println("File separator is "+fileSeparator);
		// The third UID contains a slash, which shows that escapeUid leaves characters other than
		// dots untouched.
		String[] uidList={"1.3.4.5.6","2.3.4.5.6","1.2.3.4.5/3.4.5.6"};
		RetrievalManager manager=new RetrievalManager();
		for (int i=0;i<uidList.length;i++) {
			testEscapeUid(uidList[i]);
		}
		manager.setStorageFilePath("/Users/jdoe/Applications/Tomcat/etc/Resources/Dicom");
	}
}
