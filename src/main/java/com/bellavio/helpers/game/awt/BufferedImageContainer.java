/*
 * Holds a BufferedImage so it can be released through IDisposable: dispose flushes the image's
 * resources and drops the reference.
 */
package com.bellavio.helpers.game.awt;

import com.bellavio.helpers.IDisposable;

import java.awt.image.BufferedImage;

public class BufferedImageContainer implements IDisposable {
	public BufferedImageContainer(BufferedImage image) {
		_image = image;
	}

	private BufferedImage _image;

	public BufferedImage getImage() {
		return _image;
	}

	@Override
	public void dispose() {
		// Further dispose calls do nothing, and afterwards getImage returns null.
		if (_image != null) {
			_image.flush();
			_image = null;
		}
	}
}
