/*
 * Loads images from a data source that can open sub-paths. Unless an Unprepared variant is used,
 * it converts them with an ImagePreparer's graphics configuration and transparency type.
 * Single-image loads pick transparency from the file extension. Grid loads split one image into
 * cols×rows frames through ImageCollection and return the collection, a flat array or a
 * [cols][rows] array. The tryLoad methods return null for an image that does not exist instead of
 * failing. getSubPath builds a loader for a nested path with its own copy of the preparer, so
 * changing its TransparencyType leaves the parent unchanged.
 */
package com.bellavio.iogame.assets;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.awt.ImageCollection;
import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.datasource.ISubableDataSource;
import com.bellavio.helpers.datasource.Resource;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * A class designed to automate loading images
 * <blockquote>
 * <b>Example:</b>
 * <pre>
 * ImageLoader loader = new ImageLoader("/myimgpath/");
 * Image myImg = loader.load("whatever.png");
 * </pre>
 * </blockquote>
 */

public class ImageLoader
{
    public final ISubableDataSource Source;
    public final ImagePreparer ImagePreparer;

    public ImageLoader(String basePath) {
        this(new Resource(basePath));
    }
    public ImageLoader(ISubableDataSource source) {
        this(source, new ImagePreparer(MiscAWT.getGraphicsConfiguration()));
    }

    public ImageLoader(ISubableDataSource source, ImagePreparer imagePreparer)
    {
        Source = Misc.notNull(source);
        ImagePreparer = Misc.notNull(imagePreparer);
    }

    /**
     * An automatic transparency type assignmnet based on the file extension of the object
     * @param res The path to check
     * @return One of the {@link Transparency} constants
     */

    private int getTransparencyType(String res)
    {
        // The extension check upper-cases the path first, so it ignores case: "a.Jpeg" gives
        // OPAQUE because JPEG has no alpha, while "a.png" gets the preparer's default
        // TransparencyType.
        String resUpper = Misc.toUpper(res);
        if (resUpper.endsWith(".JPG") || resUpper.endsWith(".JPEG"))
            return Transparency.OPAQUE;
        return ImagePreparer.TransparencyType;
    }

    public BufferedImage load(String res) throws IOException {
        return load(res, getTransparencyType(res));
    }
    public BufferedImage load(String res, int transparencyType) throws IOException
    {
        return MiscImg.prepareImage(ImagePreparer.Cfg, MiscImg.loadImage(Source.sub(res)), transparencyType);
    }

    public ImageCollection load(String res, int cols, int rows) throws IOException
    {
        BufferedImage source = MiscImg.loadImage(Source.sub(res));
        // Grid loads always use the preparer's default transparency and ignore the extension, so
        // with the default a JPEG sheet is still prepared as TRANSLUCENT.
        BufferedImage preparedSource = MiscImg.prepareImage(ImagePreparer.Cfg, source, ImagePreparer.TransparencyType);
        return new ImageCollection(preparedSource, cols, rows);
    }
    public BufferedImage[] load1DLeaky(String res, int cols, int rows) throws IOException {
        return load(res, cols, rows).Images;
    }
    public BufferedImage[][] load2DLeaky(String res, int cols, int rows) throws IOException
    {
        // The array is sized [cols][rows], so images[x][y] indexes column first; Misc.split
        // receives the flat frames and this array to fill.
        BufferedImage[][] images = new BufferedImage[cols][rows];
        ImageCollection source = load(res, cols, rows);
        Misc.split(source.Images, images, true);
        return images;
    }

    public BufferedImage tryLoadUnpreparedIfExists(String res) throws IOException {
        return MiscImg.tryLoadImage(Source.sub(res));
    }
    public BufferedImage tryLoadIfExists(String res) throws IOException
    {
        BufferedImage image = MiscImg.tryLoadImage(Source.sub(res));
        // Preparation is skipped when tryLoadImage returns null, so a missing image yields null
        // rather than an error.
        return image == null ? null : MiscImg.prepareImage(ImagePreparer.Cfg, image, getTransparencyType(res));
    }

    public BufferedImage loadUnprepared(String res) throws IOException {
        return MiscImg.loadImage(Source.sub(res));
    }
    public ImageCollection loadUnprepared(String res, int cols, int rows) throws IOException {
        return new ImageCollection(MiscImg.loadImage(Source.sub(res)), cols, rows);
    }
    public BufferedImage[] load1DUnpreparedLeaky(String res, int cols, int rows) throws IOException {
        return loadUnprepared(res, cols, rows).Images;
    }
    public BufferedImage[][] load2DUnpreparedLeaky(String res, int cols, int rows) throws IOException
    {
        BufferedImage[][] images = new BufferedImage[cols][rows];
        ImageCollection source = loadUnprepared(res, cols, rows);
        Misc.split(source.Images, images, true);
        return images;
    }

    public ImageLoader getSubPath(String path) {
        return new ImageLoader(Source.sub(path), ImagePreparer.copy());
    }
}
