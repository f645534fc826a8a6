package edu.stanford.aim.proxy.servlet.files;

import edu.stanford.aim.proxy.helpers.JsonHelper;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import org.jalvolin.Dicom.Utility;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomCodingException;
import org.dcm4che2.io.DicomInputStream;

/** File search capabilities based on files stored on the file system accessed through
 * RetrievalManager.  The methods within this class are designed to process a search
 * and return information in JSON (JavaScript Object Notation) format suitable
 * for use in AJAX processing.
 *
 */
public class FileSearch {
	
	/** RetrievalManager used with this instance.
	 */
	protected RetrievalManager manager=null;
	
	/** Constructor.
	 * @param value RetrievalManager to be associated with this FileSearch instance.
	 */
	public FileSearch(RetrievalManager value) {
		// The manager supplies the storage root that every listing below reads.
		manager=value;
	}
	
	/** Used to identify subdirectories as part of a list.
	 */
	private class Directories implements FileFilter {
		public boolean accept(File item) {
			if (item.isDirectory()) return true;
			return false;
		}
	}
	
	/** Used to select subdirectories for lists.
	 */
	private FileFilter directories=new Directories();
	
	/** Used to search directories for files.  It accepts all files of any type
	 * that end .dcm or .DCM.
	 *
	 */
	private class DicomFiles implements FileFilter {
		public boolean accept(File item) {
			if (item.isDirectory()) return false;
			if (!item.isFile()) return false;
			// Lowercasing makes the ".dcm" test match in any case, so ".Dcm" is accepted as well.
			String test=item.getName().toLowerCase();
			if (test.endsWith(".dcm")) return true;
			if (test.endsWith(".DCM")) return true;
			return false;
		}
	}
	
	/** FileFilter used to select files with names ending in ".dcm" or ".DCM".
	 */
	private FileFilter dicomFiles=new DicomFiles();
	
	/** Used as an element in the definition of a list of fields to be returned
	 * from a DICOM object.
	 *
	 */
	private static class ReturnFields {
		
		/** Identifier of the DICOM field.
		 */
		protected int tag=0;
		
		/** Description of the data type for the DICOM field.
		 */
		protected VR vr=null;
		
		/** True if the field will return multiple values, delimited by
		 * backslashes, false if the data element should be returned as
		 * a single scalar value.
		 */
		protected boolean multipleValues=false;
		
		/**
		 * This constructor leaves multipleValues false.
		 */
		public ReturnFields(int tagValue,VR vrCode) {
			tag=tagValue;
			vr=vrCode;
		}
		
		/** Constructor.
		 * @param tagValue the field to be retrieved as name.
		 * @param vrCode the data type of the field.
		 * @param multipleCode true if values should be returned as a list,
		 * false if values should be returned as a scalar.
		 */
		public ReturnFields(int tagValue,VR vrCode,boolean multipleCode) {
			tag=tagValue;
			vr=vrCode;
			multipleValues=multipleCode;
		}
		
		/** Returns the tag field.
		 * @return field identifier.
		 */
		public int tag() {
			return tag;
		}
		
		/** Returns the vr field for the return field.
		 * @return vr field.
		 */
		public VR vr() {
			return vr;
		}
		
		/** Returns the value of the multipleValues field.
		 * @return value of multiple values field.
		 */
		public boolean isMultipleValues() {
			return multipleValues;
		}
		
		/** Returns the value of the multipleValues field.
		 * @return value of multiple values field.
		 */
		public boolean getMultipleValues() {
			return multipleValues;
		}
	}
	
	/** List of DICOM fields to be included in list of studies.
	 */
	protected static ReturnFields[] studyFields= {
		new ReturnFields(Tag.PatientName,VR.PN),
		new ReturnFields(Tag.PatientID,VR.LO),
		new ReturnFields(Tag.PatientSex,VR.CS),
		new ReturnFields(Tag.PatientBirthDate,VR.DA),
		new ReturnFields(Tag.StudyDescription,VR.LO),
		new ReturnFields(Tag.StudyDate,VR.DA),
		new ReturnFields(Tag.StudyID,VR.SH),
		new ReturnFields(Tag.StudyInstanceUID,VR.UI)};
	
	/** List of DICOM fields to be included in list of series.
	 */
	protected static ReturnFields[] seriesFields={
		new ReturnFields(Tag.PatientName,VR.PN),
		new ReturnFields(Tag.PatientID,VR.LO),
		new ReturnFields(Tag.PatientSex,VR.CS),
		new ReturnFields(Tag.PatientBirthDate,VR.DA),
		new ReturnFields(Tag.StudyDescription,VR.LO),
		new ReturnFields(Tag.StudyDate,VR.DA),
		new ReturnFields(Tag.StudyID,VR.SH),
		new ReturnFields(Tag.StudyInstanceUID,VR.UI),
		new ReturnFields(Tag.SeriesNumber,VR.IS),
		new ReturnFields(Tag.SeriesDescription,VR.LO),
		new ReturnFields(Tag.Modality,VR.CS),
		new ReturnFields(Tag.ProtocolName,VR.LO)
	};
	
	/** Fields to be included in the list of DICOM instances.
	 */
	protected static ReturnFields[] instanceFields={
		new ReturnFields(Tag.PatientName,VR.PN),
		new ReturnFields(Tag.PatientID,VR.LO),
		new ReturnFields(Tag.PatientSex,VR.CS),
		new ReturnFields(Tag.PatientBirthDate,VR.DA),
		new ReturnFields(Tag.StudyDescription,VR.LO),
		new ReturnFields(Tag.StudyDate,VR.DA),
		new ReturnFields(Tag.StudyID,VR.SH),
		new ReturnFields(Tag.StudyInstanceUID,VR.UI),
		new ReturnFields(Tag.SeriesNumber,VR.IS),
		new ReturnFields(Tag.SeriesDescription,VR.LO),
		new ReturnFields(Tag.Modality,VR.CS),
		new ReturnFields(Tag.ProtocolName,VR.LO),
		new ReturnFields(Tag.NumberOfFrames,VR.IS),
		new ReturnFields(Tag.SOPInstanceUID,VR.UI),
		new ReturnFields(Tag.SOPClassUID,VR.UI),
		new ReturnFields(Tag.InstanceNumber,VR.IS),
		new ReturnFields(Tag.AcquisitionNumber,VR.IS),
		new ReturnFields(Tag.AcquisitionTime,VR.TM),
		new ReturnFields(Tag.SliceThickness,VR.DS),
		new ReturnFields(Tag.SliceLocation,VR.DS),
		new ReturnFields(Tag.Columns,VR.IS),
		new ReturnFields(Tag.Rows, VR.IS),
		new ReturnFields(0x00200030,VR.IS),
		new ReturnFields(0x00182005,VR.DS,true),
		new ReturnFields(Tag.FrameTimeVector,VR.DS,true),
		new ReturnFields(Tag.FrameTime,VR.DS),
		new ReturnFields(Tag.SpacingBetweenSlices, VR.DS),
		new ReturnFields(Tag.SliceProgressionDirection,VR.CS),
		new ReturnFields(Tag.ImagePositionPatient,VR.DS,true),
		new ReturnFields(Tag.ImageOrientationPatient,VR.DS,true),
		new ReturnFields(Tag.PatientPosition,VR.CS)
		};
	
	/** Lists the images for the specified series.  Not implemented; a failure
	 * message is written instead.
	 * @param out Writer to which the list should be copied.
	 * @param props Properties
	 * @param studyUidValue Identifier of the study.
	 * @param seriesUidValue Identifier of the series.
	 */
	public void listImages(PrintWriter out,Properties props,String studyUidValue,String seriesUidValue) {
		// Always answers with a fixed failure message in the standard result shape.
		writeMessage(out,"failure","Not yet implemented");
	}
	
	/** Lists the DICOM instances for the specified series.  Not implemented;
	 * a failure message is written instead.
	 * @param out Writer to which the list should be copied.
	 * @param props Properties.
	 * @param studyUidValue Identifier of the study.
	 * @param seriesUidValue Identifier of the series.
	 */
	public void listInstances(PrintWriter out,Properties props,String studyUidValue,String seriesUidValue) {
		writeMessage(out,"failure","Not yet implemented");
	}
	
	/** Lists all of the studies that have been transferred and are stored on
	 * the local machine.
	 */
	public void listStudies(PrintWriter out,Properties props) {
		// Each immediate subdirectory of the storage root counts as one study.
		File[] studies=new File(manager.getStorageFilePath()).listFiles(directories);
		try {
			StringBuffer working=new StringBuffer();
			boolean first=true;
			// The trailing space means an empty result still closes as "[  ]", which is valid
			// JSON.
			working.append("{\"result\":\"success\",\"message\":\"Studies stored locally\",\"list\":[ ");
			for (int i=0;studies!=null && i<studies.length;i++) {
				// DicomCodingException is a subclass of IOException. Catching it here skips only
				// the one unreadable entry, while any other IOException ends the whole listing
				// with a failure message.
				try {
					// A missing serverCode property is written as the text "null" in
					// DicomServerURI.
					String entry=getData(studies[i],props.getProperty("serverCode"),studyFields);
					// The first flag keeps commas between entries only, with no leading comma.
					if (!first) {
						working.append(",");
					}
					first=false;
					working.append(entry);
				} catch (DicomCodingException e) {
				}
			}
			working.append(" ]}");
			out.print(new String(working));
		} catch (IOException e) {
			writeMessage(out,"failure",e.getClass().getName()+" "+e.getMessage());
		}
	}
	
	/** Lists all of the studies with the specified values stored on the local machine.
	 * Not implemented; a failure message is written instead.
	 * @param out Writer to which the list should be copied.
	 * @param props Properties.
	 * @param selectorType Type of selector parameter for the query.
	 * @param selectorValue Selection value for the selector type.
	 */
	public void listStudies(PrintWriter out,Properties props,String selectorType,String selectorValue) {
		writeMessage(out,"failure","Not yet implemented");
	}

	/** Lists the series that are present for the specified study. If directories
	 * for the individual series do not exist, then no series should be listed.
	 * @param out Writer to which the list should be copied.
	 * @param props Properties.
	 * @param studyUidValue Identifier of the specified study.
	 */
	public void listSeries(PrintWriter out, Properties props, String studyUidValue) {
		File root=new File(manager.getStorageFilePath());
		// Directory names are UIDs with dots replaced by underscores, so "1.2.3" maps to "1_2_3".
		// This is the same mapping as Find.escapeUid.
		String dirName=studyUidValue.replaceAll("\\.", "_");
		File studyDir=new File(root,dirName);
		// Any identifier whose directory does not resolve at or below the storage root is refused
		// before the disk is listed.
		if (!isWithin(root,studyDir)) {
			writeMessage(out,"failure","Invalid study identifier");
			return;
		}
		File[] series=studyDir.listFiles(new Directories());
		try {
			boolean first=true;
			StringBuffer working=new StringBuffer();
			working.append("{\"result\":\"success\",\"message\":\"Studies stored locally\",\"list\":[ ");
			for (int i=0;series!=null && i<series.length;i++) {
				try {
					// Each series directory is summarised from one DICOM file found beneath it.
					String entry=getData(series[i],props.getProperty("serverCode"),seriesFields);
					if (!first) {
						working.append(",");
					}
					first=false;
					working.append(entry);
				} catch (DicomCodingException e) {
				}
			}
			working.append(" ]}");
			out.print(new String(working));
		} catch (IOException e) {
			writeMessage(out,"failure",e.getClass().getName()+" "+e.getMessage());
		}
	}
	
	/** Gets information about an object returning it in JSON format.
	 * @param dicomFile DICOM file, or directory below which the first DICOM file is read.
	 * @param server value written as the DicomServerURI field.
	 * @param fields fields to be copied from the DICOM object.
	 * @return JSON object containing the requested fields.
	 * @throws IOException if the DICOM file can not be read.
	 */
	protected String getData(File dicomFile,String server,ReturnFields[] fields) throws IOException {
		StringBuffer working=new StringBuffer();
		File workingFile=dicomFile;
		DicomInputStream stream=null;
		
		// Go down at most four directory levels, following the first subdirectory.
		if (dicomFile.isDirectory()) {
			// Follows the first subdirectory returned at each level, at most four levels down, and
			// stops early when a level has no subdirectories. The file is then taken from the
			// deepest directory reached.
			for (int i=0;i<4;i++) {
				File[] dirList=workingFile.listFiles(directories);
				if (dirList==null || dirList.length==0) break;
				workingFile=dirList[0];
			}
		}
		// Only files ending in ".dcm" in that directory are considered, and the first one listed
		// is the one read.
		File[] fileList=workingFile.listFiles(dicomFiles);
		if (fileList==null || fileList.length==0) throw new DicomCodingException("No DICOM file in "+workingFile);
		workingFile=fileList[0];

		
		stream=new DicomInputStream(workingFile);
		DicomObject object=null;
		try {
			object=stream.readDicomObject();
		} finally {
			stream.close();
		}
		working.append("{\"DicomServerURI\":\""+server+"\"");
		for (int i=0;i<fields.length;i++) {
			ReturnFields item=fields[i];
			// Keys follow the order of the fields array. Each value is escaped before it is
			// embedded.
			working.append(",\""+Utility.toTagName(item.tag())+"\":\""+escape(object.getString(item.tag(), item.vr()))+"\"");
		}
		working.append("}");
		return new String(working);
	}
	
	/** Determines whether a file lies at or below a base directory.
	 * @param base base directory.
	 * @param target file to be checked.
	 * @return true if target is the base directory or lies below it.
	 */
	private static boolean isWithin(File base,File target) {
		try {
			// Canonical paths resolve ".." segments and links, so the comparison is made on the
			// real locations.
			String basePath=base.getCanonicalPath();
			String targetPath=target.getCanonicalPath();
			if (targetPath.equals(basePath)) return true;
			// The separator is appended so that a sibling such as "/data/dicom2" is not taken as
			// lying inside "/data/dicom".
			String prefix=basePath.endsWith(File.separator) ? basePath : basePath+File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the base.
			return false;
		}
	}
	
	/** Escapes a value for inclusion in a JSON string.
	 * @param value text to be escaped.
	 * @return escaped text.
	 */
	protected String escape(String value) {
		return JsonHelper.escape(value);
	}
	
	/** Outputs a simple message consisting of the text "{ "result":" followed by the
	 * value of the result variable, followed by the text "","message":" followed by
	 * the value of the message variable, followed by the text "","list":[] }.
	 * @param result Result string.
	 * @param message Message string.
	 */
	public void writeMessage(PrintWriter out,String result,String message) {
		// Only the message is escaped. The result argument is inserted as is, and callers pass
		// literals.
		out.print("{ \"result\":\""+result+"\",\"message\":\""+escape(message)+"\",\"list\":[] }");
	}
}
