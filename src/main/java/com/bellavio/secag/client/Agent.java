/*
 * Models one agent on the client board. It holds the agent's logical house and slot, its score
 * values, the names that uncovered it, and the animation state that walks its sprite from house to
 * house. move updates the logical position at once and sets an offset. Repeated tick calls then
 * use up remainingMoves one hop at a time until the offset reaches zero. convergePoints runs on
 * its own, stepping a displayed score toward points.
 */
package com.bellavio.secag.client;

import com.bellavio.helpers.Misc;
import com.bellavio.secag.Shared;
import com.bellavio.secag.client.ui.MediaLib;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class Agent
{
    public final static int UNCOVER_BONUS = 5;
    public final static int HIDDEN_BONUS = 10;

    /**
     * realPoints is points plus uncover points and any hidden bonus; showPoints and pointTick
     * drive the score count toward points.
     */
    private int house, pos, points, remainingMoves, realPoints, rank, showPoints, pointTick, uncoverPoints;
    private double dPoints;
    private Point start, end;
    private int tickMove;
    private final int nr;
    /**
     * Offset of the sprite from the map coordinate of its final slot; zero means it sits at its
     * real position.
     */
    private final Point shift = new Point();

    private final List<String> discoverers = new ArrayList<>();
    private final List<String> discovered = new ArrayList<>();

    public final AgentColor Color;

    Agent(int nr, int color, int house, int pos, int points)
    {
        this.nr = nr;
        this.house = house;
        this.pos = pos;
        this.points = points;
        Color = new AgentColor(color);
    }

    public void addDiscoverer(String s)
    {
        discoverers.add(s);
    }
    public void addDiscovered(String s)
    {
        discovered.add(s);
    }
    public String[] getDiscoverers()
    {
        return discoverers.toArray(new String[discoverers.size()]);
    }

    /**
     * The logical house and pos change at once, and the offset points back to the old slot. The
     * house wraps modulo NUM_HOUSES: with six houses, house 5 moved by 3 gives 2. Real slots are
     * pos + 1, because tick uses index 0 for houses passed through.
     */
    public void move(int by, int toPos)
    {
        remainingMoves = by;
        start = MediaLib.mapCoords[house][pos + 1];
        house += by;
        house %= Shared.NUM_HOUSES;
        pos = toPos;
        Point p = MediaLib.mapCoords[house][pos + 1];
        setShift(start.x - p.x, start.y - p.y);
        tickMove = 0;
    }

    public int getNr()
    {
        return nr;
    }
    public int getHouse()
    {
        return house;
    }
    public int getPos()
    {
        return pos;
    }
    public int getRealPoints()
    {
        return realPoints;
    }
    public int getUncoverPoints()
    {
        return uncoverPoints;
    }
    /**
     * Overwrites realPoints on every call, so a hidden bonus must be applied after it.
     */
    public void setRealPoints(int add)
    {
        uncoverPoints = add;
        realPoints = points + add;
    }
    /**
     * Adds the bonus on each call when nobody discovered this agent, so calling twice adds it
     * twice.
     */
    public void checkApplyHiddenBonus()
    {
        if (discoverers.isEmpty())
            realPoints += HIDDEN_BONUS;
    }
    public void setRank(int rank)
    {
        this.rank = rank;
    }
    public int getRank()
    {
        return rank;
    }
    /**
     * Moves showPoints one step toward points every tenth call, with dPoints in between. For
     * example, showPoints 3 and points 5 give 3.1 to 3.9, and the tenth call gives 4.0. Returns
     * false once the two match.
     */
    public boolean convergePoints()
    {
        if (showPoints == points)
        {
            pointTick = 0;
            dPoints = showPoints;
            return false;
        }
        pointTick++;
        boolean up = points > showPoints;
        if (pointTick >= 10)
        {
            pointTick = 0;
            showPoints += up ? 1 : -1;
        }
        dPoints = showPoints + (up ? 1.0 : -1.0) * (pointTick / 10.0);
        return true;
    }
    public void skipMovement()
    {
        setShift(0, 0);
        remainingMoves = 0;
        tickMove = -1;
    }
    public int getPoints()
    {
        return points;
    }
    public void setPoints(int newPoints)
    {
        points = newPoints;
    }
    public double getDPoints()
    {
        return dPoints;
    }
    public int getShowPoints()
    {
        return showPoints;
    }
    public void setShift(int x, int y)
    {
        shift.x = x;
        shift.y = y;
    }
    /**
     * Returns the internal Point itself, so changes made by the caller alter this agent's offset.
     */
    public Point getShift()
    {
        return shift;
    }

    // Animates the move one house at a time: wait, slide smoothly, then hold until tick 60
    public boolean tick()
    {
        if (remainingMoves == 0) return false;
        if (end == null)
        {
            // Next house in the sequence, counted back from the final one: final house 5 with 3
            // moves left gives 3, then 4, then 5. Only the last hop targets the real slot; the
            // others use slot 0.
            int h = Misc.modNegToPos(house - remainingMoves + 1, Shared.NUM_HOUSES);
            end = MediaLib.mapCoords[h][remainingMoves == 1 ? pos + 1 : 0];
            tickMove = 0;
        }
        tickMove++;
        if (tickMove == 14)
            MediaLib.SoundMove.play();
        Point finPos = MediaLib.mapCoords[house][1 + pos];
        // Ticks 1 to 9 hold at start, 10 to 49 ease with smoothstep, and 50 to 60 hold at end.
        if (tickMove < 10)
        {
            setShift(start.x - finPos.x, start.y - finPos.y);
        }
        else if (tickMove < 50)
        {
            double factor = Misc.smoothstep((tickMove - 10) / 40.0);
            int x = (int) Math.round((end.x - start.x) * factor);
            int y = (int) Math.round((end.y - start.y) * factor);
            setShift(start.x - finPos.x + x, start.y - finPos.y + y);
        }
        else
        {
            setShift(end.x - finPos.x, end.y - finPos.y);
        }
        // The hop ends here, and the next tick picks a new end; the last hop clears the offset.
        if (tickMove == 60)
        {
            start = end;
            end = null;
            remainingMoves--;
            if (remainingMoves == 0)
            {
                setShift(0, 0);
            }
        }
        return true;
    }


}
