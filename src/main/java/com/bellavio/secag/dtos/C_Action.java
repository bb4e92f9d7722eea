/*
 * Encodes a client action after the inherited local-player fields: an action code, then either one
 * parameter byte or a count followed by that many parameter bytes.
 */
package com.bellavio.secag.dtos;

import com.bellavio.ioengine.game.shared.dtos.LocalPlayerDTO;
import com.bellavio.secag.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class C_Action extends LocalPlayerDTO {
    public int Action;
    public int Param;
    public int[] Params;

    @Override
    public byte getMessageID() {
        return Protocol.C_MSG_ACTION;
    }

    @Override
    public void write(DataOutputStream strm) throws IOException {
        // The inherited fields lead the message, so read calls super.read at the same point before
        // its own fields.
        super.write(strm);
        strm.write(Action);
        // The writer picks the list form when Params is non-null, but read picks it by action
        // code. Params must therefore be set exactly for those actions, or the reader splits the
        // bytes differently.
        if (Params != null){
            strm.write(Params.length);
            for (int i = 0; i < Params.length; i++) {
                strm.write(Params[i]);
            }
        }
        else {
            strm.write(Param);
        }
    }

    @Override
    public void read(DataInputStream strm) throws IOException {
        super.read(strm);
        Action = strm.readUnsignedByte();
        Param = strm.readUnsignedByte();
        // actions 6 and 8 carry a list of parameters; Param holds its length
        if (Action == Protocol.ACTION_TURNDONE || Action == Protocol.ACTION_SUBMITSECRETPAPER) {
            Params = new int[Param];
            for (int i = 0; i < Params.length; i++) {
                Params[i] = strm.readUnsignedByte();
            }
        }

    }
}
