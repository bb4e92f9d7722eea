/*
 * Cuts a source image into a cols by rows grid of equal tiles, stores them in row-major order, and
 * flushes the source and the tiles on dispose.
 */
package com.bellavio.helpers.awt;

import com.bellavio.helpers.IDisposable;

import java.awt.image.BufferedImage;

public class ImageCollection implements IDisposable
{
	public final BufferedImage Source;
	public final BufferedImage[] Images;
	public final int Cols;
	public final int Rows;

	public ImageCollection(BufferedImage source, int cols, int rows)
	{
		this.Source = source;
		this.Cols = cols;
		this.Rows = rows;
		Images = new BufferedImage[cols * rows];
		// Tile size uses integer division, so leftover edge pixels are dropped: a 100 pixel wide
		// source with 3 cols gives 33 pixel tiles covering x 0 to 98, and zero cols or rows throws
		// ArithmeticException.
		int sx = this.Source.getWidth() / cols;
		int sy = this.Source.getHeight() / rows;
		for (int x = 0; x < cols; x++)
		{
			for (int y = 0; y < rows; y++)
			{
				int i = getIndex(x, y);
				BufferedImage subImage = this.Source.getSubimage(sx * x, sy * y, sx, sy);
				Images[i] = subImage;
			}
		}
	}

	public int getIndex(int x, int y)
	{
		// Row-major order, so with 3 Cols the tile at (2, 1) is index 5.
		return x + y * Cols;
	}

	public BufferedImage get(int x, int y)
	{
		return Images[getIndex(x, y)];
	}

	@Override
	public void dispose()
	{
		this.Source.flush();
		MiscImg.flush(Images);
	}

	public static BufferedImage[] splitLeaky(BufferedImage source, int cols, int rows)
	{
		return new ImageCollection(source, cols, rows).Images;
	}
}
