package com.bellavio.helpers;

import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.datasource.DataSource;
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
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public final class MiscImg {

    private MiscImg(){
        // Disables the ImageIO disk cache so streams are buffered in memory. It takes effect only
        // if this private constructor runs.
        ImageIO.setUseCache(false);
    }

    public static BufferedImage
    mergeImages(Image base, Image over){
        BufferedImage img = new BufferedImage(base.getWidth(null), base.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(base, 0, 0, null);
        g.drawImage(over, 0, 0, null);
        g.dispose();
        return img;
    }

    public static BufferedImage
    createColoredCopy(BufferedImage src, Color color){
        final int w = src.getWidth(), h = src.getHeight();
        final float red = color.getRed(), green = color.getGreen(), blue = color.getBlue();

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = img.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();

        int[] buffer = new int[4];
        WritableRaster wr = img.getRaster();
        for(int x = 0; x < w; x ++){
            for(int y = 0; y < h; y ++){
                wr.getPixel(x, y, buffer);
                // Brightness in 0..1: the sum of the three channels divided by 3*255, e.g. 255,0,0
                // gives 1/3. The alpha channel in buffer[3] is left as drawn.
                float average = (buffer[0] + buffer[1] + buffer[2]) / (3f*255);
                // Each channel becomes the tint scaled by brightness, so white pixels take the
                // full color and black stay black; the cast truncates, never rounds.
                buffer[0] = (int)(red * average);
                buffer[1] = (int)(green * average);
                buffer[2] = (int)(blue * average);

                wr.setPixel(x, y, buffer);
            }
        }
        return img;
    }

    /**
     * @param rad The radian by which <code>src</code> will be rotated.
     * @return The {@link BufferedImage} containing <code>src</code> rotated by <code>rad</code> radians
     */
    public static BufferedImage
    rotateImage(Image src, double rad){
        return rotateImage(src, new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_ARGB), rad);
    }

    /**
     * @param rad The radian by which <code>src</code> will be rotated.
     * @return dest containing <code>src</code> rotated by <code>rad</code> radians
     */
    public static BufferedImage
    rotateImage(Image src, BufferedImage dest, double rad){
        BufferedImage rotatedImage = dest;
        Graphics2D g = (Graphics2D)rotatedImage.getGraphics();
        MiscAWT.setBestQuality(g);
        // Negative angle, so a positive rad turns the image counter-clockwise on screen, about the
        // centre of dest.
        g.rotate(-rad, dest.getWidth() * 0.5, dest.getHeight() * 0.5);
        // Centres src inside dest after rotation; when dest is larger (see resize4rotate) the
        // offset is positive and the corners stay inside the canvas.
        g.translate((dest.getWidth() - src.getWidth(null)) * 0.5, (dest.getHeight() - src.getHeight(null)) * 0.5);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return rotatedImage;
    }

    public static Image
    resize4rotate(Image src){
        // A square canvas whose side is the source diagonal, so a 100x100 image gets a 141x141
        // canvas with the source drawn at offset 21,21 and can then be rotated by any angle
        // without clipping.
        final double    oldwidth = src.getWidth(null), oldheight = src.getHeight(null),
                width = Math.hypot(oldwidth, oldheight), height = width;
        BufferedImage img = new BufferedImage((int)Math.round(width), (int)Math.round(height), BufferedImage.TYPE_INT_ARGB);

        Graphics g = img.getGraphics();
        g.drawImage(src, (int)Math.round((width - oldwidth) * 0.5), (int)Math.round((height - oldheight) * 0.5), null);
        g.dispose();

        return img;
    }

    /**
     * @param img The image.
     * @param rgb The color to replace.
     * @param rgb2 The new color to place when the replaced <code>rgb</code> is found in the copied <code>img</code>
     */
    public static BufferedImage
    getReplacedColorInstance(Image img, Color rgb, Color rgb2){
        return getReplacedColorInstance(img, MiscAWT.getRGBA(rgb), MiscAWT.getRGBA(rgb2));
    }

    /**
     * @param img The image.
     * @param rgb The color to replace.
     * @param rgb2 The new color to place when the replaced <code>rgb</code> is found in the copied <code>img</code>
     */
    public static BufferedImage
    getReplacedColorInstance(Image img, int rgb, int rgb2){
        int w = img.getWidth(null), h = img.getHeight(null);
        BufferedImage img2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img2.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();

        // Only exact ARGB matches are replaced, alpha included, so a color that differs only in
        // transparency is left alone.
        for(int x = 0, i; x < w; x ++)
            for(int y = 0; y < h; y ++)
                if((i = img2.getRGB(x, y)) == rgb) img2.setRGB(x, y, rgb2);
        return img2;
    }

    public static BufferedImage
    rotate90DegreeSteps(Image src, int step){
        return rotate90DegreeSteps((w, h) -> new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), src, step);
    }

    public static <T extends BufferedImage> T
    rotate90DegreeSteps(ImageCreator<T> creator, Image src, int step){
        int srcW = src.getWidth(null), srcH = src.getHeight(null);

        // Steps 0 and 2 keep the source size; odd steps swap width and height, e.g. 40x20 with
        // step 1 gives 20x40. Negative odd steps also swap, since Misc.even decides only by
        // parity.
        int destW = Misc.even(step) ? srcW : srcH, destH = Misc.even(step) ? srcH : srcW;
        T dest = creator.create(destW, destH);

        Graphics2D g = dest.createGraphics();
        // The order matters: move the origin to the destination centre, rotate by step quarter
        // turns clockwise, then shift back by half the source size so the source is drawn centred
        // on the pivot and lands fully inside the swapped bounds.
        g.translate(destW * 0.5, destH * 0.5);
        g.rotate(step * Math.PI*0.5);
        g.translate(srcW * -0.5, srcH * -0.5);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return dest;
    }

    public static BufferedImage[]
    rotate90DegreeStepsPrepared(final GraphicsConfiguration cfg, final int transparency, final Image src){
        BufferedImage[] dest = new BufferedImage[4];
        for(int i = 0; i < dest.length; i ++){
            final int j = i;
            dest[i] = rotate90DegreeSteps((w, h) -> cfg.createCompatibleImage(w, h, transparency), src, j);
        }
        return dest;
    }

    public static BufferedImage[]
    rotate90DegreeStepsPrepared(final GraphicsConfiguration cfg, final int transparency, final String resPath) throws IOException{
        BufferedImage src = loadImage(resPath);
        BufferedImage[] dst = rotate90DegreeStepsPrepared(cfg, transparency, src);
        // The loaded source is flushed once the four rotations are drawn, since only the copies
        // are returned.
        src.flush();
        return dst;
    }

    public static BufferedImage[]
    rotate90DegreeStepsPrepared(final GraphicsConfiguration cfg, final Image src){
        return rotate90DegreeStepsPrepared(cfg, Transparency.TRANSLUCENT, src);
    }

    public static BufferedImage
    loadImage(String path) throws IOException{
        try(InputStream in = MiscIO.getResource(path)){
            // Unlike the other overloads, this one can return null when no reader handles the
            // data.
            return ImageIO.read(in);
        }
    }

    public static BufferedImage
    loadImage(File file) throws IOException{
        // Missing files and unreadable formats both become IOExceptions here instead of a null
        // return.
        if(!file.exists())throw new IOException("File '" + file.getPath() + "' does not exist");
        BufferedImage img = ImageIO.read(file);
        if(img == null)throw new IOException("File '" + file.getPath() + "' could not be read");
        return img;
    }

    public static BufferedImage
    loadImage(DataSource dataSource) throws IOException{
        try(BufferedInputStream bis = dataSource.openBufferedStream()){
            BufferedImage img = ImageIO.read(bis);
            if(img == null)throw new IOException("'" + dataSource + "' could not be read");
            return img;
        }
    }

    public static Task<FailableResult<BufferedImage, IOException>>
    loadImageAsync(File file){
        return Async.runAsyncWrap(() -> loadImage(file));
    }

    public static BufferedImage[]
    loadImages(String path, int cols, int rows) throws IOException{
        BufferedImage s = loadImage(path);
        BufferedImage[] imgs = loadImages(s, cols, rows);
        s.flush();
        return imgs;
    }

    public static BufferedImage[]
    loadImages(Image s, int cols, int rows){
        // Cells are stored row by row, index y*cols + x. Cell size is integer division, so
        // leftover pixels at the right and bottom edges are dropped, e.g. a 100 px wide sheet with
        // 3 columns gives 33 px cells.
        BufferedImage[] imgs = new BufferedImage[cols*rows];

        final int   sx = s.getWidth(null)/cols, sy = s.getHeight(null)/rows;
        for(int x = 0; x < cols; x ++){
            for(int y = 0; y < rows; y ++) {
                BufferedImage i = new BufferedImage(sx, sy, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = i.createGraphics();
                g.drawImage(s, 0, 0, sx, sy, sx*x, sy*y, sx*x+sx, sy*y+sy, null);
                g.dispose();
                imgs[y*cols + x] = i;
            }
        }

        // The passed-in source is flushed here as well, so callers must not rely on its cached
        // pixel data afterwards.
        s.flush();

        return imgs;
    }

    /**
     * Splits the image into sub-images and rotates the image in 90 degree steps.
     * @return A 2-dimensional array of multiple splits with rotations. [split][rotation]
     * @throws IOException
     */
    public static BufferedImage[][]
    splitAndRotate(String imgPath, int cols, int rows) throws IOException{
        BufferedImage img = loadImage(imgPath);
        BufferedImage[][] result = splitAndRotate(img, cols, rows);
        img.flush();
        return result;
    }

    /**
     * Splits the image into sub-images and rotates the image in 90 degree steps.<br>
     * A new Image is created each time (at any time) and needs to be flushed by the caller with {@link BufferedImage#flush()}.
     * @return A 2-dimensional array of multiple splits with rotations. [split][rotation].
     *                If the original img was null, null is returned.
     *                If either horizontal or vertical split count was not positive, an empty array is returned.
     */
    public static BufferedImage[][]
    splitAndRotate(Image img, int cols, int rows){
        // A null image gives null; non-positive counts give an empty array, which also keeps
        // loadImages away from division by zero.
        if(img==null || cols <= 0 || rows <= 0){
            return img == null ? null : new BufferedImage[0][0];
        }
        BufferedImage[] splitted = loadImages(img, cols, rows);
        final int iC = splitted.length;
        BufferedImage[][] result = new BufferedImage[iC][4];
        for(int i=0; i<iC; ++i){
            for(int step=0; step<4; ++step){
                result[i][step] = rotate90DegreeSteps(splitted[i], step);
            }
            // Each split cell is only an intermediate; it is flushed once its four rotations
            // exist.
            splitted[i].flush();
        }
        return result;
    }

    public static BufferedImage[][]
    loadImages2(String imgPath, int w, int h) throws IOException{
        BufferedImage s = loadImage(imgPath);
        BufferedImage[][] imgs = loadImages2(s, w, h);
        s.flush();
        return imgs;
    }

    public static BufferedImage[][]
    loadImages2(Image img, int w, int h){
        BufferedImage[] imgs = loadImages(img, w, h);
        // Indexed [column][row]; i%w is the column and i/w the row, matching the row-major order
        // of loadImages.
        BufferedImage[][] imgs2 = new BufferedImage[w][h];
        for(int i = 0; i < imgs.length; i ++)imgs2[i%w][i/w] = imgs[i];
        return imgs2;
    }

    public static BufferedImage
    loadImagePrepared(String resourcePath) throws IOException{
        return loadImagePrepared(resourcePath, Transparency.TRANSLUCENT);
    }

    public static BufferedImage
    loadImagePrepared(String resourcePath, int transparency) throws IOException{
        return prepareImage(loadImage(resourcePath), transparency);
    }

    public static BufferedImage
    loadImagePrepared(File file) throws IOException{
        return loadImagePrepared(file, Transparency.TRANSLUCENT);
    }

    public static BufferedImage
    loadImagePrepared(File file, int transparency) throws IOException{
        return prepareImage(loadImage(file), transparency);
    }

    /**
     * @param source The source image. It will be flushed.
     * @param transparency The flag for which image transparency to use.
     * @return The new {@link BufferedImage} that is prepared for optimized drawing.
     */
    public static BufferedImage
    prepareImage(Image source, int transparency){
        return prepareImage(MiscAWT.getGraphicsConfiguration(), source, transparency);
    }

    @SuppressWarnings("MagicConstant")
    public static BufferedImage
    prepareImage(Image source){
        return prepareImage(source, Transparency.TRANSLUCENT);
    }

    /**
     * @param config The {@link GraphicsConfiguration} to use when creating a compatible image. Can be derived from the system with
     *               {@link MiscAWT#getGraphicsConfiguration()}.
     * @param source The source image. It will be flushed.
     * @param transparency The flag for which image transparency to use.
     * @return The new {@link BufferedImage} that is prepared for optimized drawing.
     */
    public static BufferedImage
    prepareImage(GraphicsConfiguration config, Image source, int transparency){
        // The result matches the configuration's pixel layout for fast drawing. The source is
        // always flushed afterwards, so passing an image still in use elsewhere drops its cached
        // data.
        BufferedImage b = config.createCompatibleImage(source.getWidth(null), source.getHeight(null), transparency);
        Graphics2D g = b.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        source.flush();
        return b;
    }

    public static BufferedImage[]
    prepareImages(BufferedImage[] source, int transparency){
        return prepareImages(MiscAWT.getGraphicsConfiguration(), source, transparency);
    }

    public static BufferedImage[]
    prepareImages(GraphicsConfiguration config, BufferedImage[] source, int transparency){
        // Replaces the array entries in place and returns the same array; every original entry is
        // flushed.
        for(int i = 0; i < source.length; i ++)
            source[i] = prepareImage(config, source[i], transparency);
        return source;
    }

    /**
     * Takes a screenshot of the specified {@link Component} and writes it to the specified <code>directory</code>
     * with a file name based on the current time in milliseconds.
     * @param c The {@link Component} to screenshot
     * @param directory The directory to store the screenshot
     * @see #takeScreenshot(Component, File, String)
     */
    public static void
    takeScreenshot(Component c, File directory){
        takeScreenshot(c, directory, System.currentTimeMillis() + "");
    }

    /**
     * Takes a screenshot of the specified {@link Component} and writes it to the specified <code>directory</code>
     * with the specified <code>filename</code>
     * @param c The {@link Component} to screenshot.
     * @param directory The directory to store the screenshot
     * @param filename The name of the screenshot file without extension. The extension ".png" will be added automatically! 
     */
    public static void
    takeScreenshot(Component c, File directory, String filename){
        takeScreenshotFile(c, new File(directory, filename + ".png"));
    }

    /**
     * Creates a {@link BufferedImage} with the same size as <code>c</code> and renders the {@link Component} to it.
     * The image will be of type {@link BufferedImage#TYPE_INT_RGB}
     */
    public static BufferedImage
    takeScreenshot(Component c){
        // TYPE_INT_RGB has no alpha, so transparent parts of the component come out opaque; a
        // zero-size component makes the constructor throw.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);

        Graphics2D g = img.createGraphics();
        c.paint(g);
        g.dispose();

        return img;
    }

    /**
     * Renders the image of <code>c</code> into a screenshot file. The screenshot will be of the png format
     * and taken synchronously. The {@link BufferedImage} is flushed after taking the screenshot.
     * @param c The {@link Component} to screenshot.
     * @param file The target file. It should have ".png" extension as it is the only supported screenshot format.
     * @see #takeScreenshot(Component)
     */
    public static void
    takeScreenshotFile(Component c, File file){
        BufferedImage img = takeScreenshot(c);
        writeScreenshot(img, file);
    }

    /**
     * Writes the specified {@link BufferedImage} to <code>file</code> as a *.png screenshot file.
     * If there is no image writer attached, the write <b>will fail silently</b> and the error message logged.
     */
    public static void
    writeScreenshot(BufferedImage img, File file){
        try{
            File parent = file.getParentFile();
            // Parent directories are created first so writing into a new folder does not fail.
            MiscIO.mkdirs(parent);

            // ImageIO.write returns false rather than throwing when no PNG writer exists, so that
            // case is turned into an exception and logged like other I/O errors.
            if(!ImageIO.write(img, "png", file)){
                throw new IOException("No image writer found");
            }
        }catch(IOException ex){
            Log.print("Screenshot could not be written: " + Misc.printException(ex), 6);
        }finally{
            // The image is flushed in every case, so it must not be reused after this call.
            img.flush();
        }
    }

    /**
     * @see #takeScreenshot(Component, File) asynchronous version
     */
    public static VTask
    takeScreenshotAsync(Component c, File directory){
        return takeScreenshotAsync(c, directory, System.currentTimeMillis() + "");
    }

    /**
     * @see #takeScreenshot(Component, File, String) asynchronous version
     */
    public static VTask
    takeScreenshotAsync(Component c, File directory, String filename){
        return takeScreenshotFileAsync(c, new File(directory, filename + ".png"));
    }

    /**
     * Renders the image of <code>c</code> into a screenshot file. The screenshot will be of the png format
     * and written asynchronously. The {@link BufferedImage} is flushed after taking the screenshot.
     * @param c The {@link Component} to screenshot.
     * @param file The target file. It should have ".png" extension as it is the only supported screenshot format.
     * @see #takeScreenshotFile(Component, File)
     */
    public static VTask
    takeScreenshotFileAsync(Component c, File file){
        // The component is painted on the calling thread, which for Swing should be the event
        // thread; only the file write runs in the background.
        BufferedImage img = takeScreenshot(c);
        return VTask.runAsync(() -> writeScreenshot(img, file));
    }

    /**
     * @param x The width of the new image.
     * @param y The height of the new image.
     * @return A compatible, translucent image.
     * @see GraphicsConfiguration#createCompatibleImage(int, int, int)
     * @see MiscImg#createCompatibleImage(int, int, int)
     */
    public static BufferedImage
    createCompatibleImage(int x, int y){
        return createCompatibleImage(x, y, Transparency.TRANSLUCENT);
    }

    /**
     * @param x The width of the new image.
     * @param y The height of the new image.
     * @param transparency The transparency of the new image.
     * @return A compatible image with the given transparency.
     * @see GraphicsConfiguration#createCompatibleImage(int, int, int)
     */
    @SuppressWarnings("MagicConstant")
    public static BufferedImage
    createCompatibleImage(int x, int y, int transparency){
        return MiscAWT.getGraphicsConfiguration().createCompatibleImage(x, y, transparency);
    }

    public static void
    flush(BufferedImage[] images){
        // Every element must be non-null, and the array is left full of nulls.
        for(int i = 0; i < images.length; i++){
            images[i].flush();
            images[i] = null;
        }
    }

    /**
     * Resizes <code>img</code> and flushes it. This method does NOT keep the aspect ratio!
     * @see #resizeCopy(Image, int, int)
     */
    public static BufferedImage
    resize(BufferedImage img, int newW, int newH){
        return resize(img, newW, newH, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Resizes <code>img</code> and flushes it. This method does NOT keep the aspect ratio!
     * @see #resizeCopy(Image, int, int, int)
     */
    public static BufferedImage
    resize(BufferedImage img, int newW, int newH, int colorModel){
        BufferedImage copy = resizeCopy(img, newW, newH, colorModel);
        img.flush();
        return copy;
    }

    /**
     * Resizes <code>img</code> and flushes it. This method keeps the aspect ratio.
     * @param img The image to resize. It will be flushed!
     * @param newW The proposed new width of the image. If the width cannot be kept true to the aspect ratio, <code>newH</code> is used with maximum possible larger bounding
     * @param newH The proposed new height of the image. If the height cannot be kept true to the aspect ratio, <code>newW</code> is used with maximum possible larger bounding
     * @param colorModel The {@link BufferedImage} color model (i.e. {@link BufferedImage#TYPE_INT_ARGB}
     * @param takeLargerSize {@code true} Depending on <code>newW</code> and <code>newH</code>, the new image will be scaled to either fill an area so that it takes more area as specified with <code>newW</code> and <code>newH</code> or not (i.e. <code>true</code> if <code>newW</code> is crucial, <code>false</code> if <code>newH</code> is crucial)
     */
    public static BufferedImage
    resizeKeepRatio(BufferedImage img, int newW, int newH, int colorModel, boolean takeLargerSize){
        // A zero height gives an infinite or NaN ratio; a zero width gives ratio 0, which forces
        // the else branch.
        final double ratio = (double)img.getWidth()/img.getHeight();

        double widthForMaxHeight = newH * ratio;

        // Without takeLargerSize the image fits inside newW x newH; with it the image covers that
        // box. For a 200x100 image into 100x100: fitting keeps newW 100 and sets newH 50; covering
        // keeps newH 100 and sets newW 200.
        if(ratio != 0 && (widthForMaxHeight > newW) ^ takeLargerSize)newH = (int)Math.round(newW / ratio);
        else newW = (int)Math.round(widthForMaxHeight);

        BufferedImage copy = resizeCopy(img, newW, newH, colorModel);
        img.flush();
        return copy;
    }

    /**
     * Resizes and copy <code>img</code> of <b>any</b> image type to <b>Transparency#TRANSLUCENT</b>,
     * this method <b>does NOT keep the aspect ratio</b>!<br><br>
     * <b>Optimized for <code>GraphicsConfiguration</code> from {MiscAwt#getGraphicsConfiguration()}</b>
     * @param img Should be a <code>BufferedImage</code> subclass instance for maximum performance, any {@link Image} subclass otherwise
     * @return A resized {@link BufferedImage}!
     */
    public static BufferedImage
    resizePrepared(Image img, int newW, int newH){
        return resizePrepared(img, newW, newH, Transparency.TRANSLUCENT);
    }

    /**
     * Resizes and copy <code>img</code> of <b>any</b> image type to the given <code>transparency</code>,
     * this method <b>does NOT keep the aspect ratio</b>!<br><br>
     * <b>Optimized for <code>GraphicsConfiguration</code> from {MiscAwt#getGraphicsConfiguration()}</b>
     * @param img Should be a <code>BufferedImage</code> subclass instance for maximum performance, any {@link Image} subclass otherwise
     * @return A resized {@link BufferedImage}!
     */
    @SuppressWarnings("MagicConstant")
    public static BufferedImage
    resizePrepared(Image img, int newW, int newH, int transparency){
        BufferedImage copy = MiscAWT.getGraphicsConfiguration().createCompatibleImage(newW, newH, transparency);
        drawResizedCopy(img, copy, newW, newH);
        return copy;
    }

    /**
     * Resizes and copy <code>img</code> of <b>any</b> image type to <b>BufferedImage#TYPE_INT_ARGB</b>, this method <b>does NOT keep the aspect ratio</b>!
     */
    public static BufferedImage
    resizeCopy(Image img, int newW, int newH){
        return resizeCopy(img, newW, newH, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Resizes and copy <code>img</code> of <b>any</b> image type to the given <code>colorModel</code>, this method <b>does NOT keep the aspect ratio</b>!
     * @param img The image to copy and resize.
     * @param newW The new width of the image
     * @param newH The new height of the image
     * @param colorModel The {@link BufferedImage} color model (i.e. {@link BufferedImage#TYPE_INT_ARGB}
     * @return A resized {@link BufferedImage}!
     */
    public static BufferedImage
    resizeCopy(Image img, int newW, int newH, int colorModel){
        BufferedImage copy = new BufferedImage(newW, newH, colorModel);
        drawResizedCopy(img, copy, newW, newH);
        return copy;
    }

    /**
     * Draws the <code>imgSource</code>'s scaled instance onto <code>imgDestination</code>,
     * <br><br><b><code>imgDestination</code> will be drawn to, thus manipulated!</b><br>
     */
    public static void
    drawResizedCopy(Image imgSource, BufferedImage imgDestination, int newW, int newH){
        Graphics2D g = imgDestination.createGraphics();
        MiscAWT.setBestQuality(g);
        // SCALE_SMOOTH is used for quality; the scaled instance is flushed after drawing since it
        // is used only once.
        Image scaledImage = imgSource.getScaledInstance(newW, newH, Image.SCALE_SMOOTH);
        g.drawImage(scaledImage, 0, 0, null);
        scaledImage.flush();
        g.dispose();
    }

    /**
     * Scales any {@link BufferedImage} and flushes the previous instance.
     * @param base The base image to copy and scale from
     * @param old The old previous image instance. Its resources will be freed. {@code null} if not existing
     * @param cfg The configuration to create an optimized accelerated compatible image instance
     * @param scaleX The factor by which the x size should be scaled. 1 for exact copy
     * @param scaleY The factor by which the y size should be scaled. 1 for exact copy
     * @param transparency {@code true} if copy should be transparent, {@code false} for optimized opaque copy
     * @return A new compatible accelerated {@link BufferedImage} instance
     */
    public static BufferedImage
    getResizedCopy(BufferedImage base, BufferedImage old, final GraphicsConfiguration cfg, double scaleX, double scaleY, boolean transparency){
        // The previous instance is flushed before the new one is built, so it must not be drawn
        // again even if the later steps throw.
        if(old != null)old.flush();

        // Ceil so a fractional result never shrinks below the scaled size, e.g. 101 px by 0.5
        // gives 51.
        int width = (int) Math.ceil(base.getWidth() * scaleX), height = (int)Math.ceil(base.getHeight() * scaleY);
        BufferedImage copy = cfg.createCompatibleImage(width, height,
                transparency ? Transparency.TRANSLUCENT : Transparency.OPAQUE);
        Graphics2D g = copy.createGraphics();

        MiscAWT.setBestQuality(g);

        Image scaledImage = base.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        g.drawImage(scaledImage, 0, 0, null);
        scaledImage.flush();
        g.dispose();

        return copy;
    }

    /**
     * @param image The image to alter. This image will NOT be altered, instead a new instance and its reference will be returned.
     * @param color The color to apply (including the alpha layer).
     * @return A new {@link Image} instance with altered pixel data.
     */
    public static Image
    getStaticColorInstance(Image image, final Color color){
        // A fully opaque color keeps each pixel's own alpha; otherwise the alpha is scaled by the
        // color's alpha, e.g. color alpha 128 turns alpha 255 into 128.
        final float alphaMultiplier = color.getAlpha() / 255f;
        final int rgbColor = color.getRGB() & 0xFFFFFF;
        ImageFilter filter;

        if(alphaMultiplier >= 1){
            filter = new RGBImageFilter() {
                @SuppressWarnings("SameReturnValue")
                @Override public int
                filterRGB(int x, int y, int rgb){
                    // Keeps the alpha bits and replaces RGB with the fixed color, giving a
                    // silhouette with the image's shape.
                    return (rgb & 0xFF000000) | rgbColor;
                }
            };
        }else{
            filter = new RGBImageFilter() {
                @SuppressWarnings("SameReturnValue")
                @Override public int
                filterRGB(int x, int y, int rgb){
                    // The signed shift is masked back to 0..255 before scaling so high alpha
                    // values don't go negative.
                    return ((int)((((rgb & 0xFF000000) >> 24) & 0xFF) * alphaMultiplier))<<24 | rgbColor;
                }
            };
        }
        // The filter is applied lazily through the producer; the result is not a BufferedImage.
        ImageProducer ip = new FilteredImageSource(image.getSource(), filter);
        return Toolkit.getDefaultToolkit().createImage(ip);
    }

    /**
     * Writes a buffered image to file.
     * @param file The file to write to.
     * @param image The image to write.
     * @param quality The jpeg write quality/compression. (around 0-1)
     * @throws IOException
     */
    public static void
    writeJPEG(File file, RenderedImage image, float quality) throws IOException{
        Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpeg");
        // The first registered JPEG writer is used; none at all is reported as an IOException.
        if(!iter.hasNext())throw new IOException("No JPEG writer found");
        ImageWriter writer = iter.next();

        try{
            ImageWriteParam iwp = writer.getDefaultWriteParam();
            // Explicit mode is needed, or setCompressionQuality throws.
            iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            iwp.setCompressionQuality(quality);

            try(FileOutputStream faos = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(faos);
                ImageOutputStream fios = ImageIO.createImageOutputStream(bos)){
                writer.setOutput(fios);
                // No thumbnails or metadata are written, only the pixels with the given quality.
                writer.write(null, new IIOImage(image, null, null), iwp);
            }

        }finally{
            // The writer is disposed even when opening the file or writing fails.
            writer.dispose();
        }
    }


    @FunctionalInterface
    public interface ImageCreator<T>{
        T create(int w, int h);
    }

    /**
     * ALPHA_MASK is 0xFF000000, the top byte of a packed ARGB int, and ALPHA_SHIFT_BITS is 24 to
     * reach it.
     */
    public static final int  ALPHA_MASK = 0xFF << (Byte.SIZE * 3),
            COLOR_MASK = 0xFFFFFF,
            ALPHA_SHIFT_BITS = Byte.SIZE * 3;

    public static final float   COLOR_MAX = 0xFF;
}
