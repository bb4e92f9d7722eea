/*
 * KeyEventDispatcher that gives the application global shortcuts. The model gets the first chance
 * at every event. Otherwise Print Screen (on release) and F12 (on press) take a screenshot, Escape
 * goes to the model, and F11 or Alt+Enter toggle fullscreen. The returned value tells the focus
 * manager whether the event was consumed.
 */
package com.bellavio.iogame.ui.awt;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;
import java.io.File;

public class GlobalEventHandler implements KeyEventDispatcher
{
    private final Component                 _content;
    private final AWTFullscreenHelper       _fullscreenHelper;
    private final IWindowModel              _model;

    public GlobalEventHandler(Component content, AWTFullscreenHelper fullscreenHelper, IWindowModel model)
    {
        this._content = content;
        this._fullscreenHelper = fullscreenHelper;
        this._model = model;
    }
    
    /**
     * The model chooses the target file, and a null file skips the screenshot; returns whether one
     * was taken.
     */
    public boolean tryTakeScrenshot()
    {
        File path = this._model.onTakeScreenshot();
        if (path != null && this._content != null)
        {
            MiscImg.takeScreenshot(this._content, path);
            Log.UI.info("Screenshot taken!");
            return true;
        }
        return false;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent e)
    {
        // A non-null answer from the model ends dispatch with that value; null falls through to
        // the built-in shortcuts.
        Boolean handled = this._model.onGlobalKeyEvent(e);
        if (handled != null)
            return handled;
        if (e.getID() == KeyEvent.KEY_RELEASED) 
        {
            switch (e.getKeyCode())
            {
                case KeyEvent.VK_PRINTSCREEN: return tryTakeScrenshot();
            }
        }
        else if (e.getID() == KeyEvent.KEY_PRESSED) 
        {
            switch (e.getKeyCode())
            {
                case KeyEvent.VK_ESCAPE: 
                    return this._model.onEsc();
                case KeyEvent.VK_F11:
                    // Reported as consumed even when the command is currently disabled.
                    this._fullscreenHelper.ToggleFullscreen.tryPerform();
                    return true;
                case KeyEvent.VK_F12: return tryTakeScrenshot();
                case KeyEvent.VK_ENTER: 
                    // Plain Enter is not consumed.
                    if (MiscAWT.isAltDown(e))
                    {
                        this._fullscreenHelper.ToggleFullscreen.tryPerform();
                        return true;
                    }
                    return false;
            }
        }
        return false;
    }
    
}
