/*
 * Shared greeting handshake: reading checks the identification string, then the version, recording
 * the first failure in Error instead of throwing.
 */
package com.bellavio.ioengine.game.shared.dtos;

import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.network.util.NetworkMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.Predicate;

public abstract class Greeting implements NetworkMessage {
	
	public static final int ERROR_NONE = 0;
	public static final int ERROR_IDENTIFY = 1;
	public static final int ERROR_VERSION = 2;

	public int Error = ERROR_NONE;
	
	public String Identify;

	public String Version;

	public Predicate<String> VersionChecker;

	@Override
	public void read(DataInputStream in) throws IOException {
		// Identify must already hold the expected text; its length decides how much is read, and a
		// mismatch replaces it with what arrived.
		String sentIdentify = MiscIO.readString(in, Identify.length());
		if (!Identify.equals(sentIdentify)) {
			Identify = sentIdentify;
			Error = ERROR_IDENTIFY;
			return;
		}
		Version = in.readUTF();
		// With no checker, any version is accepted.
		if (VersionChecker != null) {
			if (!VersionChecker.test(Version)) {
				Error = ERROR_VERSION;
			}
		}

	}
	
	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeBytes(Identify);
		out.writeUTF(Version);

	}

}
