/*
 * Serializes a snapshot of a running game: a count-prefixed list of agents, the index of the
 * receiver's own agent, the turn state, the player at turn, the dice value and the safe position.
 * Fields go on the wire in declaration order, and read and write must keep that same order.
 */
package com.bellavio.secag.dtos;

import com.bellavio.helpers.network.util.StreamObject;
import com.bellavio.ioengine.NetUtil;
import com.bellavio.secag.Shared;
import com.bellavio.secag.TurnState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class InProgressGameState implements StreamObject {

    /**
     * Each agent takes five bytes: one each for color, house and position, then an unsigned
     * two-byte points value from 0 to 65535.
     */
    public static class Agent implements StreamObject{
        public int Color;
        public int House;
        public int Position;
        public int Points;

        @Override
        public void read(DataInputStream strm) throws IOException {
            Color = NetUtil.rangeExclusive(strm.readUnsignedByte(), Shared.NUM_COLORS);
            House = NetUtil.rangeExclusive(strm.readUnsignedByte(),Shared.NUM_HOUSES);
            Position = NetUtil.rangeExclusive(strm.readUnsignedByte(), Shared.NUM_POSITIONS);
            Points = strm.readUnsignedShort();
        }

        @Override
        public void write(DataOutputStream strm) throws IOException {
            strm.write(Color);
            strm.write(House);
            strm.write(Position);
            strm.writeShort(Points);
        }
    }

    public Agent[] Agents;
    public int MyAgent;

    public TurnState State;
    public int PlayerAtTurn;
    public int Dice;
    public int SafePos;

    @Override
    public void read(DataInputStream strm) throws IOException {
        Agents = new Agent[NetUtil.range(strm.readUnsignedByte(), Shared.MAX_AGENTS)];
        for (int i = 0; i < Agents.length; i++) {
            Agents[i] = new Agent();
            Agents[i].read(strm);
        }
        // MyAgent is read after the agents because the bound it passes to rangeExclusive is the
        // agent count just read, not a fixed constant.
        MyAgent = NetUtil.rangeExclusive(strm.readUnsignedByte(), Agents.length);

        State = TurnState.read(strm);
        PlayerAtTurn = strm.readUnsignedByte();
        Dice = strm.readUnsignedByte();
        // SafePos uses the same NUM_HOUSES bound as Agent.House.
        SafePos = NetUtil.rangeExclusive(strm.readUnsignedByte(), Shared.NUM_HOUSES);
    }

    @Override
    public void write(DataOutputStream strm) throws IOException {
        // Agents and State must be set before write. Counts and single-byte fields keep only their
        // low eight bits.
        strm.write(Agents.length);
        for (int i = 0; i < Agents.length; i++) {
            Agents[i].write(strm);
        }
        strm.write(MyAgent);
        State.write(strm);
        strm.write(PlayerAtTurn);
        strm.write(Dice);
        strm.write(SafePos);
    }
}
