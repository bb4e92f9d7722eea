/*
 * Extends the shared greeting with the list of local players a client brings; reading needs
 * MaxLocalPlayers and LocalPlayerInfoFactory set beforehand.
 */
package com.bellavio.ioengine.game.shared.dtos;

import com.bellavio.ioengine.game.GameProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.Supplier;

public class C_Greeting extends Greeting {
	
	public static final int ERROR_TOOMANYPLAYERS = 3;
	
	public Supplier<C_LocalPlayerInfo> LocalPlayerInfoFactory;
	
	public int MaxLocalPlayers;
	
	public C_LocalPlayerInfo[] LocalPlayerInfos;
	
	@Override
	public void read(DataInputStream in) throws IOException {
		super.read(in);
		
		int count = in.readUnsignedByte();
		// A count above the limit stops reading: for example, limit 4 and count 6 give Error 3,
		// MaxLocalPlayers 6 and LocalPlayerInfos untouched.
		if (count > MaxLocalPlayers) {
			Error = ERROR_TOOMANYPLAYERS;
			MaxLocalPlayers = count;
			return;
		}
		LocalPlayerInfos = new C_LocalPlayerInfo[count];
		for (int i = 0; i < count; i++) {
			LocalPlayerInfos[i] = LocalPlayerInfoFactory.get();
			LocalPlayerInfos[i].read(in);
		}
	}
	

	@Override
	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		
		// Only the low eight bits of the length are written, matching the unsigned byte read back.
		out.write(LocalPlayerInfos.length);
		for (C_LocalPlayerInfo info : LocalPlayerInfos) {
			info.write(out);
		}
	}
	
	@Override
	public byte getMessageID() {
		return GameProtocol.C_MSG_GREETING;
	}

}
