/*
 * Holds one int sent as four big-endian bytes.
 */
package com.bellavio.helpers.network.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IntValue implements StreamObject {
	public int Value = -1;
	
	@Override
	public void read(DataInputStream in) throws IOException {
		Value = in.readInt();
	}
	
	@Override
	public void write(DataOutputStream out) throws IOException {
		// Any int value, the default -1 included, is written unchanged.
		out.writeInt(Value);
	}
}
