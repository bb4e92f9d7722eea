/*
 * Static helpers for AWT images: loading through ImageIO from classpath resources, files and data
 * sources, copying into images compatible with a GraphicsConfiguration ("prepared" images),
 * recoloring, color replacement, rotation, resizing, component screenshots, JPEG writing with a
 * chosen quality, and detecting an encoded image's format. Most operations draw the source through
 * a Graphics2D into a newly allocated BufferedImage and dispose the graphics afterwards. Several
 * methods flush an input they have finished with (the prepare, resize and screenshot-writing
 * paths), so callers should keep using the returned image rather than the one passed in.
 */
package com.bellavio.helpers.awt;

import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Pair;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.datasource.IDataSource;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public final class MiscImg {
	
	/**
	 * Bit masks for a packed ARGB int: alpha occupies the top 8 bits, which a right shift by 24
	 * brings down to the 0..255 range.
	 */
	public static final int
		ALPHA_MASK = 0xFF000000,
		COLOR_MASK = 0x00FFFFFF,
		
		ALPHA_SHIFT_BITS = 24;
	
	/**
	 * Declared as float so that dividing a channel sum by it is floating-point division rather
	 * than integer division.
	 */
	public static final float
		COLOR_MAX = 255;
	
	/**
	 * Factory for destination images of a given size, so the same rotation code can fill a plain
	 * BufferedImage or a configuration-compatible one.
	 */
	public static interface ImageCreator<T> {
		
		public T create(int width, int height);
	}
	
	private MiscImg() {
		ImageIO.setUseCache(false);
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public static BufferedImage mergeImages(Image base, Image over) {
		// The canvas takes the base image's size, so any part of the overlay beyond it is clipped.
		// Image.getWidth(null) returns -1 for an image that has not finished loading, and the
		// BufferedImage constructor rejects that.
		BufferedImage	img = new BufferedImage(base.getWidth(null), base.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D		g = img.createGraphics();
		
		g.drawImage(base, 0, 0, null);
		g.drawImage(over, 0, 0, null);
		
		g.dispose();
		
		return img;
	}
	
	public static BufferedImage createColoredCopy(BufferedImage src, Color color) {
		final int
		
		w = src.getWidth(),
		h = src.getHeight()
		;
		
		final float
			
			red = color.getRed(),
			green = color.getGreen(),
			blue = color.getBlue()
		
			;
		
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		
		// Drawing into a fresh TYPE_INT_ARGB image normalizes any source type, so getPixel below
		// always yields four bands in R, G, B, A order.
		g.drawImage(src, 0, 0, null);
		
		g.dispose();
		
		final int[] buffer = new int[4];
		float average;
		
		WritableRaster wr = img.getRaster();
		
		for(int x = 0; x < w; x++) {
			for(int y = 0; y < h; y++) {
				
				wr.getPixel(x, y, buffer);
				
				// Brightness scaled to 0..1. Example: pixel (255, 128, 0) gives 383 / 765 ≈ 0.50,
				// so with color (200, 0, 0) it becomes (100, 0, 0). buffer[3] is not touched, so
				// each pixel keeps its alpha.
				average = (buffer[0] + buffer[1] + buffer[2]) / (3 * COLOR_MAX);
				
				buffer[0] = (int) (red * average);
				buffer[1] = (int) (green * average);
				buffer[2] = (int) (blue * average);
				
				wr.setPixel(x, y, buffer);
			}
		}
		
		return img;
	}
	
	public static BufferedImage rotateImage(Image src, double rad) {
		// The destination has the source's own size, so the corners of a rotated source fall
		// outside it and are cropped unless the source was first padded with resize4rotate.
		return rotateImage(src, new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_ARGB), rad);
	}
	
	public static BufferedImage rotateImage(Image src, BufferedImage dest, double rad) {
		BufferedImage rotatedImage = dest;
		Graphics2D		g = (Graphics2D) rotatedImage.getGraphics();
		
		MiscAWT.setBestQuality(g);
		// Rotation is about the destination's center by the negated angle. The translate that
		// follows happens in rotated space and centers the source on that same point, so dest may
		// be larger than src.
		g.rotate(-rad, dest.getWidth()*.5, dest.getHeight()*.5);
		g.translate((dest.getWidth() - src.getWidth(null))*.5, (dest.getHeight() - src.getHeight(null))*.5);
		g.drawImage(src, 0, 0, null);
		
		g.dispose();
		
		return rotatedImage;
	}
	
	/**
	 * A square canvas whose side is the source diagonal lets any rotation of the original fit
	 * without cropping. Example: 100x50 becomes 112x112, with the source drawn at offset (6, 31).
	 */
	public static Image resize4rotate(Image src) {
		double	oldwidth = src.getWidth(null),
		oldheight = src.getHeight(null),
		width = Math.hypot(oldwidth, oldheight),
		height = width;
		
		BufferedImage	img = new BufferedImage((int)Math.round(width), (int)Math.round(height), BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		
		g.drawImage(src, (int) Math.round((width - oldwidth)*.5), (int) Math.round((height - oldheight)*.5), null);
		g.dispose();
		
		return img;
	}
	
	public static BufferedImage getReplacedColorInstance(Image img, Color rgb, Color rgb2) {
		// Converts both colors to packed ints via MiscAWT.getRGBA and delegates the matching to
		// the int overload.
		return getReplacedColorInstance(img, MiscAWT.getRGBA(rgb), MiscAWT.getRGBA(rgb2));
	}
	
	public static BufferedImage getReplacedColorInstance(Image img, int rgb, int rgb2) {
		final int
		w = img.getWidth(null),
		h = img.getHeight(null)
		;
		
		BufferedImage	img2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D		g = img2.createGraphics();
		
		g.drawImage(img, 0, 0, null);
		g.dispose();
		
		int i;
		
		for(int x = 0; x < w; x++) {
			for(int y = 0; y < h; y++) {
				
				i = img2.getRGB(x, y);
				
				// The comparison is on the whole 32-bit value from getRGB, so alpha must match as
				// well as color. A pixel of the same RGB with a different alpha is left unchanged.
				if(i == rgb) {
					img2.setRGB(x, y, rgb2);
				}
			}
		}
		
		return img2;
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public static BufferedImage rotate90DegreeSteps(Image src, final int step) {
		return rotate90DegreeSteps((w, h) -> new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), src, step);
	}
	
	public static <T extends BufferedImage> T rotate90DegreeSteps(ImageCreator<T> creator, Image src, final int step) {
		final int
		
		srcW = src.getWidth(null),
		srcH = src.getHeight(null),
		destW = Misc.even(step) ? srcW : srcH,
		destH = Misc.even(step) ? srcH : srcW
		
		;
		
		T dest = creator.create(destW, destH);
		
		Graphics2D g = dest.createGraphics();
		
		// Transform order: move the origin to the destination center, rotate by step quarter
		// turns, then shift back by half the source size, so the source's center lands on the
		// destination's center.
		g.translate(destW * 0.5, destH * 0.5);
		g.rotate(step * (Math.PI * 0.5));
		g.translate(srcW * -0.5, srcH * -0.5);
		
		g.drawImage(src, 0, 0, null);
		
		g.dispose();
		
		return dest;
	}
	
	public static BufferedImage[] rotate90DegreeStepsPrepared(GraphicsConfiguration cfg, int transparency, Image src) {
		BufferedImage[] dest = new BufferedImage[4];
		
		for(int i = 0; i < dest.length; i++) {
			
			final int j = i;
			// Index i holds the source rotated by i quarter turns, so all four orientations are
			// rendered once up front.
			dest[i] = rotate90DegreeSteps((w, h) -> cfg.createCompatibleImage(w, h, transparency), src, j);
		}
		
		return dest;
	}
	
	public static BufferedImage[] rotate90DegreeStepsPrepared(GraphicsConfiguration cfg, int transparency, String resPath) throws IOException {
		BufferedImage src = loadImage(resPath);
		BufferedImage[] dst = rotate90DegreeStepsPrepared(cfg, transparency, src);
		// The loaded source is flushed because only the rotated copies are returned.
		src.flush();
		return dst;
	}
	
	public static BufferedImage[] rotate90DegreeStepsPrepared(GraphicsConfiguration cfg, int transparency, IDataSource dataSource) throws IOException {
		BufferedImage src = loadImage(dataSource);
		BufferedImage[] dst = rotate90DegreeStepsPrepared(cfg, transparency, src);
		src.flush();
		return dst;
	}
	
	public static BufferedImage[] rotate90DegreeStepsPrepared(GraphicsConfiguration cfg, Image src) {
		return rotate90DegreeStepsPrepared(cfg, Transparency.TRANSLUCENT, src);
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public static BufferedImage loadImage(String path) throws IOException {
		try(InputStream in = MiscIO.getResource(path)) {
			// Unlike the File and IDataSource overloads, this passes through the null that
			// ImageIO.read returns when no reader recognizes the data, instead of throwing.
			return ImageIO.read(in);
		}		
	}
	
	public static BufferedImage loadImage(File file) throws IOException {
		// The existence check yields a clearer message than the reader's failure would. The null
		// check covers data that no registered ImageIO reader can decode.
		if(!file.exists()) throw new IOException("File '" + file.getPath() + "' does not exist");
		
		BufferedImage img = ImageIO.read(file);
		
		if(img == null) throw new IOException("File '" + file.getPath() + "' could not be read");
		
		return img;
	}
	
	public static BufferedImage loadImage(IDataSource dataSource) throws IOException {
		try(InputStream bis = dataSource.openBufferedStream()) {
			BufferedImage img = ImageIO.read(bis);
			
			if(img == null) throw new IOException("'" + dataSource + "' could not be read");
			
			return img;
		}
	}
	
	public static BufferedImage tryLoadImage(IDataSource dataSource) throws IOException {
		InputStream in = dataSource.tryOpenBufferedStream();
		// A null stream means the source is absent and yields null. A stream that is present but
		// undecodable still throws, so the two cases stay distinguishable.
		if(in == null) return null;
		
		try(InputStream bis = in) {
			BufferedImage img = ImageIO.read(bis);
			
			if(img == null) throw new IOException("'" + dataSource + "' could not be read");
			
			return img;
		}
	}
	
	public static Task<FailableResult<BufferedImage, IOException>> loadImageAsync(File file) {
		// The returned Task carries a FailableResult holding either the image or the IOException
		// raised by loadImage(File).
		return Async.runAsyncWrap(() -> loadImage(file));
	}
	
	public static BufferedImage loadImagePrepared(String resourcePath) throws IOException {
		return loadImagePrepared(resourcePath, Transparency.TRANSLUCENT);
	}
	
	public static BufferedImage loadImagePrepared(String resourcePath, int transparency) throws IOException {
		// Loads, then copies into a compatible image of the default configuration; prepareImage
		// flushes the loaded intermediate.
		return prepareImage(loadImage(resourcePath), transparency);
	}
	
	public static BufferedImage loadImagePrepared(File file) throws IOException {
		return loadImagePrepared(file, Transparency.TRANSLUCENT);
	}
	
	public static BufferedImage loadImagePrepared(File file, int transparency) throws IOException {
		return prepareImage(loadImage(file), transparency);
	}
	
	public static BufferedImage loadImagePrepared(IDataSource source) throws IOException {
		return loadImagePrepared(source, Transparency.TRANSLUCENT);
	}
	
	public static BufferedImage loadImagePrepared(IDataSource source, int transparency) throws IOException {
		return prepareImage(loadImage(source), transparency);
	}
	
	public static BufferedImage prepareImage(Image source, int transparency) {
		return prepareImage(MiscAWT.getGraphicsConfiguration(), source, transparency);
	}
	
	public static BufferedImage prepareImage(Image source) {
		return prepareImage(source, Transparency.TRANSLUCENT);
	}
	
	public static BufferedImage prepareImage(GraphicsConfiguration config, Image source, int transparency) {
		// Takes the source's size and the configuration's native color model with the requested
		// transparency constant.
		BufferedImage b = config.createCompatibleImage(source.getWidth(null), source.getHeight(null), transparency);
		Graphics2D g = b.createGraphics();
		g.drawImage(source, 0, 0, null);
		g.dispose();
		
		// The source is flushed once its pixels have been copied; only the returned copy is meant
		// to be kept.
		source.flush();
		
		return b;
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public static final DateTimeFormatter ScreenshotNameFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
	
	/**
	 * The extension is used both as the file suffix and as the ImageIO format name passed to
	 * ImageIO.write.
	 */
	public enum ScreenshotFormat {
		Png("png"),
		Jpg("jpg");
		
		public final String
		Extension
		;
		
		private ScreenshotFormat(String extension) {
			Extension = extension;
		}
	}
	
	public static File getScreenshotFile(File directory, String suffix, ScreenshotFormat format, boolean overwriteDuplicates) {
		// The timestamp has one-second resolution, so two screenshots in the same second produce
		// the same base name.
		final String filenameBase = LocalDateTime.now().format(ScreenshotNameFormat) + suffix;
		
		File file = new File(directory, filenameBase + "." + format.Extension);
		
		// Without overwriting, the first clash becomes base_0, then base_1 and so on, until a name
		// that does not exist yet is found.
		if(!overwriteDuplicates) {
			int counter = 0;
			
			while(file.exists()) {
				file = new File(directory, filenameBase + "_" + counter + "." + format.Extension);
				counter++;
			}
			
			return file;
		}else {
			return file;
		}
	}
	
	public static void takeScreenshot(Component c, File directory) {
		takeScreenshot(c, directory, ScreenshotFormat.Png);
	}
	
	public static void takeScreenshot(Component c, File directory, ScreenshotFormat format) {
		takeScreenshot(c, directory, format, false);
	}
	
	public static void takeScreenshot(Component c, File directory, ScreenshotFormat format, boolean overwriteDuplicates) {
		takeScreenshotFile(c, getScreenshotFile(directory, "", format, overwriteDuplicates), format);
	}
	
	public static BufferedImage takeScreenshot(Component c) {
		// TYPE_INT_RGB has no alpha channel, so transparent areas of the component come out
		// opaque. A component with zero width or height makes the BufferedImage constructor throw.
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();

		c.paint(g);
		g.dispose();
		return img;
	}
	
	public static void takeScreenshotFile(Component c, File file, ScreenshotFormat format) {
		BufferedImage img = takeScreenshot(c);
		
		writeScreenshot(img, file, format);
	}
	
	public static void writeScreenshot(BufferedImage img, File file, ScreenshotFormat format) {
		try {
			File parent = file.getParentFile();
			
			// The target directory is created first so ImageIO.write does not fail on a missing
			// parent.
			MiscIO.mkdirs(parent);
			
			// ImageIO.write returns false when no writer handles the format. This turns that case
			// into an IOException so it is logged like any other write failure.
			if(!ImageIO.write(img, format.Extension, file)) {
				throw new IOException("No image writer for " + format.Extension + " found");
			}
		} catch(IOException ex) {
			// Failures are only logged, so callers of the screenshot methods are never told that
			// writing failed.
			Log.Developer.errorFull("Screenshot could not be written", ex);
			
		}finally {
			// The image is flushed whether or not writing succeeded, including images passed in by
			// callers.
			img.flush();
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public static BufferedImage createCompatibleImage(int x, int y) {
		return createCompatibleImage(x, y, Transparency.TRANSLUCENT);
	}
	
	public static BufferedImage createCompatibleImage(int x, int y, int transparency) {
		return MiscAWT.getGraphicsConfiguration().createCompatibleImage(x, y, transparency);
	}
	
	public static void flush(BufferedImage[] images) {
		for(int i = 0; i < images.length; i++) {
			// Every slot is flushed and cleared, so the array keeps its length but holds only
			// nulls afterwards. A null element throws NullPointerException.
			images[i].flush();
			images[i] = null;
		}
	}
	
	public static BufferedImage resize(BufferedImage img, int newW, int newH) {
		return resize(img, newW, newH, BufferedImage.TYPE_INT_ARGB);
	}
	
	public static BufferedImage resize(BufferedImage img, int newW, int newH, int colorModel) {
		BufferedImage copy = resizeCopy(img, newW, newH, colorModel);
		// The input is flushed, so callers should switch to the returned copy.
		img.flush();
		
		return copy;
	}
	
	public static BufferedImage resizeKeepRatio(BufferedImage img, int newW, int newH, int colorModel, boolean takeLargerSize) {
		final double
		ratio = ((double) img.getWidth()) / img.getHeight(),
		
		widthForMaxHeight = newH * ratio;
		
		// Chooses which side to keep. Example: a 200x100 image into 150x150 gives
		// widthForMaxHeight 300, which is more than 150. With takeLargerSize false the result is
		// 150x75 and fits inside the box. With true it is 300x150 and covers the box.
		if(ratio == 0 || (widthForMaxHeight > newW) == takeLargerSize) {
			newW = (int) Math.round(widthForMaxHeight);
			
		}else {
			newH = (int) Math.round(newW / ratio);
		}
		
		BufferedImage copy = resizeCopy(img, newW, newH, colorModel);
		img.flush();
		
		return copy;
	}
	
	public static BufferedImage resizePrepared(Image img, int newW, int newH) {
		return resizePrepared(img, newW, newH, Transparency.TRANSLUCENT);
	}
	
	public static BufferedImage resizePrepared(Image img, int newW, int newH, int transparency) {
		// Unlike resize, the source is not flushed here; the result is a compatible image of the
		// default configuration.
		BufferedImage copy = MiscAWT.getGraphicsConfiguration().createCompatibleImage(newW, newH, transparency);
		drawResizedCopy(img, copy, newW, newH);
		
		return copy;
	}
	
	public static BufferedImage resizeCopy(Image img, int newW, int newH) {
		return resizeCopy(img, newW, newH, BufferedImage.TYPE_INT_ARGB);
	}
	
	public static BufferedImage resizeCopy(Image img, int newW, int newH, int colorModel) {
		BufferedImage copy = new BufferedImage(newW, newH, colorModel);
		drawResizedCopy(img, copy, newW, newH);
		
		return copy;
	}
	
	public static void drawResizedCopy(Image imgSource, BufferedImage imgDestination, int newW, int newH) {
		Graphics2D g = imgDestination.createGraphics();
		MiscAWT.setBestQuality(g);
		
		// Area-averaging scaling yields a smoothed result rather than sampled pixels. The scaled
		// instance is flushed after drawing since only the destination keeps the pixels.
		Image scaledImage = imgSource.getScaledInstance(newW, newH, Image.SCALE_AREA_AVERAGING);
		
		g.drawImage(scaledImage, 0, 0, null);
		
		scaledImage.flush();
		
		g.dispose();
	}
	
	public static BufferedImage getResizedCopy(BufferedImage base, BufferedImage old, GraphicsConfiguration cfg, double scaleX, double scaleY, boolean transparency) {
		if(old != null) {
			// The previous copy is flushed so repeated rescaling does not keep the old copy's
			// resources.
			old.flush();
		}
		
		// Ceiling rounds fractional sizes up. Example: width 101 at scale 0.5 gives 50.5, so 51.
		final int
		width = (int) Math.ceil(base.getWidth() * scaleX),
		height = (int) Math.ceil(base.getHeight() * scaleY)
		;
		
		BufferedImage copy = cfg.createCompatibleImage(width, height, transparency ? Transparency.TRANSLUCENT : Transparency.OPAQUE);
		Graphics2D g = copy.createGraphics();
		
		MiscAWT.setBestQuality(g);
		
		//Resize image
		Image scaledImage = base.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING);
		
		g.drawImage(scaledImage, 0, 0, null);
		
		scaledImage.flush();
		
		g.dispose();
		
		return copy;
	}
	
	public static Image getStaticColorInstance(Image image, Color color) {
		ImageFilter	filter;
		final float 
				alphaMultiplier = color.getAlpha() / COLOR_MAX
		;
		
		// The color's RGB with its alpha removed; the alpha is handled separately as a multiplier.
		final int rgbColor = color.getRGB() & COLOR_MASK;
		
		// An opaque color keeps each pixel's alpha unchanged. A translucent color scales it
		// instead, so only the pixel shape of the source survives, tinted one flat color.
		if(alphaMultiplier >= 1.0F) {
			filter = new RGBImageFilter() {
				
				@Override
				public int filterRGB(int x, int y, int rgb) {
					return ((rgb & ALPHA_MASK) | rgbColor);
				}
			};
		}else {
			filter = new RGBImageFilter() {
				
				@Override
				public int filterRGB(int x, int y, int rgb) {
					// The & 0xFF is needed because >> sign-extends when alpha is 128 or more.
					// Example: color alpha 128 gives multiplier ≈ 0.502, so a pixel with alpha 200
					// ends up with alpha 100.
					return (((int)((((rgb & ALPHA_MASK) >> ALPHA_SHIFT_BITS) & 0xFF) * alphaMultiplier)) << ALPHA_SHIFT_BITS) | rgbColor;
				}
			};
		}
		
		ImageProducer ip = new FilteredImageSource(image.getSource() , filter);
		
		// The result is a Toolkit image backed by the filtered producer, not a BufferedImage; its
		// pixels come from the source through the filter when the image is produced.
		return Toolkit.getDefaultToolkit().createImage(ip);
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public static void writeJPEG(File file, RenderedImage image, float quality) throws IOException {
		// The first JPEG writer that ImageIO reports is used.
		Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpeg");
		if(!iter.hasNext()) {
			throw new IOException("No JPEG writer found");
		}
		ImageWriter writer = iter.next();
		try {
			ImageWriteParam iwp = writer.getDefaultWriteParam();
			
			// ImageWriteParam only accepts setCompressionQuality in explicit mode. The quality
			// must lie in 0..1, and a value outside that range is rejected with
			// IllegalArgumentException.
			iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			iwp.setCompressionQuality(quality);
			
			// The resources close in reverse order, so the ImageOutputStream is closed before the
			// buffered stream and file beneath it.
			try(
				FileOutputStream faos = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(faos);
				ImageOutputStream fios = ImageIO.createImageOutputStream(bos);
				){
				writer.setOutput(fios);
				
				writer.write(null, new IIOImage(image, null, null), iwp);
			}
			
		} finally {
			// The writer is disposed even when writing throws.
			writer.dispose();
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public static Pair<BufferedImage, String> tryGetFormat(byte[] data) throws IOException {
		try(ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
			// Wraps the bytes and delegates, so both overloads share one detection path.
			return tryGetFormat(bais);
		}
	}
	
	public static Pair<BufferedImage, String> tryGetFormat(InputStream stream) throws IOException {
		try(ImageInputStream input = ImageIO.createImageInputStream(stream)){
			Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
			
			// Tries each reader that claims the stream. A reader that fails is logged and the next
			// one is tried.
			while(readers.hasNext()) {
				ImageReader reader = readers.next();
				try {
					reader.setInput(input);
					BufferedImage image = reader.read(0);
					
					// Only the first image (index 0) is decoded, and the format name comes from
					// the reader that succeeded.
					return new Pair<>(image, reader.getFormatName());
					
				}catch(IOException ex) {
					Log.Developer.errorShort("TryGetFormat", ex);
					
				}finally {
					reader.dispose();
				}
			}
			
			// Null means no reader matched the data or every matching reader failed.
			return null;
		}
	}
}
