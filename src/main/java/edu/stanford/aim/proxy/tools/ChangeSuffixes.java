/*
 * Renames likely DICOM files under a directory, either the first argument or the current
 * directory, by adding ".dcm" to their names. The nested filter lets DirWalker yield only regular
 * files that do not already end in ".dcm" (in any case), that DicomReader can open, and whose
 * object holds a PatientID value. main then renames each yielded file in its own folder and prints
 * progress and failures.
 */
package edu.stanford.aim.proxy.tools;

import bradleyross.library.helpers.DirWalker;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class ChangeSuffixes {
	//  Class to identify DICOM Files
	protected static class DicomFiles implements FileFilter {

		@Override
		public boolean accept(File file) {
			if (!file.isFile()) return false;
			String name = file.getName();
			// Skipping names that already end in ".dcm" keeps a second run from producing names
			// such as "x.dcm.dcm".
			if (name.toLowerCase().endsWith(".dcm")) return false;
			try {
				DicomReader reader = new DicomReader(file);
				DicomObject object = reader.getDicomObject();
				if (object.containsValue(Tag.PatientID)) return true;
				return false;
			}
			catch(Exception e) {
				// Any read or parse error rejects the file instead of stopping the walk.
				return false;
			}
		}
		
	}
	
	public static void main(String[] args) {
		String dirName = ".";
		File root = null;
		if (args.length > 0) {
			dirName = args[0];
		}
		DirWalker walker = null;
		String oldName;
		boolean test;
		try {
			root = new File(dirName);
			walker = new 
			   DirWalker(root, new DicomFiles());
			oldName = null;
			test = true;
		}
		catch(IOException e) {
			System.out.println("Unable to process " + dirName);
			return;
		}
		while (walker.hasNext()) {
			try {
			  File item = walker.next();
			  // The path is recorded before the rename so that messages show the original name. If
			  // next itself throws, the message repeats the previous file's path.
			  oldName = item.getCanonicalPath();
			  String newName = item.getName() + ".dcm";
			  test = item.renameTo(new File(item.getParentFile(), newName));
			  if (!test) throw new Exception("Error renaming file");
			}
			catch (Exception e) {
				System.out.println("Problem processing file " + oldName);
				e.printStackTrace();
			}
			// This line is printed after a failure as well.
			System.out.println("Finished processing " + oldName);
		}
		System.out.println("Processing finished");
		}

}
