/*
 * Reads bit-packed data from a DataInputStream. Single bits and bit fields come from a one-byte
 * buffer, while every byte read, packed integer and float first discards the rest of that buffer
 * and then reads straight from the wrapped stream. _buffer and _bitsRemaining are the only shared
 * state; they link consecutive readBoolean and readBits calls, and any aligned call in between
 * drops the unread bits of the current byte. Mixing bit and byte reads therefore depends on the
 * writer having padded to a byte boundary at the same points.
 */
package com.bellavio.helpers.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitDataInputStream extends InputStream implements BitDataInput {
	private final DataInputStream _in;

	public BitDataInputStream(DataInputStream in) {
		_in = in;
	}

	/**
	 * Holds the unread bits of the current byte, next bit in bit 0; _bitsRemaining counts them,
	 * and zero means the next bit read fetches a new byte.
	 */
	private int _buffer;
	private int _bitsRemaining;

	private void ensureHasBufferByte() throws IOException {
		if (_bitsRemaining > 0) {
			return;
		}

		// A new byte is fetched only once the previous one is used up; at end of stream
		// readUnsignedByte throws EOFException.
		_buffer = _in.readUnsignedByte();
		_bitsRemaining = 8;
	}

	@Override
	public boolean readBoolean() throws IOException {
		ensureHasBufferByte();
		_bitsRemaining--;
		// Bits leave each byte lowest first, so byte 0b00000110 yields false, true, true and then
		// five false.
		boolean bool = (_buffer & 1) == 1;
		_buffer >>= 1;
		return bool;
	}

	@Override
	public int readBits(int numBits) throws IOException {
		// Maximum bits that can be visible inside the number is 32 (0x FFFF FFFF)
		if (numBits < 0 || numBits > 32) {
			throw new IllegalArgumentException("Too many bits (" + numBits + ")");
		}

		int number = 0;

		// Builds the result with the first bits read as the most significant. With nothing
		// buffered, readBits(12) over bytes 0xAB, 0xCD takes 0xAB whole, then buffers 0xCD and
		// takes its low four bits 0xD, giving 0xABD and leaving 0xC for the next call.
		while (numBits > 0) {
			if (numBits == 1) {
				return (number << 1) | (readBoolean() ? 1 : 0);
			}

			int numBitsThisCycle;
			int bits;

			// A whole byte is read directly when none of its bits are buffered, bypassing the
			// buffer.
			if (numBits >= 8 && _bitsRemaining == 0) {
				numBitsThisCycle = 8;
				bits = _in.readUnsignedByte();
			} else {
				ensureHasBufferByte();

				// Takes whichever is fewer, the bits still needed or the bits buffered, from the
				// low end of the buffer.
				numBitsThisCycle = Math.min(numBits, _bitsRemaining);
				bits = _buffer & ((1 << numBitsThisCycle) - 1);
				_buffer >>= numBitsThisCycle;

				_bitsRemaining -= numBitsThisCycle;
			}

			number = number == 0 ? bits : (number << numBitsThisCycle) | bits;

			numBits -= numBitsThisCycle;
		}

		// numBits of 0 returns 0 without reading; for 32, the first bit read lands in the sign
		// bit.
		return number;
	}

	@Override
	public void align() {
		// Discards unread bits of the current byte without reading anything, so the next bit read
		// starts on a fresh byte.
		_bitsRemaining = 0;
	}

	@Override
	public int readPackedUInt() throws IOException {
		align();

		// Packed values always start on a byte boundary.
		return MiscIO.readPackedUInt(_in);
	}

	@Override
	public int readPackedInt() throws IOException {
		align();

		return MiscIO.readPackedInt(_in);
	}

	@Override
	public int readPackedBits() throws IOException {
		align();

		return MiscIO.readPacked(_in);
	}

	@Override
	public long readPackedBits(int maxBits) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		align();
		_in.readFully(b);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		align();
		_in.readFully(b, off, len);
	}

	@Override
	public int skipBytes(int n) throws IOException {
		align();
		return _in.skipBytes(n);
	}

	@Override
	public long skip(long n) throws IOException {
		align();
		return _in.skip(n);
	}

	public void skipFully(int n) throws IOException {
		align();
		MiscIO.skipBytes(_in, n);
	}

	@Override
	public byte readByte() throws IOException {
		align();
		return _in.readByte();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		align();
		return _in.readUnsignedByte();
	}

	@Override
	public short readShort() throws IOException {
		align();
		return _in.readShort();
	}

	@Override
	public int readUnsignedShort() throws IOException {
		align();
		return _in.readUnsignedShort();
	}

	@Override
	public char readChar() throws IOException {
		align();
		return _in.readChar();
	}

	@Override
	public int readInt() throws IOException {
		align();
		return _in.readInt();
	}

	@Override
	public long readLong() throws IOException {
		align();
		return _in.readLong();
	}

	@Override
	public float readFloat() throws IOException {
		align();
		return _in.readFloat();
	}

	@Override
	public float readFiniteFloat() throws IOException {
		align();
		return MiscIO.readFiniteFloat(_in);
	}

	@Override
	public double readDouble() throws IOException {
		align();
		return _in.readDouble();
	}

	@Override
	public double readFiniteDouble() throws IOException {
		align();
		return MiscIO.readFiniteDouble(_in);
	}

	@SuppressWarnings("deprecation")
	@Override
	public String readUTF() throws IOException {
		align();
		return _in.readUTF();
	}

	@Override
	public int read() throws IOException {
		align();
		return _in.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		align();
		return _in.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		align();
		return _in.read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		// Counts only the wrapped stream's bytes, ignoring buffered bits, and does not align.
		return _in.available();
	}

	@Override
	public void close() throws IOException {
		_in.close();
	}

	@Override
	public synchronized void mark(int readlimit) {
		// Marking aligns first, so bits buffered at mark time are not restored by reset; reset
		// aligns too, dropping bits buffered since the mark.
		align();
		_in.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return _in.markSupported();
	}

	@Override
	public synchronized void reset() throws IOException {
		align();
		_in.reset();
	}
}
