/*
 * Stand-in for the dcm4che2 class org.dcm4che2.imageioimpl.plugins.dcm.DicomImageReader:
 * reads the frames of native (uncompressed) monochrome DICOM images, 8 or 16 bits allocated.
 */
package org.dcm4che2.imageioimpl.plugins.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.imageio.plugins.dcm.DicomImageReadParam;
import org.dcm4che2.io.DicomInputStream;

public class DicomImageReader extends ImageReader {

    private DicomObject object = null;

    public DicomImageReader(ImageReaderSpi spi) {
        super(spi);
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        object = null;
    }

    /**
     * Reads the whole object from the input once.
     */
    private DicomObject header() throws IOException {
        if (object != null) {
            return object;
        }
        final ImageInputStream iis = (ImageInputStream) getInput();
        if (iis == null) {
            throw new IllegalStateException("No input set");
        }
        InputStream in = new InputStream() {
            public int read() throws IOException {
                return iis.read();
            }
            public int read(byte[] b, int off, int len) throws IOException {
                return iis.read(b, off, len);
            }
        };
        DicomInputStream dis = new DicomInputStream(new BufferedInputStream(in), null);
        DicomObject read = dis.readDicomObject();
        String ts = dis.getTransferSyntax();
        // Only the two little endian syntaxes pass here; dcm4che2's reader also decodes
        // encapsulated, compressed pixel data through ImageIO codecs, which this stub rejects with
        // this exception.
        if (!UID.ImplicitVRLittleEndian.equals(ts) && !UID.ExplicitVRLittleEndian.equals(ts)) {
            throw new IOException("Compressed or unsupported transfer syntax " + ts + " cannot be decoded");
        }
        // Colour data such as RGB, which dcm4che2's reader decodes, is refused in this stub.
        if (read.getInt(Tag.SamplesPerPixel) > 1) {
            throw new IOException("Only monochrome images can be decoded");
        }
        if (!read.containsValue(Tag.PixelData)) {
            throw new IOException("No pixel data");
        }
        object = read;
        return object;
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        return Math.max(1, header().getInt(Tag.NumberOfFrames));
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        return header().getInt(Tag.Columns);
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        return header().getInt(Tag.Rows);
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        return Collections.singletonList(
            ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_BYTE_GRAY)).iterator();
    }

    @Override
    public IIOMetadata getStreamMetadata() {
        // Always null in this stub; dcm4che2 returns a DicomStreamMetaData holding the parsed
        // DICOM object.
        return null;
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) {
        return null;
    }

    @Override
    public ImageReadParam getDefaultReadParam() {
        return new DicomImageReadParam();
    }

    @Override
    public boolean canReadRaster() {
        return true;
    }

    /**
     * The stored values of a frame, masked to Bits Stored; signed values keep their bit pattern.
     */
    @Override
    public Raster readRaster(int imageIndex, ImageReadParam param) throws IOException {
        DicomObject header = header();
        if (imageIndex < 0 || imageIndex >= getNumImages(false)) {
            throw new IndexOutOfBoundsException("No frame " + imageIndex);
        }
        int width = header.getInt(Tag.Columns);
        int height = header.getInt(Tag.Rows);
        int bytesPerValue = header.getInt(Tag.BitsAllocated) / 8;
        if (bytesPerValue != 1 && bytesPerValue != 2) {
            throw new IOException("Bits Allocated must be 8 or 16");
        }
        int mask = (1 << header.getInt(Tag.BitsStored)) - 1;
        byte[] pixels = header.getBytes(Tag.PixelData);
        int offset = imageIndex * width * height * bytesPerValue;
        if (pixels.length < offset + width * height * bytesPerValue) {
            throw new IOException("Pixel data too short for frame " + imageIndex);
        }
        WritableRaster raster = Raster.createBandedRaster(DataBuffer.TYPE_USHORT, width, height, 1, null);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int value = pixels[offset] & 0xFF;
                if (bytesPerValue == 2) {
                    value |= (pixels[offset + 1] & 0xFF) << 8;
                }
                offset += bytesPerValue;
                raster.setSample(x, y, 0, value & mask);
            }
        }
        return raster;
    }

    /**
     * An 8-bit grey image of a frame, through the window of the file after rescale, else
     * through the range of its values.
     */
    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        DicomObject header = header();
        Raster raster = readRaster(imageIndex, param);
        int bits = header.getInt(Tag.BitsStored);
        boolean signed = header.getInt(Tag.PixelRepresentation) == 1;
        float slope = header.containsValue(Tag.RescaleSlope) ? header.getFloat(Tag.RescaleSlope) : 1f;
        float intercept = header.getFloat(Tag.RescaleIntercept);
        int width = raster.getWidth();
        int height = raster.getHeight();
        float[] values = new float[width * height];
        float low = Float.MAX_VALUE;
        float high = -Float.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            int stored = raster.getSample(i % width, i / width, 0);
            if (signed && stored >= 1 << (bits - 1)) {
                stored -= 1 << bits;
            }
            values[i] = stored * slope + intercept;
            low = Math.min(low, values[i]);
            high = Math.max(high, values[i]);
        }
        if (header.containsValue(Tag.WindowCenter) && header.containsValue(Tag.WindowWidth)) {
            float center = header.getFloat(Tag.WindowCenter);
            float halfWidth = header.getFloat(Tag.WindowWidth) / 2f;
            low = center - halfWidth;
            high = center + halfWidth;
        }
        boolean invert = "MONOCHROME1".equals(header.getString(Tag.PhotometricInterpretation));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster out = image.getRaster();
        float range = Math.max(high - low, 1f);
        for (int i = 0; i < values.length; i++) {
            int grey = Math.round(Math.min(Math.max((values[i] - low) / range, 0f), 1f) * 255f);
            out.setSample(i % width, i / width, 0, invert ? 255 - grey : grey);
        }
        return image;
    }
}
