/*
 * Wraps a JFrame for the game. It attaches a borderless-fullscreen helper, installs an
 * application-wide key dispatcher, and forwards close, focus and resize events to an IWindowModel.
 * The first constructor creates the frame, maximizes it and shows it. The second only configures a
 * given frame and leaves showing it to the caller.
 */
package com.bellavio.iogame.ui.awt;

import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JFrame;

public class GenericWindow
{    
    public final JFrame                          Frame;
    public final AWTFullscreenHelper             FullscreenHelper;
    public final GlobalEventHandler              GlobalEventHandler;

    public GenericWindow(String title, Component content, IWindowModel model, Dimension minSize)
    {
        // All setup runs in the delegating constructor before the frame is maximized and shown.
        this(new JFrame(title), content, model, minSize);

        MiscAWT.maximizeFrame(this.Frame);
        
        this.Frame.setVisible(true);
    }
    public GenericWindow(JFrame frame, Component content, IWindowModel model, Dimension minSize)
    {        
        this.FullscreenHelper = new AWTFullscreenHelper(AWTFullscreenHelper.SizeMode.FULLSCREEN);
        this.Frame = frame;
        // Gives the frame a 1x1 placeholder icon when it has none.
        if (this.Frame.getIconImage() == null)
            this.Frame.setIconImage(MiscImg.createCompatibleImage(1,1));
        this.FullscreenHelper.setWindow(this.Frame);
        // With DISPOSE_ON_CLOSE, closing fires windowClosed, but so does the dispose used when
        // fullscreen is toggled, which is why the listener below checks SwitchingFullscreen.
        this.Frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.Frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                //do not close when fullscreening
                if (!GenericWindow.this.FullscreenHelper.SwitchingFullscreen.get())
                    model.onClose();
            }
        });
        if (content != null)
            this.Frame.add(content);
        
        this.Frame.pack();
        this.Frame.setLocationRelativeTo(null);
        
        // When no content was given, screenshots are taken of the root pane.
        if (content == null)
            content = this.Frame.getRootPane();

        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        this.GlobalEventHandler = new GlobalEventHandler(content, this.FullscreenHelper, model);
        // Registered with the current KeyboardFocusManager, so the handler sees key events before
        // normal dispatch.
        manager.addKeyEventDispatcher(this.GlobalEventHandler);
        
        if (minSize != null)
            MiscAWT.setMinimumWindowSize(this.Frame, minSize);
        

        this.Frame.addWindowFocusListener(new WindowFocusListener()
        {
            @Override
            public void windowLostFocus(WindowEvent e)
            {
                model.onWindowFocus(e, false);
            }
            
            @Override
            public void windowGainedFocus(WindowEvent e)
            {
                model.onWindowFocus(e, true);
            }
        });
        // Resizes are observed on the root pane.
        this.Frame.getRootPane().addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                model.onResize();
            }
        });
    }
    
    /**
     * Revalidates the layout before repainting.
     */
    public void redraw()
    {
        if (this.Frame != null)
        {
            this.Frame.revalidate(); this.Frame.repaint();
        }
    }
}
