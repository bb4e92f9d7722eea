package com.bellavio.helpers.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Packs booleans and bit fields MSB-first into bytes; any byte-level write first calls align() so
 * whole values always start on a byte boundary.
 */
public class BitDataOutputStream extends OutputStream implements BitDataOutput {
	
	// NOTE: not thread-safe
	
	private final DataOutputStream _out;
	/**
	 * Pending bits, oldest in the higher positions; only the low _bitsUsed bits matter.
	 */
	private int _buffer;
	/**
	 * Ranges 0..7 between calls; reaching 8 flushes the buffer immediately.
	 */
	private int _bitsUsed = 0;

	public BitDataOutputStream(DataOutputStream out) {
		_out = out;
	}

	@Override
	public void writeBoolean(boolean value) throws IOException {
		_buffer <<= 1;
		if (value)
			_buffer |= 1;
		_bitsUsed++;
		if (_bitsUsed == 8) {
			writeBuffer();
		}
	}

	@Override
	public void writeBits(int number, int numBits) throws IOException {
		// 0 writes nothing; 32 is the width of an int.
		if (numBits < 0 || numBits > 32)
			throw new IllegalArgumentException("Too many bits (" + numBits + ")");

		// Bits go out lowest first, in chunks, so a value written as 12 bits lands as 8 then 4
		// when aligned.
		while (numBits > 0) {
			if (numBits == 1) {
				writeBoolean((number & 1) != 0);
				// Without this return the loop would keep going with numBits still 1 and write the
				// bit again.
				return; // exit here. Important!
			}

			// fill entire bytes if possible to achieve better performance
			if (numBits >= 8 && _bitsUsed == 0) {
				// With exactly 8 bits writeByte already keeps only the low byte, so masking is
				// skipped.
				int bits = numBits == 8 ? number : number & 0xFF;
				_out.writeByte(bits);
				// Arithmetic shift, so a negative number fills with ones; only the counted bits
				// are ever written.
				number >>= 8;
				numBits -= 8;
			} else {
				// Takes no more than fits in the current byte, e.g. 5 bits used and 6 requested
				// gives 3 now and 3 next pass.
				int numBitsThisCycle = Math.min(numBits, 8 - _bitsUsed);
				int bits = number & ((1 << numBitsThisCycle) - 1); // get lowest bits

				_buffer = (_buffer << numBitsThisCycle) | bits;

				number >>= numBitsThisCycle; // shift out the bits we used.
				numBits -= numBitsThisCycle; // reduce to be written bits
				_bitsUsed += numBitsThisCycle;

				if (_bitsUsed == 8) {
					writeBuffer();
				}
			}
		}
	}

	@Override
	public void align() throws IOException {
		// Already on a byte boundary, so nothing is padded.
		if (_bitsUsed == 0)
			return;

		// Partial byte goes out with its bits in the low positions and zero above, e.g. 3 bits 101
		// becomes 0x05.
		writeBuffer();
	}
	
	@Override
	public void ensureAligned() {
		// Unlike align(), this writes nothing and only checks.
		if (_bitsUsed != 0)
			throw new IllegalStateException("Stream has uncommitted bits (" + _bitsUsed + ")");
	}

	@Override
	public void writePackedUInt(int number) throws IOException {
		// Packed forms are byte-oriented, so pending bits are flushed first.
		align();
		MiscIO.writePackedUInt(_out, number);
	}

	@Override
	public void writePackedInt(int number) throws IOException {
		align();
		MiscIO.writePackedInt(_out, number);
	}

	@Override
	public void writePackedBits(int number) throws IOException {
		align();
		MiscIO.writePacked(_out, number);
	}
	
	@Override
	public void writePackedBits(long number, int maxBits) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	private void writeBuffer() throws IOException {
		_out.writeByte(_buffer);
		_buffer = 0;
		_bitsUsed = 0;
	}

	@Override
	public void writeByte(int v) throws IOException {
		align(); _out.writeByte(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		align(); _out.writeShort(v);
	}

	@Override
	public void writeChar(int v) throws IOException {
		align(); _out.writeChar(v);
	}

	@Override
	public void writeInt(int v) throws IOException {
		align(); _out.writeInt(v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		align(); _out.writeLong(v);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		align(); _out.writeFloat(v);
	}

	@Override
	public void writeDouble(double v) throws IOException {
		align(); _out.writeDouble(v);
	}

	@Override
	public void writeBytes(String s) throws IOException {
		align(); _out.writeBytes(s);
	}

	@Override
	public void writeChars(String s) throws IOException {
		align(); _out.writeChars(s);
	}

	@Override
	public void writeUTF(String s) throws IOException {
		align(); _out.writeUTF(s);
	}

	@Override
	public void write(int b) throws IOException {
		align(); _out.write(b);
	}

	@Override
	public void write(byte b[]) throws IOException {
		align(); _out.write(b);
	}

	@Override
	public void write(byte b[], int off, int len) throws IOException {
		align(); _out.write(b, off, len);
	}

	@Override
	public void writeFiniteFloat(float value) throws IOException {
		align(); MiscIO.writeFiniteFloat(_out, value);
	}

	@Override
	public void writeFiniteDouble(double value) throws IOException {
		align(); MiscIO.writeFiniteDouble(_out, value);
	}

	@Override
	public void close() throws IOException {
		// Pending bits are not flushed here; call align() before closing to keep them.
		_out.close();
	}

	@Override
	public void flush() throws IOException {
		_out.flush();
	}

}
