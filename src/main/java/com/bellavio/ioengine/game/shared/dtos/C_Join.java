/*
 * Wraps one local player's info for joining; reading and writing delegate entirely to Info, which
 * must therefore be assigned before read.
 */
package com.bellavio.ioengine.game.shared.dtos;

import com.bellavio.helpers.network.util.NetworkMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class C_Join implements NetworkMessage {
    
    public C_LocalPlayerInfo Info;

	@Override
	public void read(DataInputStream in) throws IOException {
		Info.read(in);
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		Info.write(out);
	}

}
