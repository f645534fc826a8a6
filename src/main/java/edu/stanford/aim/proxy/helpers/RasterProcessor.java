package edu.stanford.aim.proxy.helpers;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Turns the stored values of a frame, as the DICOM image reader gives them, into images:
 * a packed PNG that keeps every value, and an 8-bit windowed image.
 */
public class RasterProcessor {

	protected int bitsStored;
	protected int pixelRepresentation;
	protected boolean hasWindow;
	protected float windowCenter;
	protected float windowWidth;
	protected float slope;
	protected float intercept;

	/**
	 * Reads the image attributes from the header of the instance.
	 * @param header the DICOM header, read up to the pixel data.
	 */
	public RasterProcessor(DicomObject header) {
		bitsStored = header.containsValue(Tag.BitsStored) ? header.getInt(Tag.BitsStored) : 16;
		pixelRepresentation = header.getInt(Tag.PixelRepresentation);
		hasWindow = header.containsValue(Tag.WindowCenter) && header.containsValue(Tag.WindowWidth);
		windowCenter = header.getFloat(Tag.WindowCenter);
		windowWidth = header.getFloat(Tag.WindowWidth);
		slope = header.containsValue(Tag.RescaleSlope) ? header.getFloat(Tag.RescaleSlope) : 1.0f;
		intercept = header.getFloat(Tag.RescaleIntercept);
	}

	public int getBitsStored() {
		return bitsStored;
	}

	/**
	 * 0 for unsigned values, 1 for signed ones.
	 */
	public int getPixelRepresentation() {
		return pixelRepresentation;
	}

	/**
	 * The amount added to signed values to make them non-negative: 2^(bitsStored-1), 0 for
	 * unsigned data.
	 */
	public int getAdjustment() {
		if (pixelRepresentation == 0) {
			return 0;
		}
		return 1 << (bitsStored - 1);
	}

	/**
	 * The value of a raster sample, converted from two's complement when signed, and adjusted.
	 */
	protected int adjustedValue(Raster raster, int x, int y) {
		int value = raster.getSample(x, y, 0);
		if (pixelRepresentation != 0 && value >= (1 << (bitsStored - 1))) {
			value = value - (1 << bitsStored);
		}
		return value + getAdjustment();
	}

	/**
	 * A colour image that carries each adjusted value: high byte in red, low byte in green.
	 * @param raster the stored values of one frame.
	 * @return the packed image, to be written as PNG.
	 */
	public BufferedImage buildPng(Raster raster) {
		int width = raster.getWidth();
		int height = raster.getHeight();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int value = adjustedValue(raster, x, y);
				image.setRGB(x, y, ((value >> 8) & 0xff) << 16 | (value & 0xff) << 8);
			}
		}
		return image;
	}

	/**
	 * An 8-bit grey image through the window of the header, after rescale, or through the
	 * range of the values where the header has no window.
	 * @param raster the stored values of one frame.
	 * @return the windowed image.
	 */
	public BufferedImage buildWindowed(Raster raster) {
		int width = raster.getWidth();
		int height = raster.getHeight();
		float[] values = new float[width * height];
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (int i = 0; i < values.length; i++) {
			values[i] = (adjustedValue(raster, i % width, i / width) - getAdjustment()) * slope + intercept;
			min = Math.min(min, values[i]);
			max = Math.max(max, values[i]);
		}
		float bottom = hasWindow ? windowCenter - windowWidth / 2 : min;
		float span = hasWindow ? windowWidth : max - min;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster grey = image.getRaster();
		for (int i = 0; i < values.length; i++) {
			float scaled = span <= 0 ? 0 : (values[i] - bottom) * 255 / span;
			grey.setSample(i % width, i / width, 0, (int) Math.max(0, Math.min(255, scaled)));
		}
		return image;
	}
}
