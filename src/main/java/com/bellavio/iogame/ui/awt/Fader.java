/*
 * Black overlay panel that darkens over fadeIn ticks, runs onBlack when fully black, then lightens
 * over fadeOut ticks and runs onDone, advanced by tick(). time counts up from 1 to fadeIn, then
 * jumps to the negative fadeOut and counts up to 0. With maxFadeIn 10 and maxFadeOut 20, tick 5
 * paints alpha 127, tick 10 runs onBlack and paints 255, time -10 paints 127 again, and time 0
 * runs onDone and stops.
 */
package com.bellavio.iogame.ui.awt;

import com.bellavio.helpers.game.ITickable;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class Fader extends JPanel implements ITickable
{
    private static final long serialVersionUID = 1L;

    private int time;
    private int fadeIn, fadeOut;
    private boolean stopped;
    private final boolean skipIt;
    private final Runnable onBlack, onDone;
    
    public Fader(int maxFadeIn, int maxFadeOut, Runnable onBlack, Runnable onDone, Runnable onClick, boolean skip, boolean canClickWhileFadeIn) 
    {
        // A null layout, so any children are positioned manually.
        super(null);
        this.onBlack = onBlack;
        this.onDone = onDone;
        this.skipIt = skip;
        this.fadeIn = maxFadeIn;
        // Stored negative so the fade-out phase can count up toward 0.
        this.fadeOut = -maxFadeOut;
        this.stopped = false;
        this.time = 0;

        this.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // Without canClickWhileFadeIn, clicks count only during fade-out, when time is
                // negative.
                if (onClick != null && (canClickWhileFadeIn || time < 0))
                    onClick.run();
            }
        });
    }
    
    @Override
    public boolean tick()
    {
        // Once finished, tick repaints nothing and returns false.
        if (this.stopped) return false;
        
        
        // Skipping runs both callbacks on the very first tick.
        if (this.skipIt)
        {
            doAction();
            doActionOnFinished();
        }
        else
        {
            time++;
            if (time == fadeIn)
            {
                doAction();
                time = fadeOut;
            }
            else if (time == 0)
            {
                doActionOnFinished();
            }
        }
        MiscAWT.repaintWindow(this);
        
        return true;
    }
    private void doAction()
    {
        if (this.onBlack != null)
            this.onBlack.run();   
    }
    private void doActionOnFinished()
    {
        this.stopped = true;
        if (this.onDone != null)
            this.onDone.run();
    }

    @Override
    protected void paintComponent(Graphics g) 
    {
        // Alpha is time/fadeIn while darkening and time/fadeOut (both negative) while lightening,
        // so both phases map onto 0..255.
        g.setColor(new Color(0, 0, 0, (int) (255 * (time > 0 ? (float) time / fadeIn : (float) time / fadeOut))));
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
