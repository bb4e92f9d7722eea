/*
 * Static Swing and AWT helpers for startup settings, painting, colours, input checks and listener
 * bindings. The startup methods only set JVM system properties or the look and feel, so they must
 * run before the first window is built. The painting helpers change state on the Graphics object
 * they are given and either restore it or return what a caller needs to restore it. Each bind
 * method registers a listener, pushes the current state once at once, and returns an IDisposable
 * that removes the listener again.
 */
package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.BoolConsumer;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.binding.Command;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.math.Misc2D;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.ListModel;
import javax.swing.SpinnerModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.Document;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class MiscAWT
{
    /**
     * All four components are zero, so this colour paints nothing.
     */
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    public static final int TAKE_ALL_SPACE = 100000;

    private MiscAWT()
    {
    }

    // Swing's internal AA text property key, read by reflection
    private static final Object AA_TEXT_PROP = getAaTextProperty();

    /**
     * Reads the public static key field of sun.swing.SwingUtilities2 by reflection. If the class
     * or field cannot be reached, the error is logged and a fixed string key is returned instead.
     */
    private static Object getAaTextProperty()
    {
        try
        {
            Class<?> c = Class.forName("sun.swing.SwingUtilities2");
            Field f = c.getField("AA_TEXT_PROPERTY_KEY");
            return f.get(null);
        }
        catch (Exception e)
        {
            Log.UI.errorFull("Cannot get hacky AA key, falling back to direct string", e);
            return "AATextInfoPropertyKey";
        }
    }

    // This relies on Swing internals and may break with Java updates.
    // Should only be used as a last resort.
    public static void enableAA(JComponent c)
    {
        // Putting null under the key removes that client property from the component.
        if(AA_TEXT_PROP != null)
            c.putClientProperty(AA_TEXT_PROP, null);
        else
            Log.UI.warning("Cannot enable AA the hacky way for " + Misc.getClassName(c));
    }

    // First call in main
    public static void setSystemLookAndFeel()
    {
        // Both properties request antialiased text from Java2D and Swing. If the system look and
        // feel cannot be installed, the stack trace is printed and the program continues with the
        // look and feel it already had.
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");

        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Has to be called before any UI is created
    public static void setUIScale(double scale)
    {
        // The scale is turned into its string form, so 1.5 becomes "1.5". Turning dpiaware off
        // makes Java2D use this scale rather than its own DPI handling.
        System.setProperty("sun.java2d.dpiaware", "false");
        System.setProperty("sun.java2d.uiScale", "" + scale);
    }

    /**
     * Copies font, background and foreground from base to c. Both are passed to Misc.notNull
     * before use.
     */
    public static void doDefaults(Component c, Component base)
    {
        Misc.notNull(c);
        Misc.notNull(base);
        c.setFont(base.getFont());
        c.setBackground(base.getBackground());
        c.setForeground(base.getForeground());
    }

    /**
     * Returns false when the component is not yet inside a top-level container, so nothing is
     * repainted.
     */
    public static boolean repaintWindow(JComponent component)
    {
        Container tla = component.getTopLevelAncestor();
        if (tla != null)
        {
            tla.repaint();
            return true;
        }
        else
            return false;
    }

    /**
     * The scroll runs after a 0.05 second VTask delay, and the view height is read only at that
     * moment, not at call time. Asking for a 1x1 rectangle at y equal to the height puts the
     * bottom edge in view. A view that is not a JComponent is skipped.
     */
    public static void scrollDownPane(JScrollPane scrollPane)
    {
        Misc.notNull(scrollPane);
        VTask.delay(0.05).await(() ->
        {
            Component content = scrollPane.getViewport().getView();
            if (content instanceof JComponent)
                ((JComponent)content).scrollRectToVisible(new Rectangle(0, content.getHeight(), 1, 1));
        });
    }

    public static void scrollDownContent(JComponent component)
    {
        Misc.notNull(component);
        // Same delayed scroll as scrollDownPane, applied to the component itself rather than to a
        // scroll pane's view.
        VTask.delay(0.05).await(() -> component.scrollRectToVisible(new Rectangle(0, component.getHeight(), 1, 1)));
    }

    // ===================================================================
    //
    // Colors and rendering
    //
    // ===================================================================


    public static void setAA(Graphics2D g)
    {
        setAA(g, true);
    }

    public static void setAA(Graphics2D g, boolean on)
    {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    public static boolean hasAA(Graphics2D g)
    {
        // Rendering hint values are shared constants, so an identity check works. An unset hint
        // (null) and an explicit off both give false.
        if (g.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON)
            return true;
        return false;
    }

    public static void setBestQuality(Graphics2D g)
    {
        // Asks for quality rendering, antialiasing, quality alpha blending and bicubic scaling of
        // images; the hints stay on g for all later drawing.
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
            RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC);

    }

    /**
     * The y value is a text baseline, not a top edge. With w=100 and a string 40 wide, x =
     * offx+30. With h=30, ascent 12 and descent 4, y = offy + 12 + (30-16)/2 = offy+19.
     */
    public static void drawCenteredString(String s, int offx, int offy, int w, int h,
                                          Graphics g)
    {
        FontMetrics fm = g.getFontMetrics();
        int x = offx + ((w - fm.stringWidth(s)) / 2);
        int y = offy + (fm.getAscent() + (h - (fm.getAscent() + fm.getDescent())) / 2);
        g.drawString(s, x, y);
    }

    public static void drawShadowedCenteredString(String s, int offx, int offy, int w, int h,
                                                  Graphics g)
    {
        Color color = g.getColor();
        int alpha = color.getAlpha();
        // The shadow is black with the current colour's alpha, so semi-transparent text gets a
        // shadow just as transparent.
        Color shadow = alpha == 255 ? Color.BLACK : new Color(0, 0, 0, alpha);
        drawShadowedCenteredString(s, offx, offy, w, h, shadow, g);
    }

    /**
     * The shadow is drawn first, one pixel right and down, so the text drawn afterwards covers it.
     * The original colour is set back before that second draw, which also leaves g with the colour
     * it had on entry.
     */
    public static void drawShadowedCenteredString(String s, int offx, int offy, int w, int h,
                                                  Color colShadow, Graphics g)
    {
        Color color = g.getColor();
        g.setColor(colShadow);
        FontMetrics fm = g.getFontMetrics();
        int x = offx + ((w - fm.stringWidth(s)) / 2);
        int y = offy + (fm.getAscent() + (h - (fm.getAscent() + fm.getDescent())) / 2);
        g.drawString(s, x + 1, y + 1);
        g.setColor(color);
        g.drawString(s, x, y);
    }

    /**
     * Centres only vertically, using the same baseline formula as drawCenteredString; x is used as
     * given for the left edge.
     */
    public static void drawVerticalCenteredString(String s, int x, int offy, int h,
                                                  Graphics g)
    {
        FontMetrics fm = g.getFontMetrics();
        int y = offy + (fm.getAscent() + (h - (fm.getAscent() + fm.getDescent())) / 2);
        g.drawString(s, x, y);
    }

    /**
     * Keeps the RGB values and replaces alpha; newAlpha must be in 0 to 255 or the Color
     * constructor throws.
     */
    public static Color setAlpha(Color baseColor, int newAlpha)
    {
        return new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), newAlpha);
    }

    /**
     * Returns the previous composite so the caller can give it back to g.setComposite once the
     * translucent drawing is done.
     */
    public static Composite setAlpha(Graphics2D g, float alpha)
    {
        Composite composite = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        return composite;
    }

    public static Composite setAlphaNullable(Graphics2D g, float alpha)
    {
        // An alpha of 1 or more means fully opaque, so g is left untouched and null tells the
        // caller there is nothing to restore.
        if (alpha >= 1.0f) return null;
        Composite composite = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        return composite;
    }

    /**
     * The result alpha is truncated: alpha 200 times 0.5 gives 100. A factor above 1 that pushes
     * the product past 255 makes the Color constructor throw.
     */
    @SuppressWarnings("NumericCastThatLosesPrecision")
    public static Color multiplyAlpha(Color baseColor, float newAlpha)
    {
        return new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(),
            (int)(baseColor.getAlpha() * newAlpha));
    }

    /**
     * Each RGB channel is weighted by onTop's alpha over MiscImg.COLOR_MAX and base gets the rest.
     * Alpha values are added and capped at 255, so 200 plus 100 gives 255.
     */
    @SuppressWarnings("NumericCastThatLosesPrecision")
    public static Color apply(Color base, Color onTop)
    {
        // Extremely simple alpha calculations
        float multiplierOnTop = onTop.getAlpha() / MiscImg.COLOR_MAX;
        float multiplierBase = 1.0f - multiplierOnTop;
        return new Color(
                (int)((base.getRed() * multiplierBase) + (onTop.getRed() * multiplierOnTop)),
                (int)((base.getGreen() * multiplierBase) + (onTop.getGreen() * multiplierOnTop)),
                (int)((base.getBlue() * multiplierBase) + (onTop.getBlue() * multiplierOnTop)),
                Math.min(255, base.getAlpha() + onTop.getAlpha()));
    }


    public static Cursor createHiddenCursor()
    {
        // A new TYPE_INT_ARGB image starts with every pixel fully transparent, so the cursor draws
        // nothing. The hotspot is at its top-left corner.
        return Toolkit.getDefaultToolkit().createCustomCursor(
                new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
                new Point(0, 0), "invisible");
    }


    public static void trySetAlwaysOnTop(Window window)
    {
        // Only sets always-on-top when both the toolkit and this window report support for it;
        // otherwise the call does nothing.
        if (window.getToolkit().isAlwaysOnTopSupported() && window.isAlwaysOnTopSupported())
            window.setAlwaysOnTop(true);
    }

    /**
     * The resource stream is closed by try-with-resources even if createFont throws.
     * Font.createFont returns a font of size 1, so callers usually call deriveFont to get a usable
     * size.
     */
    public static Font loadFont(String resource) throws IOException, FontFormatException
    {
        try (InputStream in = MiscIO.getResource(resource))
        {
            return Font.createFont(Font.TRUETYPE_FONT, in);
        }
    }

    public static Font loadFontRegister(String resource) throws IOException, FontFormatException
    {
        Font font = loadFont(resource);
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Registering makes the font available by its family name to later Font constructors.
        ge.registerFont(font);
        return font;
    }

    public static void setOpenGL(boolean force)
    {
        // Passing false leaves the properties alone. Passing true turns off the Direct3D pipeline
        // and turns on OpenGL; this works only if it runs before Java2D starts up.
        if(force)
        {
            System.setProperty("sun.java2d.d3d", "false");
            System.setProperty("sun.java2d.opengl", "true");
        }
    }

    // minSize is the size of the content pane;
    // the current frame decorations are added on top of it
    public static void setMinimumWindowSize(JFrame window, Dimension minSize)
    {
        // Both sizes are read as they are now, so the frame should already be packed or shown. For
        // example, frame 820x640 with content 800x600 has 20x40 of decorations, so a minSize of
        // 400x300 becomes 420x340.
        Dimension csize = window.getContentPane().getSize();
        Dimension size = window.getSize();
        int frameW = size.width - csize.width;
        int frameH = size.height - csize.height;
        window.setMinimumSize(new Dimension(minSize.width + frameW, minSize.height + frameH));
    }

    /**
     * Clicks call command.tryPerform, and the command's bound state drives the button's enabled
     * flag. The returned disposer removes the listener, ends the binding and puts back the enabled
     * state the button had when this was called.
     */
    public static IDisposable bindCommand(AbstractButton button, Command command)
    {
        boolean startState = button.isEnabled();

        ActionListener al = evt -> command.tryPerform();

        button.addActionListener(al);

        IDisposable binding = command.bind(button::setEnabled);

        return () ->
        {
            button.removeActionListener(al);
            binding.dispose();
            button.setEnabled(startState);
        };
    }

    /**
     * Like bindCommand, but the command state also controls visibility. On dispose, the visibility
     * captured at bind time is restored to both enabled and visible.
     */
    public static IDisposable bindCommandPlusVisibility(AbstractButton button, Command command)
    {
        boolean startState = button.isVisible();

        ActionListener al = evt -> command.tryPerform();

        button.addActionListener(al);

        IDisposable binding = command.bind(x ->
        {
            button.setEnabled(x);
            button.setVisible(x);
        });

        return () ->
        {
            button.removeActionListener(al);
            binding.dispose();
            button.setEnabled(startState);
            button.setVisible(startState);
        };

    }

    public static GraphicsConfiguration getGraphicsConfiguration()
    {
        // Returns the default configuration of the default screen device only, not the screen a
        // given window is on.
        return GraphicsEnvironment
            .getLocalGraphicsEnvironment()
            .getDefaultScreenDevice()
            .getDefaultConfiguration();
    }

    /**
     * Added, removed and changed intervals all lead to the same onChanged call, which is also run
     * once right after registration so the caller starts in step with the model.
     */
    public static IDisposable bind(ListModel<?> listModel, Runnable onChanged)
    {
        Misc.notNull(listModel);
        Misc.notNull(onChanged);
        ListDataListener listener = new ListDataListener()
        {
            @Override
            public void intervalRemoved(ListDataEvent e)
            {
                onChanged.run();
            }

            @Override
            public void intervalAdded(ListDataEvent e)
            {
                onChanged.run();
            }

            @Override
            public void contentsChanged(ListDataEvent e)
            {
                onChanged.run();
            }
        };
        listModel.addListDataListener(listener);
        onChanged.run();
        return () -> listModel.removeListDataListener(listener);
    }

    public static IDisposable bind(SpinnerModel model, Runnable onChanged)
    {
        Misc.notNull(model);
        Misc.notNull(onChanged);
        // Any change event on the spinner model triggers onChanged; it also runs once after
        // registration.
        ChangeListener listener = (event) -> onChanged.run();
        model.addChangeListener(listener);
        onChanged.run();
        return () -> model.removeChangeListener(listener);
    }

    public static IDisposable bind(Document document, Runnable onChanged)
    {
        Misc.notNull(document);
        Misc.notNull(onChanged);
        // Insert, remove and attribute changes on the document all trigger onChanged; it also runs
        // once after registration.
        DocumentListener listener = new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                onChanged.run();
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                onChanged.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                onChanged.run();
            }
        };
        document.addDocumentListener(listener);
        onChanged.run();
        return () -> document.removeDocumentListener(listener);
    }

    public static IDisposable bind(AbstractButton button, BoolConsumer consumer)
    {
        ItemListener itemListener = evt -> consumer.accept(button.isSelected());
        button.addItemListener(itemListener);
        // Calling the listener by hand with a null event works because the lambda ignores its
        // event. It sends the current selection to the consumer right away.
        itemListener.itemStateChanged(null);
        return () -> button.removeItemListener(itemListener);
    }

    /**
     * Setting minimum, preferred and maximum to one value fixes the size under layout managers
     * that respect all three.
     */
    public static void setSize(Component component, Dimension size)
    {
        component.setMinimumSize(size);
        component.setPreferredSize(size);
        component.setMaximumSize(size);
    }

    /**
     * The same three-way listener as in bind, but it is not registered anywhere and onChanged is
     * not called up front.
     */
    public static ListDataListener createSimpleListDataListener(Runnable onChanged)
    {
        return new ListDataListener()
        {
            @Override
            public void intervalRemoved(ListDataEvent e)
            {
                onChanged.run();
            }

            @Override
            public void intervalAdded(ListDataEvent e)
            {
                onChanged.run();
            }

            @Override
            public void contentsChanged(ListDataEvent e)
            {
                onChanged.run();
            }
        };
    }

    public static void disableHTML(JComponent label)
    {
        // Swing checks this client property and then shows text that starts with "<html>" as plain
        // text.
        label.putClientProperty("html.disable", Boolean.TRUE);
    }

    /// <summary>
    /// Tries to create an Event Dispatch Thread keep alive; dispose it to release.
    /// </summary>
    public static IDisposable createEDTKeepalive()
    {
        // Showing and hiding the window creates a native window, and a displayable window keeps
        // the AWT event thread from shutting down. Disposing the window releases it.
        JWindow window = new JWindow();
        window.setVisible(true);
        window.setVisible(false);

        return window::dispose;
    }

    @SuppressWarnings("unused")
    public static void disableMouse(Component... components)
    {
        // Goes into container children first, then removes every mouse and mouse-motion listener
        // from the component itself. Mouse wheel listeners are kept.
        for (Component c : components)
        {
            if (c instanceof Container)
                disableMouse(((Container)c).getComponents());

            for (MouseListener l : c.getMouseListeners())
                c.removeMouseListener(l);
            for (MouseMotionListener l : c.getMouseMotionListeners())
                c.removeMouseMotionListener(l);
        }
    }

    public static void setCursor(Component component, Cursor cursor)
    {
        // Only set the cursor when it actually changes
        if (component.isCursorSet())
        {
            // Cursors are compared by identity, and a null cursor is passed on only when one was
            // set before, which makes the component use its parent's cursor again.
            if (cursor == null || component.getCursor() != cursor)
                component.setCursor(cursor);
        }
        else if (cursor != null)
            component.setCursor(cursor);
    }

    public static boolean inBounds(Point pos, int width, int height)
    {
        // Bounds are half-open: with width 10, x=9 is inside and x=10 is outside.
        if (pos.x >= 0 && pos.y >= 0 && pos.x < width && pos.y < height)
            return true;
        return false;
    }

    public static boolean inBounds(Point pos, Dimension size)
    {
        if (pos.x >= 0 && pos.y >= 0 && pos.x < size.width && pos.y < size.height)
            return true;
        return false;
    }

    public static boolean inBounds(int x, int y, Dimension size)
    {
        if (x >= 0 && y >= 0 && x < size.width && y < size.height)
            return true;
        return false;
    }

    public static boolean equals(Point pos, int x, int y)
    {
        if (pos.x == x && pos.y == y)
            return true;
        return false;
    }

    public static void maximizeFrame(Frame frame)
    {
        // The maximized bits are ORed in, so any other state bits the frame already has are kept.
        frame.setExtendedState(frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
    }

    public static int taxiDistance(Point p1, Point p2)
    {
        return Misc2D.taxiDistance(p1.x, p1.y, p2.x, p2.y);
    }

    public static int taxiDistance(Point p1, int x, int y)
    {
        return Misc2D.taxiDistance(p1.x, p1.y, x, y);
    }

    /**
     * This is the larger of the two axis distances: (0,0) to (3,5) gives 3+5-3 = 5, which counts a
     * diagonal step as one move.
     */
    public static int getTaxiDistanceWithDiagonal(Point p1, Point p2)
    {
        int valX = Math.abs(p1.x - p2.x);
        int valY = Math.abs(p1.y - p2.y);
        int smaller = Math.min(valX, valY);
        return valX + valY - smaller;
    }

    public static boolean hasMask(InputEvent e, int mask)
    {
        // Tests the extended modifiers, and a mask with several bits matches when any one of them
        // is down.
        if ((e.getModifiersEx() & mask) != 0)
            return true;
        return false;
    }

    public static boolean isCtrlDown(InputEvent e)
    {
        return hasMask(e, InputEvent.CTRL_DOWN_MASK);
    }

    public static boolean isShiftDown(InputEvent e)
    {
        return hasMask(e, InputEvent.SHIFT_DOWN_MASK);
    }

    public static boolean isAltDown(InputEvent e)
    {
        return hasMask(e, InputEvent.ALT_DOWN_MASK);
    }

    public static int getRGBA(Color color)
    {
        return color.getRGB() | (color.getAlpha() << MiscImg.ALPHA_SHIFT_BITS);
    }

    /**
     * A null progress switches the bar to indeterminate. Otherwise progress is taken as a fraction
     * of the maximum and truncated, so 0.42 with maximum 100 gives 42. The minimum is not used in
     * this calculation. Each setter is called only when the value differs, which avoids extra
     * change events.
     */
    public static void setProgressbar(JProgressBar progressBar, Double progress)
    {
        if (progress == null)
        {
            if (!progressBar.isIndeterminate())
                progressBar.setIndeterminate(true);
        }
        else
        {
            if (progressBar.isIndeterminate())
                progressBar.setIndeterminate(false);
            int newValue = (int)(progress * progressBar.getMaximum());
            if (newValue != progressBar.getValue())
                progressBar.setValue(newValue);
        }
    }
}
