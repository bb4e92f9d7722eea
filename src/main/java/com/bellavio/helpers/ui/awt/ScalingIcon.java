/*
 * Paints a given image stretched to a fixed width and height at the painting position, and reports
 * that size to Swing instead of the image's own size. The painted component serves as the image
 * observer.
 */
package com.bellavio.helpers.ui.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;

/**
 * Icon that paints its image scaled to a fixed size.
 */
public class ScalingIcon implements Icon {

	private final Image image;
	private final int width;
	private final int height;

	public ScalingIcon(Image image, int width, int height) {
		this.image = image;
		this.width = width;
		this.height = height;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.drawImage(image, x, y, width, height, c);
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}
}
