/*
 * Holds one value sent as a single unsigned byte through the StreamObject read and write pair.
 */
package com.bellavio.helpers.network.util.values;

import com.bellavio.helpers.network.util.StreamObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ByteValue implements StreamObject {

	/**
	 * -1 marks a value that was never set; read always yields 0..255.
	 */
	public int Value = -1;

	@Override
	public void read(DataInputStream in) throws IOException {
		Value = in.readUnsignedByte();
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		// Rejects the unset -1 and anything outside a byte, such as 256, rather than truncating
		// it.
		if (Value < 0 || Value > 255) {
			throw new IOException("Cannot write '" + Value + "'");
		}
		out.writeByte(Value);
	}
}
