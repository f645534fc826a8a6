package edu.stanford.aim.proxy.retrieve;

import edu.stanford.aim.proxy.helpers.RasterProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageInputStream;

import org.jalvolin.Dicom.Logger;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.imageio.plugins.dcm.DicomImageReadParam;
import org.dcm4che2.imageioimpl.plugins.dcm.DicomImageReader;
import org.dcm4che2.imageioimpl.plugins.dcm.DicomImageReaderSpi;
import org.dcm4che2.net.DicomServiceException;

/**
 * This class extends the base StorageProvider class so as to provide additional
 * actions during the C-STORE command.
 *
 * This class allows us to attach additional actions to the process of storing
 * data.
 *
 */
public class StorageProvider
      extends org.jalvolin.Dicom.StorageProvider
{
   protected Logger logger = Logger.getLogger(this.getClass());

   /**
    * Default constructor
    */
   public StorageProvider()
   {
      super();
      logger.info("Starting modified StorageProvider");
   }

   /**
    * Constructor that accepts a single SOP Class UID value
    *
    * @param sopClass <b>String</b> SOPClass UID accepted for storage
    */
   public StorageProvider(String sopClass)
   {
      super(sopClass);
      logger.info("Starting modified StorageProvider");
   }

   /**
    * Constructor that accepts multiple SOP Class UID values
    *
    * @param sopClasses <b>String[]</b> SOPClass UIDs accepted for storage
    */
   public StorageProvider(String[] sopClasses)
   {
      super(sopClasses);
      logger.info("Starting modified StorageProvider");
   }

   /**
    * Writes a PNG file for each frame of the stored image into the directory
    * of the stored file.
    *
    * @param commandObject <b>DicomObject</b> Object with command information
    * @param completedFile <b>File</b> Reference to the completed file
    *
    * @throws IOException
    * @throws DicomServiceException
    */
   @Override
   protected void runExtraCStoreActions(DicomObject commandObject, File completedFile)
         throws IOException, DicomServiceException
   {

      int frameCount = 1;
      if (commandObject.containsValue(Tag.NumberOfFrames))
      {
         frameCount = commandObject.getInt(Tag.NumberOfFrames);
      }
      logger.info("Running runExtraCStoreActions for " +
            Integer.toString(frameCount) + " frames");
      // Create a Properties objects of context information

      Properties props = new Properties();
      String studyUid = commandObject.getString(Tag.StudyInstanceUID);
      String seriesUid = commandObject.getString(Tag.SeriesInstanceUID);
      String instanceUid = commandObject.getString(Tag.SOPInstanceUID);
      props.setProperty("StudyInstanceUID", studyUid);
      props.setProperty("seriesUid", seriesUid);
      props.setProperty("instanceUid", instanceUid);

      FileImageInputStream fis = new FileImageInputStream(completedFile);
      DicomImageReader codec = (DicomImageReader) (new DicomImageReaderSpi()).createReaderInstance();
      codec.setInput(fis);
      DicomImageReadParam param = (DicomImageReadParam) codec.getDefaultReadParam();

	   // construct a PNG filename based on the dicom file that's been received
	   // ensure there's no pre-existing suffix (e.g., .dcm) present.

      File parent = completedFile.getParentFile();
      String name = completedFile.getName();
      int dot = name.lastIndexOf(".");
      if (dot >= 0)
      {
         name = name.substring(0, dot);
      }

	   RasterProcessor processor = new RasterProcessor(commandObject);

      try
      {
 	   for (int i = 0; i < frameCount; i++)
      {
         // Get the data

         Raster raster = codec.readRaster(i, param);
         props.setProperty("frameNumber", Integer.toString(i));

		   //construct a file for the PNG image
		   File newFile = new File(parent,name + "_frame_" + Integer.toString(i) + ".png") ;
   		// build a png image from the data
   	   BufferedImage image = processor.buildPng(raster);
		   // write the image to a PNG file
   		ImageIO.write(image, "png", newFile);
       }
      }
      finally
      {
		fis.close();
		codec.dispose();
      }
	}
}
