/*
 * Round-trips values through the byte helpers: numbers written by the DataHelper's stream are read
 * back with MiscIO, packed boolean arrays and fixed-length C strings are written and read at
 * several sizes, and a command-line value is fetched with Misc.tryGetNextCmdArg and parsed into an
 * IpPortOptional. Each test reads in the same order it wrote, so a helper that took too many or
 * too few bytes would shift every value after it.
 */
package com.bellavio.helpers;

import com.bellavio.helpers.io.DataHelper;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.network.IpPortOptional;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Misc's byte and bit conversions as MiscIO, DataHelper and the argument parsing use them. */
class ByteConversionTest {

	@Test
	void valuesWrittenByDataOutputStreamReadBackThroughMiscIO() throws IOException {
		DataHelper dh = new DataHelper();
		dh.Stream.writeInt(-123456789);
		dh.Stream.writeLong(0x0123456789ABCDEFL);
		dh.Stream.writeFloat(-2.5f);
		dh.Stream.writeDouble(Math.PI);
		// 40000 does not fit a signed 16-bit value: read as signed, its two bytes would give 40000
		// - 65536 = -25536.
		dh.Stream.write(Misc.intToBytes(40000, 2));
		ByteArrayInputStream in = new ByteArrayInputStream(dh.finish());

		assertEquals(-123456789, MiscIO.getInt(in));
		assertEquals(0x0123456789ABCDEFL, MiscIO.getLong(in));
		assertEquals(-2.5f, MiscIO.getFloat(in));
		assertEquals(Math.PI, MiscIO.getDouble(in));
		assertEquals(40000, MiscIO.getInt(in, 2), "two-byte lengths are unsigned");
	}

	@Test
	void packedBoolsRoundTripOverByteBoundaries() throws IOException {
		// The lengths fall below, on and just past the 8-bit byte boundary, and across two and
		// three bytes.
		for (int length : new int[] { 3, 8, 9, 15, 20 }) {
			boolean[] bools = new boolean[length];
			for (int i = 0; i < length; i++)
				bools[i] = i % 3 != 1;
			// Forcing the last flag true makes the final bit of the last byte matter; with length
			// 8 the pattern alone would end on false at index 7.
			bools[length - 1] = true;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals(length, MiscIO.writePackedBools(out, bools));

			boolean[] read = new boolean[length];
			// trues receives the indices of the set flags in ascending order, and readPackedBools
			// returns how many there are.
			int[] trues = new int[length];
			int numTrue = MiscIO.readPackedBools(new ByteArrayInputStream(out.toByteArray()), read, trues);
			for (int i = 0, t = 0; i < length; i++) {
				assertEquals(bools[i], read[i], "length " + length + ", index " + i);
				if (bools[i])
					assertEquals(i, trues[t++]);
			}
			assertEquals((int) java.util.stream.IntStream.range(0, length).filter(i -> bools[i]).count(), numTrue);
		}
	}

	@Test
	void cStringIsCutAndPaddedToItsLength() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MiscIO.writeCString(out, "SecAg", 8);
		// The 4-byte field keeps only the first four characters, and the second read must start
		// exactly 8 bytes in, so the first string has to be padded to its full length.
		MiscIO.writeCString(out, "LongerThanFour", 4);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals("SecAg", MiscIO.readCString(in, 8));
		assertEquals("Long", MiscIO.readCString(in, 4));
	}

	@Test
	void connectArgumentIsFoundAndParsed() {
		IpPortOptional target = IpPortOptional.tryParse(Misc.tryGetNextCmdArg(List.of("-dev", "-connect", "127.0.0.1:4402"), "-connect"));
		assertEquals("127.0.0.1", target.IpAddress);
		assertEquals(Character.valueOf((char) 4402), target.Port);

		IpPortOptional noPort = IpPortOptional.tryParse(Misc.tryGetNextCmdArg(List.of("-connect", "[::1]"), "-connect"));
		assertEquals("::1", noPort.IpAddress);
		assertNull(noPort.Port);

		assertNull(Misc.tryGetNextCmdArg(List.of("-dev", "-connect"), "-connect"), "no value after the key");
	}
}
