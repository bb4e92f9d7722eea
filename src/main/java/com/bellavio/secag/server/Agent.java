/*
 * Holds one agent's board state: the house it stands on, a separate pos value that starts at its
 * number, its points and the player controlling it. move and getPath both wrap around
 * Shared.NUM_HOUSES, and score adds the current house's value while keeping points at zero or
 * above.
 */
package com.bellavio.secag.server;

import com.bellavio.secag.Shared;

public class Agent
{
    public final int Nr;
    public final int Color;
    public final SecAgData Data;
    private SecAgPlayer player;
    private int house;
    private int pos;
    private int points;

    public Agent(SecAgData data, int nr, int color)
    {
        Data = data;
        Nr = nr;
        Color = color;
        pos = nr;
    }

    public SecAgPlayer getPlayer()
    {
        return player;
    }
    public void setPlayer(SecAgPlayer p)
    {
        player = p;
    }
    public int getHouse()
    {
        return house;
    }
    public void move(int i)
    {
        house += i;
        house %= Shared.NUM_HOUSES;
    }
    public int getPos()
    {
        return pos;
    }
    public void setPos(int pos)
    {
        this.pos = pos;
    }
    /**
     * Returns the raw house value even when the floor cuts it: 2 points on a house worth -5 become
     * 0, yet -5 is returned.
     */
    public int score()
    {
        int gained = Data.getHouseScore(house);
        points = Math.max(0, points + gained);
        return gained;
    }
    public void setScore(int v)
    {
        points = v;
    }
    public int getPoints()
    {
        return points;
    }
    /**
     * Forward steps from the current house to h with wraparound; 0 when already there, so never a
     * full lap.
     */
    public int getPath(int h)
    {
        h %= Shared.NUM_HOUSES;
        if (house < h)
            return h - house;
        else if (house > h)
            return h - house + Shared.NUM_HOUSES;
        else
            return 0;
    }
}
