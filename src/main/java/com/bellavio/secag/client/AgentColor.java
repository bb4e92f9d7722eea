/*
 * Maps one color index, 0 to 6, to the agent's palette color, a contrasting text color, and its
 * sprite, halo and card images from MediaLib.
 */
package com.bellavio.secag.client;

import com.bellavio.secag.client.ui.MediaLib;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class AgentColor
{
    private static final Color[] COLORS_AGENTS =
            {Color.RED, Color.BLUE, Color.YELLOW, Color.GREEN, new Color(237, 157, 38), new Color(200, 0, 200), Color.BLACK};

    public final Color Background;
    public final Color Foreground;
    public final BufferedImage Image, Halo, Card;
    public final int Nr;

    public AgentColor(int color)
    {
        Background = COLORS_AGENTS[color];
        // Only index 6, black, gets white text.
        Foreground = color == 6 ? Color.WHITE : Color.BLACK;
        Image = MediaLib.agents[color];
        Halo = MediaLib.halos[color];
        Card = MediaLib.cards[color];
        Nr = color;
    }
}
