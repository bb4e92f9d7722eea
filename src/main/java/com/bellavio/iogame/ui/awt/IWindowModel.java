package com.bellavio.iogame.ui.awt;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;

/**
 * Callbacks a GenericWindow sends to its owner.
 */
public interface IWindowModel
{
    void onClose(); //<- called after the window has been closed
    
    File onTakeScreenshot(); //<- F12 or PRINT SCREEN PRESSED
    /**
     * Return null to let default handling run, or true/false to decide the result.
     */
    default Boolean onGlobalKeyEvent(KeyEvent evt) { return null; } //<- before everything
    default boolean onEsc() { return false; } //return true if consumed
    default void onWindowFocus(WindowEvent evt, boolean gained) { } 
    default void onResize() { }
}
