package com.bellavio.helpers.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects DataOutputStream writes in memory and hands them out as one block.
 */
public class DataHelper {

	public final DataOutputStream Stream;

	private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	public DataHelper() {
		Stream = new DataOutputStream(baos);
	}

	/**
	 * Resets after copying, so the helper can be reused for the next message.
	 */
	public byte[] finish() {
		byte[] data = baos.toByteArray();
		clear();
		return data;
	}
	
	public void clear() {
		baos.reset();
	}
	
	public void writeTo(OutputStream os) throws IOException {
		baos.writeTo(os);
		// Clears only after a successful write; on an IOException the data stays buffered.
		clear();
	}
}
