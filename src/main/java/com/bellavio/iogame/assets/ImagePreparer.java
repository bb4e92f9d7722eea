/*
 * Pairs a graphics configuration with a default transparency type and uses them to convert images
 * or to create blank images that match that configuration. TransparencyType can be changed and
 * defaults to TRANSLUCENT. copy gives a separate preparer with the same configuration, so changing
 * one's transparency leaves the other untouched.
 */
package com.bellavio.iogame.assets;

import com.bellavio.helpers.awt.MiscImg;

import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

public class ImagePreparer
{
    /** The base graphics configuration utilized */
    public final GraphicsConfiguration Cfg;

    /** The default transparency type to use, one of the {@link Transparency} constants */
    public int TransparencyType;

    //====================================================================================================
    // CONSTRUCTOR
    //====================================================================================================

    public ImagePreparer(GraphicsConfiguration cfg) {
        this(cfg, Transparency.TRANSLUCENT);
    }
    public ImagePreparer(GraphicsConfiguration cfg, int transparencyType) {
        Cfg = cfg;
        TransparencyType = transparencyType;
    }

    //====================================================================================================
    // METHODS
    //====================================================================================================

    public ImagePreparer copy() {
        return new ImagePreparer(Cfg, TransparencyType);
    }

    public BufferedImage prepare(Image img) {
        return MiscImg.prepareImage(Cfg, img, TransparencyType);
    }
    public BufferedImage create(int width, int height) {
        // createCompatibleImage returns an image whose pixel layout matches the configuration, so
        // drawing it to that device needs no conversion.
        return Cfg.createCompatibleImage(width, height, TransparencyType);
    }
}
