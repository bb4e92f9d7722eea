/*
 * Switches a Frame between its normal decorated state and either a maximized borderless window or
 * exclusive fullscreen at a fixed display mode. setWindow and setSize both call reloadDevices,
 * which for exclusive modes picks the screen device the window mostly covers, remembers its
 * current display mode and looks for a mode matching the requested width, height and bit depth.
 * checkCanGoFullscreen then publishes whether ToggleFullscreen may run, and that command calls
 * setFullscreen. setFullscreen raises SwitchingFullscreen for the duration of a switch, and
 * because the availability check reads that flag and is bound to it, the command stays disabled
 * while a switch is pending.
 */
package com.bellavio.iogame.ui.awt;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.binding.BoolObservable;
import com.bellavio.helpers.binding.Command;
import com.bellavio.helpers.binding.MyBoolObservable;

import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;

import javax.swing.SwingUtilities;

public class AWTFullscreenHelper
{
    /**
     * Active says whether fullscreen is offered at all; exclusive modes also carry the display
     * mode that reloadDevices must find on the device, while non-exclusive modes leave width,
     * height and depth at 0.
     */
    public enum SizeMode
    {
        INACTIVE             (false),      //keep window size
        FULLSCREEN           (true),       //fullscreen (borderless window)
        S_800_x_600          (800,600,32); //exclusive fullscreen
        
        public final boolean Exclusive;
        public final boolean Active;
        public final int Width, Height, BitDepth;
        SizeMode(boolean active)
        {
            Active = active;
            Exclusive = false;
            Width = Height = BitDepth = 0;
        }
        SizeMode(int width, int height, int bitDepth)
        {
            Active = true;
            Exclusive = true;
            Width = width;
            Height = height;
            BitDepth = bitDepth;
        }
    }
    
    /**
     * _size is the requested mode; _currentSizeMode is the mode actually entered by the last
     * switch and is null while windowed, so leaving fullscreen undoes what was entered even if
     * setSize changed _size in between.
     */
    private SizeMode 
            _size,
            _currentSizeMode;
    
    private GraphicsDevice        _graphicsDevice;
    private DisplayMode           _fullscreenDisplayMode;
    /**
     * Display mode restored when leaving exclusive fullscreen.
     */
    private DisplayMode           _oldDisplayMode;
    private Frame                 _window;
    
    private final MyBoolObservable _fullscreened = new MyBoolObservable(false);
    
    public final BoolObservable Fullscreened = _fullscreened.Getter;
    public final Command ToggleFullscreen;
    private final MyBoolObservable _canGoFullscreen = new MyBoolObservable(false);
    private final MyBoolObservable _switchingFullscreen = new MyBoolObservable(false);
    
    public final BoolObservable SwitchingFullscreen = _switchingFullscreen.Getter;
    
    
    public AWTFullscreenHelper(SizeMode size)
    {
        this(null, size);
    }
    public AWTFullscreenHelper(Frame window, SizeMode size)
    {
        // The command is enabled by _canGoFullscreen and flips the current state, so one call
        // enters fullscreen and the next leaves it.
        this.ToggleFullscreen = new Command(this._canGoFullscreen.Getter, () -> setFullscreen(!this.Fullscreened.get()));
        // Must be set before setWindow, because reloadDevices and checkCanGoFullscreen read _size.
        this._size = Misc.notNull(size);
        setWindow(window);
        this.SwitchingFullscreen.bind(x -> checkCanGoFullscreen());
    }

    public void setSize(SizeMode size)
    {
        this._size = Misc.notNull(size);
        this.reloadDevices();
    }
    public void setWindow(Frame window)
    {
        this._window = window;
        this.reloadDevices();
    }
    
    public void reloadDevices()
    {
        if (this._size.Exclusive)
        {
            if (this._window == null)
            {
                this._graphicsDevice = null;
                this._fullscreenDisplayMode = null;
            }
            else
            {
                // Falls back to the default screen device when the window overlaps no screen.
                this._graphicsDevice = GraphicsDeviceConfig.tryFindDeviceOrDefault(_window);
                if (!this._graphicsDevice.isFullScreenSupported())
                {
                    this._graphicsDevice = null;
                    this._fullscreenDisplayMode = null;
                }
                else
                {
                    // Captured only while not already in exclusive mode, so a reload during
                    // exclusive fullscreen does not overwrite the saved desktop mode with the
                    // fullscreen one.
                    if (this._currentSizeMode == null || !this._currentSizeMode.Exclusive)
                        this._oldDisplayMode = this._graphicsDevice.getDisplayMode();
                    // Needs an exact match, for example 800x600 at 32 bits for S_800_x_600;
                    // checkCanGoFullscreen offers exclusive mode only when this found a mode.
                    this._fullscreenDisplayMode = MiscLINQ.firstOrDefault(this._graphicsDevice.getDisplayModes(), x -> 
                        x.getWidth() == this._size.Width &&
                        x.getHeight() == this._size.Height &&
                        x.getBitDepth() == this._size.BitDepth
                    );
                }
            }
        }
        checkCanGoFullscreen();
    }
    
    private void checkCanGoFullscreen()
    {
        // For example, INACTIVE is never enabled, FULLSCREEN is enabled whenever no switch is
        // pending, and S_800_x_600 additionally needs both a device and a matching display mode.
        this._canGoFullscreen.set(!this.SwitchingFullscreen.get() && 
            this._size.Active && (!this._size.Exclusive ||
            this._graphicsDevice != null && this._fullscreenDisplayMode != null));
    }

    private void setFullscreen(boolean doit)
    {
        // Raised before the window is disposed, so windowClosed listeners such as the one in
        // GenericWindow can tell a switch from a real close.
        this._switchingFullscreen.set(true);
        if (doit)
        {
            if (!this.Fullscreened.get())
            {
                // AWT allows changing decorations only on a non-displayable frame, so the frame is
                // disposed first and shown again later.
                this._window.dispose();
                this._window.setUndecorated(true);
                this._currentSizeMode = this._size;
                if (this._size.Exclusive)
                {
                    // The window is made the full-screen window before the display mode changes,
                    // since display mode changes are only supported in full-screen exclusive mode.
                    this._graphicsDevice.setFullScreenWindow(this._window);
                    try
                    {
                        this._graphicsDevice.setDisplayMode(this._fullscreenDisplayMode);
                        this._fullscreened.set(true);
                    }
                    catch (IllegalArgumentException | UnsupportedOperationException ex)
                    {
                        // Rollback path: restores the old mode, leaves full-screen mode and
                        // redecorates the window, leaving Fullscreened false.
                        try
                        {
                            this._graphicsDevice.setDisplayMode(this._oldDisplayMode);
                        }
                        catch (IllegalArgumentException | UnsupportedOperationException ex2)
                        {
                            //ignored
                        }
                        this._currentSizeMode = null;
                        this._graphicsDevice.setFullScreenWindow(null);
                        this._window.dispose();
                        this._window.setUndecorated(false);
                        this._window.setVisible(true);
                        ex.printStackTrace();
                    }
                    // Runs on both success and rollback.
                    this._window.pack();
                }
                else
                {
                    this._fullscreened.set(true);
                    this._window.setVisible(true);
                    // ORs in MAXIMIZED_BOTH so other extended-state bits are kept; setVisible is
                    // needed because dispose hid the frame.
                    this._window.setExtendedState(this._window.getExtendedState() | Frame.MAXIMIZED_BOTH);
                }
                this._window.repaint();
            }
        }
        else if (this.Fullscreened.get())
        {
            this._fullscreened.set(false);

            //reset graphics
            if (this._currentSizeMode.Exclusive)
            {
                try
                {
                    // A failure here is only printed, and the full-screen window is still released
                    // below.
                    this._graphicsDevice.setDisplayMode(this._oldDisplayMode);
                }
                catch (IllegalArgumentException | UnsupportedOperationException ex2)
                {
                    ex2.printStackTrace();
                }
                this._graphicsDevice.setFullScreenWindow(null);
            }
            this._currentSizeMode = null;
            
            //reset window
            this._window.dispose();
            // The dispose above is what makes this decoration change allowed.
            this._window.setUndecorated(false);
            this._window.setVisible(true);
            this._window.pack();
            // Centers the restored window on the screen.
            this._window.setLocationRelativeTo(null);
            this._window.repaint();
        }
        
        //cleared only after the pending window events have been processed
        SwingUtilities.invokeLater(() -> this._switchingFullscreen.set(false));
    }
}
