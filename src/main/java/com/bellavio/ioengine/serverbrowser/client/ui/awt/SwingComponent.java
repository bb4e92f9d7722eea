/*
 * Exposes an AWT Component through IComponent, forwarding each call directly to the wrapped
 * component.
 */
package com.bellavio.ioengine.serverbrowser.client.ui.awt;

import com.bellavio.ioengine.serverbrowser.client.ui.IComponent;

import java.awt.Component;

/**
 * Wrapper class for a Swing/AWT {@link Component}.
 */
public class SwingComponent implements IComponent {

    /**
     * Public so Swing code can reach the real component; the wrapper keeps no other state.
     */
    public final Component UI;

    public SwingComponent(Component UI) { this.UI = UI; }

    @Override public int getY() { return UI.getY(); }

    @Override public void setBounds(int x, int y, int width, int height) { UI.setBounds(x, y, width, height); }

}
