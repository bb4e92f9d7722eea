/*
 * Holds an int sent in MiscIO's packed unsigned form through the StreamObject read and write pair.
 */
package com.bellavio.helpers.network.util.values;

import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.network.util.StreamObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UIntValue implements StreamObject {

	/**
	 * -1 is the default before any read; write passes Value to MiscIO with no range check here.
	 */
	public int Value = -1;

	@Override
	public void read(DataInputStream in) throws IOException {
		Value = MiscIO.readPackedUInt(in);
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		MiscIO.writePackedUInt(out, Value);
	}
}
