package com.bellavio.helpers.io;

import com.bellavio.helpers.Misc;

import java.awt.Point;
import java.io.DataInput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public interface BitDataInput extends DataInput {
	/**
	 * Reads from the stream.
	 *
	 * @param numBits Number of bits to read, containing the significance of the first bit read. (0-32)
	 * @return Returns the read data.
	 * @throws IOException when there are not enough bits to read.
	 */
	int readBits(int numBits) throws IOException;

	/**
	 * Reads a packed unsigned int
	 *
	 * @return a packed unsigned int from the stream.
	 */
	int readPackedUInt() throws IOException;

	/**
	 * Reads a packed int
	 *
	 * @return a packed int from the stream.
	 */
	int readPackedInt() throws IOException;

	/**
	 * Reads packed bits
	 */
	int readPackedBits() throws IOException;

	/**
	 * Reads packed bits
	 *
	 * @param maxBits maximum number of bits to read
	 */
	long readPackedBits(int maxBits) throws IOException;

	/**
	 * Aligns the reading to the octet
	 */
	void align() throws IOException;

	/**
	 * Reads a finite double
	 */
	double readFiniteDouble() throws IOException;

	/**
	 * Reads a finite float
	 */
	float readFiniteFloat() throws IOException;

	/**
	 * NOT supported, throws an exception
	 */
	@Override
	default String readLine() throws IOException {
		// Reads here are bit-packed, so there are no line boundaries to find.
		throw new IOException("readLine() is not supported");
	}

	default String readChars(int length) throws IOException {
		return MiscIO.readChars(this, length);
	}

	/**
	 * Reads a string
	 *
	 * @param length the string length
	 */
	default String readString(int length) throws IOException {
		// ISO_8859_1 maps each byte to exactly one char, so the string has length chars.
		return new String(MiscIO.readFully(this, length), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Reads a UTF-8 string prefixed with its byte length as one unsigned byte
	 *
	 * @return A valid string
	 */
	default String readUTFString() throws IOException {
		// A length of 0..255 bytes, matching writeUTFString's limit.
		int length = readUnsignedByte();
		return new String(MiscIO.readFully(this, length), StandardCharsets.UTF_8);
	}

	/**
	 * Reads a null terminated string with a specified maximum size
	 *
	 * @param maxChars number of bytes to read
	 * @return null terminated string of at most specified size
	 */
	default String readCString(int maxChars) throws IOException {
		return Misc.bytesToString(MiscIO.readFully(this, maxChars));
	}

	/**
	 * Stored as an index into values; fails on an index that is not below values.length.
	 */
	default <T> T readNotNull(T[] values) throws IOException {
		int index = readPackedUInt();
		if (index >= values.length) {
			throw new IOException("Value out of expected range (" + index + ", max " + values.length + ")");
		}
		return values[index];
	}

	/**
	 * Index 0 stands for null and index n for values[n - 1], so values.length + 1 codes are valid.
	 */
	default <T> T readNullable(T[] values) throws IOException {
		int index = readPackedUInt();
		if (index > values.length) {
			throw new IOException("Value out of expected range (" + index + ", max " + (values.length + 1) + ")");
		} else if (--index < 0) {
			return null;
		} else {
			return values[index];
		}
	}

	default Point readPointShort() throws IOException{
		return MiscIO.readPointShort(this);
	}

	default void readPointShort(Point p) throws IOException {
		MiscIO.readPointShort(this, p);
	}
}
