/*
 * Tracks whether a drag is in progress and where it began; startDrag returns false and keeps the
 * first position if a drag is already running.
 */
package com.bellavio.helpers.game;

import com.bellavio.helpers.math.Vector2D;

public class DraggingAction2D
{
	public final Vector2D _wpos_DraggingAt = new Vector2D();
	
	private boolean _isDragging;
	
	public boolean startDrag(final Vector2D wpos)
	{
		if (this._isDragging)
			return false;
		
		this._isDragging = true;
		this._wpos_DraggingAt.put(wpos);
		return true;
	}
	
	public void stopDrag() { this._isDragging = false; }
	
	public boolean isDragging() { return this._isDragging; }
}
