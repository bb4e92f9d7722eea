/*
 * Holds one value sent as a single unsigned byte.
 */
package com.bellavio.helpers.network.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ByteValue implements StreamObject {
	public int Value = -1;
	
	@Override
	public void read(DataInputStream in) throws IOException {
		Value = in.readUnsignedByte();
	}
	
	@Override
	public void write(DataOutputStream out) throws IOException {
		// The default -1 and anything above 255 cannot fit one unsigned byte, so writing fails
		// instead of truncating.
		if(Value < 0 || Value > 0xff)
			throw new IOException("Cannot write '" + Value + "'");
		out.write(Value);
	}
}
