/*
 * Holds one image for a button's enabled state and one for its disabled state, and wraps them in
 * ScalingIcon objects whose size is a base width and height times a scale. When only the enabled
 * image is given, Swing's GrayFilter makes a greyed copy to use as the disabled image.
 */
package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.Pair;

import java.awt.Image;

import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.Icon;

public class ImagePair
{
    public final Image Enabled;
    public final Image Disabled;

    public ImagePair(Image enabled, Image disabled)
    {
        Enabled = enabled;
        Disabled = disabled;
    }

    public ImagePair(Image enabled)
    {
        Enabled = enabled;
        Disabled = GrayFilter.createDisabledImage(enabled);
    }

    public Icon getScalingIcon(boolean enabled, double scale, double originalWidth, double originalHeight)
    {
        // Sizes are truncated to int: a 24x24 original at scale 1.33 gives 31x31, because 31.92 is
        // cut down to 31.
        return new ScalingIcon(enabled ? Enabled : Disabled, (int)(originalWidth * scale), (int)(originalHeight * scale));
    }


    public void setIcons(AbstractButton button, double scale, double originalWidth, double originalHeight)
    {
        int width = (int)(originalWidth * scale);
        int height = (int)(originalHeight * scale);
        Icon i1 = new ScalingIcon(Enabled, width, height);
        button.setIcon(i1);

        Icon i2 = new ScalingIcon(Disabled, width, height);
        button.setDisabledIcon(i2);
    }

    /**
     * V1 becomes the normal icon and V2 the disabled icon.
     */
    public static void setIcons(AbstractButton button, Pair<Icon, Icon> icons)
    {
        button.setIcon(icons.V1);
        button.setDisabledIcon(icons.V2);
    }
}
