package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.awt.MiscImg;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JPanel;

/**<p>
 * 'Picture' extends JPanel and may be used to display an image.
 * How the image is fitted into the area is chosen by a {@link SizeRule}; by default it's stretched to span the whole area.
 * A 'forced' size may be specified using {@link #setForcedSize(int, int)}.
 * An {@link ActionListener} may be added that is called when clicking on the picture.</p>
 */
public class Picture extends JPanel
{
  private static final long serialVersionUID = 1L;

  public enum SizeRule {
    /** Center at it's original size, no stretching (and therefore no quality compromise) at the cost of sub-pixel centering */
    STATIC,
    /** Fill the entire area, stretching the image with possible quality compromises. */
    STRETCH,
    /** Keep the image's aspect ratio and stretch it so that it's fully inside the available area (smaller dimension limits picture size; left/right, top/bottom margins if image is too wide or too tall) */
    STRETCH_UNIFORM,
    /** Similar to {@link SizeRule#STRETCH_UNIFORM}, but uniformly scale up the image so that it fills the available area completely (possibly cropping left + right, top + bottom to prevent non-uniform distortion) */
    STRETCH_UNIFORM_FILL
  }

  protected Image   _img;
  protected boolean _ownImage;   // whether the current 'image' was set using a file path and therefore is owned by this object
  protected boolean _scaled;   // whether the rendered image is scaled to the bounds every time it's painted
  protected boolean _forced;   // whether the size for this label is forced by the user and therefore replace the natural image size
  protected boolean _hqScaling;

  protected float   _ratio;
  protected int     imgW;
  protected int     imgH;

  protected ActionListener _al;

  protected SizeRule _sizeRule;

  /** initialize a new picture
   * but you probably want to set an image afterwards
   */
  public Picture()
  {
    // Null layout: the picture has no children to arrange.
    super(null);
    setOpaque(false);
    _ownImage = false;
    _scaled = false;
    _forced = false;
    setSizeRule(SizeRule.STRETCH);

    MouseListener ml = new MouseAdapter()
    {
      @Override
      public void mouseReleased(MouseEvent e)
      {
        if (_al != null && e.getButton() == MouseEvent.BUTTON1) {
          // Only a left-button release fires the action, with no check that the release is inside
          // the panel.
          _al.actionPerformed(new ActionEvent(Picture.this, ActionEvent.ACTION_PERFORMED, "clicked"));
        }
      }
    };
    addMouseListener(ml);
    initImage();
  }

  /** initialize a new picture
   * @param x x of the label in it's parent
   * @param y y of the label in it's parent
   * @param width any width
   * @param height any height
   */
  public Picture(int x, int y, int width, int height)
  {
    this(x, y, width, height, (Image)null);
  }

  /** initialize a new picture and set the image from an Image object
   * @param x x of the label in it's parent
   * @param y y of the label in it's parent
   * @param width any width
   * @param height any height
   * @param img the image
   */
  public Picture(int x, int y, int width, int height, Image img)
  {
    this(img);
    setBounds(x, y, width, height);
  }

  /** initialize a new picture and set the image by providing a filename
   * @param x x of the label in it's parent
   * @param y y of the label in it's parent
   * @param width any width
   * @param height any height
   * @param path path to the image file
   */
  public Picture(int x, int y, int width, int height, String path)
  {
    this(path);
    setBounds(x, y, width, height);
  }


  public Picture(SizeRule sizeRule)
  {
    this();
    setSizeRule(sizeRule);
  }

  /** initialize a new picture and set the image from an Image object
   * @param img the image
   */
  public Picture(Image img)
  {
    this();
    setImage(img);
  }

  /** initialize a new picture and set the image by providing a filename
   * @param path path to the image file
   */
  public Picture(String path)
  {
    this();
    setImage(path);
  }

  /** initialize a new picture and set the image from an Image object
   * @param img the image
   * @param sizeRule how the image is fitted into the area
   */
  public Picture(Image img, SizeRule sizeRule)
  {
    this(img);
    setSizeRule(sizeRule);
  }

  /** initialize a new picture and set the image by providing a filename
   * @param path path to the image file
   * @param sizeRule how the image is fitted into the area
   */
  public Picture(String path, SizeRule sizeRule)
  {
    this(path);
    setSizeRule(sizeRule);
  }

  /** initialize a new picture with a forced size
   * @param width forced width
   * @param height forced height
   */
  public Picture(int width, int height)
  {
    this();
    setForcedSize(width, height);
  }

  public void setHQScaling(boolean v)
  {
    _hqScaling = v;
  }

  public void setSizeRule(SizeRule rule)
  {
    _sizeRule = rule;
    // Every rule except STATIC scales the image to the panel bounds.
    _scaled = rule != SizeRule.STATIC;
  }

  /** free old image if needed */
  protected void cleanup()
  {
    if (_ownImage && _img != null)
    {
      _img.flush();
      _img = null;
      _ownImage = false;
    }
  }

  /** init image */
  protected void initImage()
  {
    // A forced size wins over the image's own size, so a new image does not change imgW/imgH while
    // forced.
    if (_forced) return;

    if (_img == null)
    {
      imgW = 0;
      imgH = 0;
    }
    else
    {
      imgW = _img.getWidth(null);
      imgH = _img.getHeight(null);
    }
    // Ratio is only updated for a positive size; with an empty or still-loading image (getWidth
    // returns -1) the previous ratio is kept.
    if (imgH > 0 && imgW > 0) _ratio = (float)imgW / imgH;
  }

  /** Set image from filename
   * @param path path to the image file
   */
  public void setImage(String path)
  {
    try
    {
      setImage(MiscImg.loadImage(path));
    }
    catch (IOException e)
    {
      throw new WrapException(e);
    }
    // Set after setImage, because setImage's cleanup would otherwise see the new image as owned; a
    // failed load leaves the flag and old state untouched.
    _ownImage = true;
  }

  /** Set image from Image object
   * @param img a new image
   */
  public void setImage(Image img)
  {
    // Cleanup runs only for a different image, so setting the same owned image again does not
    // flush it.
    if (img != _img) cleanup();
    _img = img;

    // re-init the size, first check if a forced size is set
    initImage();
  }

  /** Unset the forced size flag */
  public void unsetForcedSize()
  {
    _forced = false;
  }

  /** force the size of the image to a specific width/height. May distort the image. */
  public void setForcedSize(int forceWidth, int forceHeight)
  {
    // Forcing a size implies scaling, even if the rule was STATIC; unsetForcedSize does not reset
    // this or restore the image size.
    _scaled = true;
    _forced = true;
    imgW = forceWidth;
    imgH = forceHeight;
    setSize(imgW, imgH);
  }

  /** add an {@link ActionListener} to this label. It is called when clicking on the label. {@link ActionEvent#getID()} will be 1001. */
  public void setActionListener(ActionListener al)
  {
    _al = al;
    MiscAWT.setCursor(this, al == null ? null : new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);

    if(_img != null) {
      if(_sizeRule == SizeRule.STATIC) {
        // Integer division floors the offset, so an odd difference leaves the image half a pixel
        // off center.
        g.drawImage(_img, (getWidth() - imgW) / 2, (getHeight() - imgH) / 2, null);
      } else {
        if(_hqScaling)
          MiscAWT.setBestQuality((Graphics2D)g);

        if(_sizeRule == SizeRule.STRETCH) {
          g.drawImage(_img, 0, 0, getWidth(), getHeight(), null);
        } else {
          double imgWidth = _img.getWidth(null);
          double imgHeight = _img.getHeight(null);
          // Size is unknown until the image is loaded; painting is skipped rather than dividing by
          // zero.
          if(imgWidth == 0 || imgHeight == 0) return;
          double ratio = imgWidth / imgHeight;

          // assign actual image width + height
          double width = getWidth();
          double height = getHeight();
          double heightForMaxWidth = width / ratio;
          double widthForMaxHeight = height * ratio;
          // Fit picks the limiting side, fill picks the other one: e.g. a 200x100 image in 100x100
          // gives heightForMaxWidth 50, so fit draws 100x50 and fill draws 200x100 at x=-50.
          if((heightForMaxWidth > height) != (_sizeRule == SizeRule.STRETCH_UNIFORM_FILL)) {
            imgWidth = widthForMaxHeight;
            imgHeight = height;
          } else {
            imgWidth = width;
            imgHeight = heightForMaxWidth;
          }

          // assign starting point
          int atX = (int) Math.round((width - imgWidth) * 0.5);
          int atY = (int) Math.round((height - imgHeight) * 0.5);

          int actualWidth = (int) Math.round(imgWidth);
          int actualHeight = (int) Math.round(imgHeight);

          g.drawImage(_img, atX, atY, actualWidth, actualHeight, null);
        }
      }
    }
  }
}
