/*
 * Reports moves as a one-byte count followed by a mover byte and a position byte per move.
 */
package com.bellavio.secag.dtos;

import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.ioengine.NetUtil;
import com.bellavio.secag.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class S_Moved implements NetworkMessage{

    /**
     * Move has no read or write of its own. The outer loops handle its fields and must keep
     * MovedBy before Position.
     */
    public static class Move{
        public int MovedBy;
        public int Position;
    }

    public Move[] Moves;

    @Override
    public void read(DataInputStream strm) throws IOException {
        Moves = new Move[strm.readUnsignedByte()];
        Move move;
        for (int i = 0; i < Moves.length; i++) {
            move = Moves[i] = new Move();
            move.MovedBy = strm.readUnsignedByte();
            // Position is bounded by the literal 7 through rangeExclusive, while MovedBy is taken
            // as read.
            move.Position = NetUtil.rangeExclusive(strm.readUnsignedByte(), 7);
        }
    }

    @Override
    public void write(DataOutputStream strm) throws IOException {
        // Example: three moves take 1 + 3 × 2 = 7 bytes.
        strm.write(Moves.length);
        Move move;
        for (int i = 0; i < Moves.length; i++) {
            move = Moves[i];
            strm.write(move.MovedBy);
            strm.write(move.Position);
        }
    }

    @Override
    public byte getMessageID() {
        return Protocol.S_MSG_MOVE;
    }
}
