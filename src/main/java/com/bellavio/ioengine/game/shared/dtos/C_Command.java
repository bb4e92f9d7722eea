/*
 * Carries a command string for one local player, encoded as the inherited player number followed
 * by the command as modified UTF-8.
 */
package com.bellavio.ioengine.game.shared.dtos;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class C_Command extends LocalPlayerDTO {

	public String Command;
	
	@Override
	public void read(DataInputStream in) throws IOException {
		super.read(in);
		Command = in.readUTF();
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeUTF(Command);
		
	}
	
	@Override
	public byte getMessageID() {
		return 20;
	}

}
