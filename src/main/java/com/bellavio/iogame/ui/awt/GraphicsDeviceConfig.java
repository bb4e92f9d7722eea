/*
 * Finds the screen configuration a window overlaps the most. It intersects the window bounds with
 * the bounds of every configuration of every screen device and keeps the one with the largest
 * overlap. For example, a 1000x800 window straddling two screens by 600 and 400 pixels of width
 * picks the first screen, with 480000 pixels against 320000. Callers get either that
 * configuration, that device, or the default screen device.
 */
package com.bellavio.iogame.ui.awt;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Comparator;
import java.util.stream.Stream;

public final class GraphicsDeviceConfig
{   
    /**
     * Overlap in pixels between the window and this configuration.
     */
    public final int                      Area;
    public final GraphicsDevice           Device;
    public final GraphicsConfiguration    Config;
    
    private GraphicsDeviceConfig(int area, GraphicsDevice device, GraphicsConfiguration config)
    {
        this.Area = area;
        this.Device = device;
        this.Config = config;
    }
    
    public static GraphicsConfiguration tryFindConfig(Window window)
    {
        GraphicsDeviceConfig config = tryFind(window);
        return config == null ? null : config.Config;
    }

    public static GraphicsDevice tryFindDeviceOrDefault(Window window)
    {
        GraphicsDeviceConfig config = tryFind(window);
        // Uses the default screen device when no configuration overlaps.
        return config == null ? GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice() : config.Device;
    }
    
    public static GraphicsDeviceConfig tryFind(Window window)
    {
        Rectangle windowBounds = window.getBounds();

        return Stream.of(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
            .flatMap(device -> 
                Stream.of(device.getConfigurations())
                    .map(configuration -> {
                        Rectangle graphicsBounds = configuration.getBounds();
                        Rectangle intersection = windowBounds.intersection(graphicsBounds);
                        int area = intersection.width * intersection.height;

                        // Configurations with a non-positive product are dropped before sorting by
                        // descending area.
                        return area > 0 ? 
                            new GraphicsDeviceConfig(area, device, configuration) : 
                            null;
                    })
            )
            //sort by area and get first of said sorting
            .filter(x -> x != null).sorted(Comparator.comparingInt((GraphicsDeviceConfig x) -> x.Area).reversed())
            .findFirst().orElse(null);
    }    
}
