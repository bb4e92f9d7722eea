/*
 * Keeps an offscreen VolatileImage of the size given to setSize, on the graphics configuration of
 * the window's screen. Each frame, call startRender, which validates or recreates the image (false
 * means nothing can be drawn); redraw through Graphics when IsDirty; then call endRender, which
 * reports whether the contents survived. A UacState machine, advanced by both render calls and by
 * window-state events, tracks sequences of lost contents on Windows and after window-state
 * changes. In those sequences it forces recreation when validation reports a restored image.
 */
package com.bellavio.iogame.ui.awt;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.awt.image.VolatileImage;

public final class VolatileImageSurface implements IDisposable, WindowStateListener
{
    /**
     * Loss path: endRender moves Ok to ContentsLostWaitForValidate on Windows; a later IMAGE_OK
     * with lost contents moves on to ValidateOkWaitForForRestoredWithLost, and an IMAGE_RESTORED
     * in that state forces recreation. Window-state path: windowStateChanged sets
     * WindowStateChangedWaitOneCycle, and endRender advances it.
     */
    private enum UacState
    {
        Ok, 
        ContentsLostWaitForValidate,
        ValidateOkWaitForForRestoredWithLost, 
       
        WindowStateChangedWaitOneCycle, //<- advances to WindowStateChangedNoContentsLost in endRender
        
        WindowStateChangedNoContentsLost, //<- changed to Ok in startRender
        
        WindowStateChangedContentsLost
    }
    public VolatileImage    Image;
    public   Graphics2D       Graphics;
    /**
     * This class only ever sets this flag; clearing it is left to the drawing code.
     */
    public boolean            IsDirty; //<- set when the contents must be redrawn
    /**
     * Applied only when Graphics is created, so a change takes effect at the next recreation.
     */
    public boolean            UseBestQuality;
    /**
     * Passed to createCompatibleVolatileImage, so a change takes effect only at the next
     * recreation.
     */
    public int                ImageTransparency = VolatileImage.OPAQUE;
    public boolean DoLogging = false;
    public static final Log.Category Log = new Log.Category("VolatileImageSurface");
    
    private UacState          _windowsUacHackFix = UacState.Ok;
    
    /**
     * _contentsLost is set by endRender on a loss and cleared by a clean endRender or a
     * recreation.
     */
    private boolean           _contentsLost,
                              _disposed;
    private Window            _windowForScreen;
    /**
     * Stays 0x0 until setSize, and startRender refuses to render until both sides are positive.
     */
    private final Dimension   _desiredSize = new Dimension();

    /**
     * Unregisters from the previous window first, so the surface never listens to two windows.
     */
    public void setWindow(Window windowForScreen)
    {
        this.unregisterWindowListener();
        this._windowForScreen = windowForScreen;
        if (this._windowForScreen != null)
            this._windowForScreen.addWindowStateListener(this);
    }
    private void unregisterWindowListener()
    {
        if (this._windowForScreen != null)
        {
            this._windowForScreen.removeWindowStateListener(this);
            this._windowForScreen = null;
        }
    }
    
    public void setSize(int width, int height)
    {
        this._desiredSize.setSize(width, height);
    }
    
    public boolean startRender()
    {
        if (this._disposed)
            return false;
        
        if (this._desiredSize.width <= 0 || this._desiredSize.height <= 0)
            return false;
        
        // Looked up every frame, so moving the window to another screen makes validate report
        // IMAGE_INCOMPATIBLE and the image is recreated for the new configuration.
        GraphicsConfiguration gc = null;
        if (this._windowForScreen != null) 
            gc = GraphicsDeviceConfig.tryFindConfig(this._windowForScreen);
        if (gc == null) 
            gc = MiscAWT.getGraphicsConfiguration();
        // A size mismatch skips validation and goes straight to recreation.
        boolean recreateBuffer  
                = this.Image == null
                || this.Image.getWidth() != this._desiredSize.width || this.Image.getHeight() != this._desiredSize.height;
        //try to validate the existing image instead of recreating it
        if (!recreateBuffer)
        {
            int validationResult = this.Image.validate(gc);
            
            switch (validationResult)
            {
                case VolatileImage.IMAGE_OK:
                    // Validation succeeded but the last frame lost its contents, so everything
                    // must be redrawn.
                    if (this._contentsLost)
                    {
                        this.IsDirty = true;
                        if (this.DoLogging)
                            Log.info("IMAGE OK BUT CONTENTS WERE PREVIOUSLY LOST");
                        if (this._windowsUacHackFix == UacState.ContentsLostWaitForValidate)
                        {
                            this._windowsUacHackFix = UacState.ValidateOkWaitForForRestoredWithLost;
                            if (this.DoLogging)
                                Log.info("WINDOWS UAC LEVEL 1->2");
                        }
                    }
                    else
                    {
                        // The frame after a window-state change kept its contents and validates
                        // fine, so the state machine returns to Ok.
                        if (this._windowsUacHackFix == UacState.WindowStateChangedNoContentsLost)
                        {
                            if (this.DoLogging)
                                Log.info("WINDOWS UAC LEVEL " + this._windowsUacHackFix + "->0");
                            this._windowsUacHackFix = UacState.Ok;
                        }
                    }
                    break;
                case VolatileImage.IMAGE_RESTORED:
                    if (this.DoLogging)
                        Log.info("IMAGE RESTORED " + validationResult + " - " + this._contentsLost + " -> Dirty!");
                    // After a window-state change, a restored image is always recreated; otherwise
                    // only the UAC sequence forces recreation and a plain restore just marks the
                    // image dirty.
                    if (this._windowsUacHackFix != UacState.WindowStateChangedNoContentsLost)
                    {
                        if (!this._contentsLost && this._windowsUacHackFix == UacState.ValidateOkWaitForForRestoredWithLost)
                        {
                            if (this.DoLogging)
                                Log.info("WINDOWS UAC LEVEL " + this._windowsUacHackFix + " - triggered, recreating!");
                            recreateBuffer = true;
                        }
                        else
                            this.IsDirty = true;
                    }
                    else
                    {
                        if (this.DoLogging)
                            Log.info("WINDOWS UAC LEVEL " + this._windowsUacHackFix + " - triggered, recreating!");
                        recreateBuffer = true;
                    }
                    
                    // Contents need to be restored
                    break;
                // Image no longer matches gc, for example after moving to another screen.
                case VolatileImage.IMAGE_INCOMPATIBLE:
                    if (this.DoLogging)
                        Log.info("SURFACE INCOMPATIBLE, REQUIRES RECREATION");
                    recreateBuffer = true;
                    break;
            }
        }
        if (recreateBuffer) 
        {
            //EXPENSIVE
            if (this.DoLogging)
                Log.info("RECREATING SURFACE");
            // Frees the old Graphics and flushes the old image before allocating the new one.
            this.clear();
            this.Image = gc.createCompatibleVolatileImage(this._desiredSize.width, this._desiredSize.height, this.ImageTransparency);
            this.Graphics = this.Image.createGraphics();
            if (this.UseBestQuality)
                MiscAWT.setBestQuality(this.Graphics);
            this._contentsLost = false;
            // A fresh image ends any pending sequence and must be drawn completely.
            this._windowsUacHackFix = UacState.Ok; 
            this.IsDirty = true;
        }
        return true;
    }

    /** @return true if the image contents were not lost during rendering */
    public boolean endRender()
    {
        //rendering has likely been interefered with
        if (this.Image.contentsLost())
        {
            // In the two window-state-change states a loss is not waited out: the image is dropped
            // and rebuilt.
            if (this._windowsUacHackFix != UacState.WindowStateChangedWaitOneCycle && this._windowsUacHackFix != UacState.WindowStateChangedNoContentsLost)
            {
                if (this._contentsLost)
                {
                    if (this.DoLogging)
                        Log.info("CONTENTS STILL LOST");
                }
                else
                {
                    if (this.DoLogging)
                        Log.info("CONTENTS LOST :(");
                    this._contentsLost = true;
                }

                //workaround for lost contents on Windows (UAC)
                if (this._windowsUacHackFix == UacState.Ok && Misc.IsOnWindows)
                {
                    if (this.DoLogging)
                        Log.info("WINDOWS UAC LEVEL 0->1");
                    // Arms the validation check in startRender.
                    this._windowsUacHackFix = UacState.ContentsLostWaitForValidate;
                }
                
                return false;
            }
            else
            {
                if (this.DoLogging)
                    Log.info("STILL NOT FIXED AND CONTENTS LOST -> reset");
                // Dropping the image makes the next startRender see a null Image and recreate it,
                // which also resets the state to Ok.
                this.clear();
                return false;
            }
        }
        // The frame after a window-state change finished without loss, so the next IMAGE_OK can
        // reset the state to Ok.
        if (this._windowsUacHackFix == UacState.WindowStateChangedWaitOneCycle)
            this._windowsUacHackFix = UacState.WindowStateChangedNoContentsLost;
        
        this._contentsLost = false;
        return true;
    }

    public void clear()
    {
        // Graphics is always created together with Image, so it is non-null here.
        if (this.Image != null)
        {
            this.Graphics.dispose();
            this.Graphics = null;
            this.Image.flush();
            this.Image = null;
        }
    }
    
    @Override
    public void windowStateChanged(WindowEvent e)
    {
        // Without an image there is nothing to recreate, so the state is left unchanged.
        if (this.Image != null)
        {
            if (this.DoLogging)
                Log.info("WINDOW STATE CHANGED, UAC PRIMED TO 3: " + e.paramString());
            this._windowsUacHackFix = UacState.WindowStateChangedWaitOneCycle;
        }
    }

    @Override
    public void dispose()
    {
        if (this.DoLogging)
            Log.info("DISPOSE");
        // After dispose, startRender always returns false.
        this.unregisterWindowListener();
        this._disposed = true;
        this.clear();
    }
}
