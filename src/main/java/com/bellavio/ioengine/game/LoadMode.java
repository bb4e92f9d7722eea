/*
 * Three plain public flags for a load: HasClient, HasUI and IsDevmode.
 */
package com.bellavio.ioengine.game;

public class LoadMode {
	public boolean HasClient;
	public boolean HasUI;
	public boolean IsDevmode;
}
