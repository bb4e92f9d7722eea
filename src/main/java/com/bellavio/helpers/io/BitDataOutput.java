package com.bellavio.helpers.io;

import com.bellavio.helpers.Misc;

import java.awt.Point;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Interface for writing a stream of booleans (without storing them as bytes first).
 */
public interface BitDataOutput extends DataOutput {
	/**
	 * @param value The value whose bits are written
	 * @param numBits Number of bits in the number that should be stored
	 */
	void writeBits(int value, int numBits) throws IOException;

	/**
	 * Writes a packed unsigned int
	 *
	 * @param value Any non negative number
	 */
	void writePackedUInt(int value) throws IOException;

	/**
	 * Writes a packed int
	 *
	 * @param value Any number
	 */
	void writePackedInt(int value) throws IOException;

	/**
	 * Writes packed bits
	 *
	 * @param value Any non negative number
	 */
	void writePackedBits(int value) throws IOException;

	/**
	 * Writes packed bits
	 *
	 * @param value Any non negative number
	 * @param maxBits Maximum number of bits to look at
	 */
	void writePackedBits(long value, int maxBits) throws IOException;

	/**
	 * Aligns the writing to the octet
	 */
	void align() throws IOException;

	/**
	 * Ensures the writing is aligned to the octet
	 */
	void ensureAligned();

	/**
	 * Writes a finite double
	 */
	void writeFiniteDouble(double value) throws IOException;

	/**
	 * Writes a finite float
	 */
	void writeFiniteFloat(float value) throws IOException;

	/**
	 * Writes the characters
	 */
	default void writeChars(String string, int length) throws IOException {
		// The string is adjusted to exactly length chars first so the field has a fixed size.
		writeChars(MiscIO.prepareChars(string, length));
	}

	/**
	 * Writes a UTF-8 string prefixed with its byte length as one unsigned byte
	 *
	 * @param s The string to write
	 */
	default void writeUTFString(String s) throws IOException {
		byte[] buffer = s.getBytes(StandardCharsets.UTF_8);
		// The length is written as one byte, so the UTF-8 byte count, not the char count, must not
		// exceed 255.
		if (buffer.length > 255) {
			// Only the first 20 chars go into the message so a very long string does not flood it.
			throw new IOException("String too long ('" + s.substring(0, Math.min(20, s.length())) + "...')");
		}

		writeByte(buffer.length);
		write(buffer);
	}

	/**
	 * Writes a null terminated string
	 */
	default void writeCString(String string) throws IOException {
		// Limits by char count, so multi-byte text may not fit in the same number of bytes.
		writeCString(string, string.length());
	}

	/**
	 * Writes a null terminated string with a specified maximum size
	 *
	 * @param maxChars maximum number of characters in the stream
	 */
	default void writeCString(String string, int maxChars) throws IOException {
		write(Misc.cstringToBytes(string, maxChars));
	}

	/**
	 * Writes a point as shorts
	 */
	default void writePointShort(Point point) throws IOException {
		// Points start on a byte boundary, so a reader has to align before reading them, as
		// readPointShort does through MiscIO.
		align();
		MiscIO.writePointShort(this, point);
	}
}
