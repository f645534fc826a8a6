/*
 * Stand-in for the dcm4che2 class org.dcm4che2.imageioimpl.plugins.dcm.DicomImageReaderSpi:
 * registers the DICOM image reader with ImageIO for "DICOM" and "application/dicom".
 */
package org.dcm4che2.imageioimpl.plugins.dcm;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class DicomImageReaderSpi extends ImageReaderSpi {

    public DicomImageReaderSpi() {
        super("dcm4che2 stand-in", "1.0", new String[] { "DICOM", "dicom" },
            new String[] { "dcm" }, new String[] { "application/dicom" },
            DicomImageReader.class.getName(), new Class<?>[] { ImageInputStream.class }, null,
            false, null, null, null, null, false, null, null, null, null);
    }

    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        if (!(source instanceof ImageInputStream)) {
            return false;
        }
        ImageInputStream iis = (ImageInputStream) source;
        byte[] header = new byte[132];
        iis.mark();
        try {
            iis.readFully(header);
        }
        catch (IOException e) {
            return false;
        }
        finally {
            iis.reset();
        }
        return header[128] == 'D' && header[129] == 'I' && header[130] == 'C' && header[131] == 'M';
    }

    @Override
    public ImageReader createReaderInstance(Object extension) {
        return new DicomImageReader(this);
    }

    @Override
    public String getDescription(Locale locale) {
        return "DICOM image reader";
    }
}
