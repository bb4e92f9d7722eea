/*
 * Holds the protocol shared between game instances, plus a blocker that onEverythingLoaded
 * fulfills and waitForLoaded exposes. The asset loaders here complete immediately.
 */
package com.bellavio.ioengine.game;

import com.bellavio.helpers.Blocker;
import com.bellavio.helpers.VWaiter;
import com.bellavio.helpers.async.VTask;

public class SharedData<TProtocol>
{
	private final Blocker _sharedInstanceBlocker = new Blocker();
	
	public final TProtocol Protocol;
	
	public SharedData(TProtocol protocol)
	{
		Protocol = protocol;
	}
	
	public VTask loadImportantAssetsAsync(LoadMode loadMode) { return VTask.COMPLETED_TASK; }
	
	public VTask loadAssetsAsync(LoadMode loadMode) { return VTask.COMPLETED_TASK; }
	
	public void onEverythingLoaded()
	{
		_sharedInstanceBlocker.fulfill();
	}
	
	public VWaiter waitForLoaded() { return _sharedInstanceBlocker; } 
}
