package com.bellavio.ioengine.game.shared.dtos;

import com.bellavio.helpers.io.MiscIO;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The static information that is needed by the client to indentify itself to
 * the server.
 * 
 */
public class C_LocalPlayerInfo extends LocalPlayerDTO {

	/**
	 * Local name of the player
	 */
	public String Name;
	
	/**
	 * Must be equal on both sides; it bounds both reading and writing of Name.
	 */
	public int PlayerNameMaxLength;

	@Override
	public void read(DataInputStream in) throws IOException {
		// Overrides LocalPlayerDTO.read without calling super, so no Who byte is read or written.
		Name = MiscIO.readChars(in, PlayerNameMaxLength);
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		// The name is trimmed before it is written.
		MiscIO.writeChars(out, Name.trim(), PlayerNameMaxLength);
	}

	@Override
	public byte getMessageID() {
		return 0;
	}

}
