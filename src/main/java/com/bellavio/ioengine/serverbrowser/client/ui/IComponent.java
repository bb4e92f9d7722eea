package com.bellavio.ioengine.serverbrowser.client.ui;

/**
 * Toolkit-neutral handle of a heading or cell component that {@link ServerListLayouter} places.
 */
public interface IComponent {

    int getY();

    void setBounds(int x, int y, int width, int height);

}
