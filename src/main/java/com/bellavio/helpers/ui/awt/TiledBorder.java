/*
 * Defines a Swing border whose insets come from an image divided into a 3x3 grid. setScale splits
 * the source image's width and height into thirds and derives the edge sizes from the scaled image
 * size, also divided by three. getBorderInsets reports those edge sizes, and the border counts as
 * opaque only when the image has no alpha channel.
 */
package com.bellavio.helpers.ui.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.border.AbstractBorder;

/** TiledBorder work in progress: the image is split into a 3x3 grid, but not painted yet
 *
 */
public class TiledBorder extends AbstractBorder
{
  private final Image   _image;
  private final boolean _transparent;
  private final double  _insetScale;

  private       double  _scale;
  private int     _widthLeft;
  private int     _widthRight;
  private int     _heightTop;
  private int     _heightBottom;

  private int     _imgWidthLeft;
  private int     _imgWidthMiddle;
  private int     _imgWidthRight;
  private int     _imgHeightTop;
  private int     _imgHeightMiddle;
  private int     _imgHeightBottom;

  /**
   * Uses an inset scale of 1.
   */
  public static TiledBorder createFromImage(BufferedImage image, double scale) {
    return createFromImage(image, scale, 1);
  }

  public static TiledBorder createFromImage(BufferedImage image, double scale, double insetScale) {
    // Transparency comes from the image's color model, so an image with an alpha channel gives a
    // non-opaque border.
    return new TiledBorder(image, scale, image.getColorModel().hasAlpha(), insetScale);
  }

  protected TiledBorder(Image image, double scale, boolean transparent, double insetScale) {
    _image = image;
    _transparent = transparent;
    _insetScale = insetScale;
    setScale(scale);
  }

  /**
   * Recomputes both the source grid and the edge sizes. Example: a 100x50 image at scale 1.5 gives
   * source columns 33/34/33 and rows 16/18/16, and edge sizes of 50 for left and right and 25 for
   * top and bottom.
   */
  public void setScale(double scale) {
    _scale = scale;

    int imgTotalWidth = _image.getWidth(null);
    int imgTotalHeight = _image.getHeight(null);

    // Left and right get the floored third, and the middle takes the remainder, so the three
    // columns always add up to the full width.
    _imgWidthLeft = _imgWidthRight = imgTotalWidth / 3;
    _imgWidthMiddle = imgTotalWidth - _imgWidthLeft - _imgWidthRight;
    _imgHeightTop = _imgHeightBottom = imgTotalHeight / 3;
    _imgHeightMiddle = imgTotalHeight - _imgHeightTop - _imgHeightBottom;

    // border sizes
    int totalWidth = (int) Math.floor(imgTotalWidth * scale);
    // The scaled total is floored before it is divided by 3, so each edge size is rounded down
    // twice.
    _widthLeft = _widthRight = totalWidth / 3;
    int totalHeight = (int) Math.floor(imgTotalHeight * scale);
    _heightTop = _heightBottom = totalHeight / 3;
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    int middleWidth = width - _widthLeft - _widthRight;
    int middleHeight = height - _heightTop - _heightBottom;
  }

  @Override
  public Insets getBorderInsets(Component c, Insets insets) {
    // Fills the Insets object passed in and returns that same object.
    insets.left   = _widthLeft;
    insets.top    = _heightTop;
    insets.right  = _widthRight;
    insets.bottom = _heightBottom;
    return insets;
  }

  @Override
  public boolean isBorderOpaque() {
    return !_transparent;
  }
}
