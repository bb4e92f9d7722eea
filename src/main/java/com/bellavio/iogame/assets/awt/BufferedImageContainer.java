/*
 * Holds one image until dispose flushes it and drops the reference; afterwards getImage returns
 * null and further dispose calls do nothing.
 */
package com.bellavio.iogame.assets.awt;

import com.bellavio.helpers.IDisposable;

import java.awt.image.BufferedImage;

public class BufferedImageContainer implements IDisposable {

	private BufferedImage _image;
	
	public BufferedImageContainer(BufferedImage image) {
		_image = image;
	}
	
	public BufferedImage getImage() {
		return _image;
	}

	
	@Override
	public void dispose() {
		if (_image != null) {
			_image.flush();
			_image = null;
		}
	}
}
