package com.bellavio.helpers.network.util;

import com.bellavio.helpers.WrapException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base for Network messages
 */
public interface NetworkMessage extends StreamObject {
	/**
	 * Message id of all instances of the specific subclass. This must be unique in the application to be sure
	 * the incoming object is correctly dispatched.
	 * @return the message type code
	 */
	byte getMessageID();
	
	/**
	 * Writes the message id, followed by the actual payload
	 */
	default void writeMessage(DataOutputStream out) throws IOException {
		// The id byte must come before the payload because NetworkMessageCallback reads the id
		// first to pick the decoder.
		out.writeByte(getMessageID());
		write(out);
	}
	/**
	 * Serializes this object into byte[] composed of messageid followed by payload bytes
	 */
	@Override
	default byte[] serialize() {
		// A ByteArrayOutputStream never performs real IO, so the catch is only there for the
		// checked exception.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos)) {
			writeMessage(dos);
			// The flush comes before toByteArray so every written byte reaches baos.
			dos.flush();
			byte[] ba = baos.toByteArray();
			return ba;
		}
		catch (IOException e) {
			// IO on ByteArrayOutputStream
			throw new WrapException(e);
		}
	}
}
