/*
 * Serves stored DICOM instances from the retrieval manager's storage area in several forms: a
 * decoded BufferedImage, images built by RasterProcessor from one frame's raster, the file's bytes
 * unchanged, a PNG file stored beside it for each frame, or a custom little-endian stream of pixel
 * samples. Every public entry point first resolves the request's study, series and instance UIDs
 * to a file through makeFileName, which throws when the file is absent. The image paths then read
 * the header up to the pixel data and separately decode the chosen frame, which is frame 0 when
 * the frameNumber property is missing or blank.
 */
package edu.stanford.aim.proxy.servlet.files;

import edu.stanford.aim.proxy.helpers.RasterProcessor;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

import org.jalvolin.Dicom.Logger;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.imageio.plugins.dcm.DicomImageReadParam;
import org.dcm4che2.imageioimpl.plugins.dcm.DicomImageReader;
import org.dcm4che2.imageioimpl.plugins.dcm.DicomImageReaderSpi;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.StopTagInputHandler;

public class GetJpeg {

	/**
	 * Supplies the storage root used by makeFileName; it is null after the no-argument
	 * constructor, and then any method that resolves a file fails with NullPointerException.
	 */
	protected RetrievalManager manager = null;
	
	/**
	 * Uses getClass() so a subclass logs under its own class name.
	 */
	protected Logger logger = Logger.getLogger(getClass());

	public GetJpeg() {
		super();
	}
	
	public GetJpeg(RetrievalManager value) {
		manager = value;
	}
	
	/**
	 * Joins the three UID properties with the platform separator under the manager's storage path;
	 * a missing property becomes the text "null" through string concatenation.
	 */
	public File makeFileName(Properties request) throws IOException {
		
		// Get the file name
		
		String fs = System.getProperty("file.separator");
		String filename = request.getProperty("studyUid") + fs +
			request.getProperty("seriesUid") + fs + request.getProperty("instanceUid");
		
		// Every dot is replaced after joining, e.g. UIDs 1.2, 3.4 and 5.6 become 1_2/3_4/5_6.dcm.
		filename = filename.replaceAll("\\.","_") + ".dcm";
		
		// Get the data storage area
		File file = new File(new File(manager.getStorageFilePath()), filename);
		logger.info("getImage - Looking for file " + filename + " " + Boolean.toString(file.exists()));
		
		// Every public method reaches its file through here, so a missing instance surfaces as an
		// IOException naming the canonical path before any stream is opened.
		if (!file.exists()) {
			throw new IOException("File does not exist at " + file.getCanonicalPath());
		}		
		
		return file;
		
	}
	
	/**
	 * Decodes one frame through whichever ImageIO reader is found first for application/dicom,
	 * using that reader's default parameters.
	 */
	public BufferedImage getImage(Properties request) throws IOException {
		
		BufferedImage image = null;
		
		// Get the file name
		File file = makeFileName(request);
		
		int frameNumber = 0;
		String frame = request.getProperty("frameNumber");
		// A missing or blank frameNumber selects frame 0; text that is not an integer, such as
		// "2a", is rethrown as IOException carrying the NumberFormatException.
		if (frame == null) {
			frame = new String();
		}
		if (frame.trim().length() > 0) {
			
			try {
				frameNumber = Integer.parseInt(frame);				
			} catch (NumberFormatException e) {
				throw new IOException(e.getClass().getName() + " " + e.getMessage(), e);
			}
		}
		
		// Parsing stops at the pixel data tag, so only the header is loaded; here it feeds only
		// the log line below.
		StopTagInputHandler stop = new StopTagInputHandler(Tag.PixelData);
		
		DicomInputStream dis = new DicomInputStream(file);
		DicomObject object = null;
		try {
			dis.setHandler(stop);
			object = dis.readDicomObject();
		} finally {
			// Closed in finally so the file handle is released even when header parsing fails.
			dis.close();
		}
		
		logger.info("Object read study " + object.getString(Tag.StudyInstanceUID)
				+ " series " + object.getString(Tag.SeriesInstanceUID) + " frame of reference "
				+ object.getString(Tag.FrameOfReferenceUID));
		
		ImageReader reader = getReader("application/dicom");
		logger.info("Reader uses class " + reader.getClass().getName());
		// The cast expects the found reader to hand out dcm4che read parameters.
		DicomImageReadParam param = (DicomImageReadParam)reader.getDefaultReadParam();
		
		ImageInputStream iis = null;
		
		try {
			iis = ImageIO.createImageInputStream(file);		
			// Passing false means the input is not forward-only, so the reader may seek back
			// within the stream.
			reader.setInput(iis, false);
			image = reader.read(frameNumber, param);
			if (image == null) {
				logger.error("Unable to read file " + file.getCanonicalPath());
				throw new IOException("Unable to read file " + file.getCanonicalPath());
			}
			
			// The type name only feeds the log; types other than the five listed log with an empty
			// name.
			int type = image.getType();
			String name = new String();
			if (type == BufferedImage.TYPE_USHORT_GRAY) {
				name = "USHORT_GRAY";
			} else if (type == BufferedImage.TYPE_BYTE_GRAY) {
				name = "BYTE_GRAY";
			} else if (type == BufferedImage.TYPE_3BYTE_BGR) {
				name = "3BYTE_BGR";
			} else if (type == BufferedImage.TYPE_4BYTE_ABGR) {
				name = "4BYTE_ABGR";
			} else if (type == BufferedImage.TYPE_4BYTE_ABGR_PRE) {
				name = "4BYTE_ABGR_PRE";
			}
			logger.info("BufferedImage type = " + Integer.toString(type) + " " + name);
			
		} catch (IOException e) {
			// IOExceptions pass through unchanged, while any other exception from the reader is
			// wrapped below so callers only ever handle IOException.
			throw e;			
		} catch (Exception e) {
			throw new IOException(e.getClass().getName() + " " + e.getMessage(), e);
		} finally {
			// The stream is closed and the reader disposed on every path, including the failure
			// paths above.
			if (iis != null) iis.close();
			reader.dispose();
		}
		
		return image;
	}
	
	/**
	 * Reads the header into a RasterProcessor, decodes the requested frame as a Raster with a
	 * dcm4che reader created directly rather than looked up through ImageIO, and returns what
	 * RasterProcessor.buildPng makes of it.
	 */
	public BufferedImage getPackedPng(Properties request) throws IOException {
		
		// Rescans the classpath for ImageIO plugins before any reading.
		ImageIO.scanForPlugins();
		
		// Get the file name
		File file = makeFileName(request);		
		FileImageInputStream fis = null;
		
		int frameNumber = 0;
		String frame = request.getProperty("frameNumber");
		if (frame == null) {
			frame = new String();
		}
		if (frame.trim().length() > 0) {
			
			try {
				frameNumber = Integer.parseInt(frame);				
			} catch (NumberFormatException e) {
				throw new IOException(e.getClass().getName() + " " + e.getMessage(), e);
			}
		}
		
		StopTagInputHandler stop = new StopTagInputHandler(Tag.PixelData);
		
		DicomInputStream dis = new DicomInputStream(file);
		DicomObject object = null;
		try {
			dis.setHandler(stop);
			object = dis.readDicomObject();
		} finally {
			dis.close();
		}
		
		// Built from the header read that stopped at the pixel data, so it sees the attributes but
		// not the pixels; those come from the second pass over the file below.
		RasterProcessor rasterProcessor = new RasterProcessor(object);
		
		fis = new FileImageInputStream(file);
		
		DicomImageReader codec = (DicomImageReader)new DicomImageReaderSpi().createReaderInstance();
		
		codec.setInput(fis);
		
		DicomImageReadParam param = (DicomImageReadParam)codec.getDefaultReadParam();
		
		Raster raster = null;
		try {
			// readRaster yields the frame's samples as a Raster rather than a BufferedImage.
			raster = codec.readRaster(frameNumber, param);
		} finally {
			fis.close();
		}
		
		return rasterProcessor.buildPng(raster);
	}
	
	/**
	 * Same two-pass read as getPackedPng; only the last step differs, handing the raster to
	 * RasterProcessor.buildWindowed.
	 */
	public BufferedImage getWindowed(Properties request) throws IOException {
		
		ImageIO.scanForPlugins();
		
		// Get the file name
		File file = makeFileName(request);		
		FileImageInputStream fis = null;
		
		int frameNumber = 0;
		String frame = request.getProperty("frameNumber");
		if (frame == null) {
			frame = new String();
		}
		if (frame.trim().length() > 0) {
			
			try {
				frameNumber = Integer.parseInt(frame);				
			} catch (NumberFormatException e) {
				throw new IOException(e.getClass().getName() + " " + e.getMessage(), e);
			}
		}
		
		StopTagInputHandler stop = new StopTagInputHandler(Tag.PixelData);
		
		DicomInputStream dis = new DicomInputStream(file);
		DicomObject object = null;
		try {
			dis.setHandler(stop);
			object = dis.readDicomObject();
		} finally {
			dis.close();
		}
		
		RasterProcessor rasterProcessor = new RasterProcessor(object);
		
		fis = new FileImageInputStream(file);
		
		DicomImageReader codec = (DicomImageReader)new DicomImageReaderSpi().createReaderInstance();
		
		codec.setInput(fis);
		
		DicomImageReadParam param = (DicomImageReadParam)codec.getDefaultReadParam();
		
		Raster raster = null;
		try {
			raster = codec.readRaster(frameNumber, param);
		} finally {
			fis.close();
		}
		
		return rasterProcessor.buildWindowed(raster);
	}
	
	/**
	 * Copies the stored file byte for byte to out in 4096-byte chunks; out is neither flushed nor
	 * closed, so the caller owns it.
	 */
	public void getInstance(Properties request, OutputStream out) throws IOException {
		
		File file = makeFileName(request);
		
		FileInputStream input = new FileInputStream(file);
		byte[] buffer = new byte[4096];
		int bytesRead = -1;
		
		try {
			while (true) {
				bytesRead = input.read(buffer);
				if (bytesRead < 0) break;
				out.write(buffer, 0, bytesRead);
			}
		} finally {
			input.close();
		}
		
	}
	
	/**
	 * Streams a PNG kept beside the DICOM file, e.g. 5_6.dcm with frame 2 becomes 5_6_frame_2.png
	 * in the same directory. The .dcm must still exist because makeFileName checks it, and a
	 * missing PNG surfaces as FileNotFoundException.
	 */
	public void sendPrepackedPng(Properties request, OutputStream out) throws IOException {
		
		File temp = makeFileName(request);
		
		int frameNumber = 0;
		// Unlike the other methods, a frameNumber that fails to parse is ignored here and frame 0
		// is used.
		if (request.containsKey("frameNumber")) {
			String value = request.getProperty("frameNumber");
			if (value.trim().length() > 0) {
				try {
					frameNumber = Integer.parseInt(value);
				} catch (Exception e) {
					
				}
			}
		}
		String name = temp.getName();
		// makeFileName always appends .dcm, so lastIndexOf always finds a dot.
		String newName = name.substring(0, name.lastIndexOf("."))
			+ "_frame_" + Integer.toString(frameNumber) + ".png";
		
		File file = new File(temp.getParentFile(), newName);
		
		FileInputStream input = new FileInputStream(file);
		byte[] buffer = new byte[4096];
		int bytesRead = -1;
		
		try {
			while (true) {
				bytesRead = input.read(buffer);
				if (bytesRead < 0) break;
				out.write(buffer, 0, bytesRead);
			}
		} finally {
			input.close();
		}
		
	}
	
	/**
	 * Writes the low 16 bits of value, low byte first; e.g. 512 gives 00 02 and -3 gives FD FF,
	 * its 16-bit two's complement form. DataOutputStream adds no buffering, so each byte goes
	 * straight to dest.
	 */
	protected void sendInteger(int value, OutputStream dest) throws IOException {
		DataOutputStream out = new DataOutputStream(dest);
		int high = (value >> 8) & 0xff;
		int low = value & 0xff;
		out.write(low);
		out.write(high);
	}
	
	/**
	 * Writes the frame as 2-byte little-endian values: a six-value header (the constant 6, pixel
	 * representation, bits stored, height, width, adjustment), then width times height samples row
	 * by row from the top left, then the minimum and maximum of the samples sent.
	 */
	public void sendRawData(Properties request, OutputStream out) throws IOException {

		// Get the file name
		File file = makeFileName(request);		
		ImageIO.scanForPlugins();
		FileImageInputStream fis = null;
		
		int frameNumber = 0;
		String frame = request.getProperty("frameNumber");
		if (frame == null) {
			frame = new String();
		}
		if (frame.trim().length() > 0) {
			
			try {
				frameNumber = Integer.parseInt(frame);				
			} catch (NumberFormatException e) {
				throw new IOException(e.getClass().getName() + " " + e.getMessage(), e);
			}
		}
		
		StopTagInputHandler stop = new StopTagInputHandler(Tag.PixelData);
		
		DicomInputStream dis = new DicomInputStream(file);
		DicomObject object = null;
		try {
			dis.setHandler(stop);
			object = dis.readDicomObject();
		} finally {
			dis.close();
		}
		
		RasterProcessor rasterProcessor = new RasterProcessor(object);
		
		fis = new FileImageInputStream(file);
		
		DicomImageReader codec = (DicomImageReader)new DicomImageReaderSpi().createReaderInstance();
		
		codec.setInput(fis);
		
		DicomImageReadParam param = (DicomImageReadParam)codec.getDefaultReadParam();
		
		Raster raster = null;
		try {
			raster = codec.readRaster(frameNumber, param);
		} finally {
			fis.close();
		}

		// Both start outside any 16-bit sample range, so the first sample replaces them.
		int min = 100000;
		int max = -100000;
		
		int pixelRepresentation = rasterProcessor.getPixelRepresentation();
		int bitsStored = rasterProcessor.getBitsStored();
		int width = raster.getWidth();
		int height = raster.getHeight();
		int adjustment = rasterProcessor.getAdjustment();
		
		// For 12 bits stored, power0 is 4096 and power1 is 2048; the signed branch below uses them
		// to reinterpret raw samples.
		int power0 = 1 << bitsStored;
		int power1 = 1 << (bitsStored-1);
		
		// Header values, each 2 bytes little endian
		sendInteger(6, out);
		sendInteger(pixelRepresentation, out);  // Pixel representation 0 = unsigned, 1 = signed
		sendInteger(bitsStored, out);  // Bits stored
		sendInteger(height, out);      // Height
		sendInteger(width, out);      // Width
		
		//
		// MIN and MAX - even if we calculate them as we go we won't know them
		// until the end of decoding - so that is why they are at the end of the stream.
		//
		
		sendInteger(adjustment, out);
		
		// The one-element buffer is reused for every pixel and holds only band 0, so a single-band
		// raster is expected.
		int[] pixel = new int[1];
        for (int y = 0; y < height; y++) {
        	for (int x = 0; x < width; x++) {
        		pixel = raster.getPixel(x, y, pixel);
        		
        		// Unsigned samples go out as read, with no adjustment.
        		if (pixelRepresentation == 0) {
        			sendInteger(pixel[0], out);
        			if (pixel[0] > max) max = pixel[0];
        			if (pixel[0] < min) min = pixel[0];
        		} else {
        			// Convert from two's complement in bitsStored bits, then apply the adjustment
        			int temp = pixel[0];
        			// With 12 bits stored, raw 4095 exceeds 2047 and becomes 4095 - 4096 = -1,
        			// while raw 100 stays 100; the adjustment is then added to either.
        			if (temp > (power1 - 1)) temp = temp - power0;
        			temp = temp + adjustment;
        			sendInteger(temp, out);
        			// Min and max track values after the adjustment, matching what was sent.
        			if (temp > max) max = temp;
        			if (temp < min) min = temp;                		
        		}
        	}
        }
        
        // Now write MIN and MAX
        sendInteger(min, out);
        sendInteger(max, out);
		
	}
	
	/**
	 * Returns the first registered reader for the MIME type. Any failure, including the no-reader
	 * IOException raised here, is rethrown wrapped with the exception's class name prefixed to its
	 * message.
	 */
	protected ImageReader getReader(String value) throws IOException {
		try {
			Iterator<ImageReader> iter = ImageIO.getImageReadersByMIMEType(value);
			if (!iter.hasNext()) throw new IOException ("No readers available for " + value);
			return iter.next();
		} catch (Exception e) {
			throw new IOException (e.getClass().getName() + " " + e.getMessage(), e);
		}
	}
	
	/**
	 * Lists the available JPEG and DICOM image writers and readers
	 */
	
	public static void main(String[] args) {
		// Prints the class names of registered JPEG writers, DICOM writers by MIME type and by
		// format name, DICOM readers both ways, and then the reader getReader picks; a failure is
		// printed, not thrown.
		System.out.println("JPEG processors");
		Iterator<ImageWriter> iter = ImageIO.getImageWritersByMIMEType("image/jpeg");
		while (iter.hasNext()) {
			ImageWriter writer = iter.next();
			System.out.println(writer.getClass().getName());
		}
		
		System.out.println("DICOM processors");
		
		iter = ImageIO.getImageWritersByMIMEType("application/dicom");
		while (iter.hasNext()) {
			ImageWriter writer = iter.next();
			System.out.println(writer.getClass().getName());
		}
		
		iter = ImageIO.getImageWritersByFormatName("DICOM");
		while (iter.hasNext()) {
			ImageWriter writer = iter.next();
			System.out.println(writer.getClass().getName());
		}
		
		Iterator<ImageReader> iter2 = ImageIO.getImageReadersByMIMEType("application/dicom");
		while (iter2.hasNext()) {
			ImageReader reader = iter2.next();
			System.out.println(reader.getClass().getName());
		}
		
		iter2 = ImageIO.getImageReadersByFormatName("DICOM");
		while (iter2.hasNext()) {
			ImageReader reader = iter2.next();
			System.out.println(reader.getClass().getName());
		}
		
		try {
			
			GetJpeg instance = new GetJpeg();
			// getReader never touches manager, so the no-argument constructor is enough here.
			System.out.println(instance.getReader("application/dicom").getClass().getName());
			
		} catch (Exception e) {
			System.out.println(e.getClass().getName() + " " + e.getMessage());
			e.printStackTrace(System.out);
		}
	}	

}
