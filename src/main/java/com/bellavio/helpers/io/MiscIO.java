package com.bellavio.helpers.io;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.ThrowingConsumer;
import com.bellavio.helpers.UnexpectedIOException;
import com.bellavio.helpers.math.Vector2D;

import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

@SuppressWarnings({"ResultOfMethodCallIgnored", "HardcodedFileSeparator"})
public final class MiscIO {
	
	private static final int PACKED_MASK_NUMBER = 0b1111111;
	private static final int PACKED_MASK_HAS_MORE = 0b10000000;
	private static final int PACKED_MAX_VALUE_5TH_BYTE_INT = 0x0F;
	
	private MiscIO() {}
	
	public static void writeUUID(DataOutput out, UUID uuid) throws IOException {
		long high = uuid.getMostSignificantBits();
		long low = uuid.getLeastSignificantBits();
		out.writeLong(high);
		out.writeLong(low);
	}
	
	public static UUID readUUID(DataInput in) throws IOException {
		return new UUID(in.readLong(), in.readLong());
	}
	
	public static String readCString(InputStream in, int maxchars) throws IOException {
		return Misc.bytesToString(readFully(in, maxchars));
	}
	
	public static void writeCString(OutputStream out, String str, int maxchars) throws IOException {
		out.write(Misc.cstringToBytes(str, maxchars));
	}
	
	public static void writeCString(OutputStream out, String str) throws IOException {
		writeCString(out, str, str.length());
	}
	
	public static String readString(InputStream in, int num) throws IOException {
		return new String(readFully(in, num), StandardCharsets.ISO_8859_1);
	}
	
	public static String readString(InputStream in) throws IOException {
		return readString(in, read(in));
	}
	
	public static void writeString(OutputStream out, String str) throws IOException {
		int length = str.length();
		// The length goes into a single byte, so strings are cut to 255 characters. Characters
		// outside ISO-8859-1 are replaced by the encoder.
		if(length > 0xFF) {
			str = str.substring(0, 0xFF);
			length = 0xFF;
		}
		out.write(length);
		out.write(str.getBytes(StandardCharsets.ISO_8859_1));
	}
	
	public static void writeUTFString(OutputStream out, String str) throws IOException {
		byte[] buffer = str.getBytes(StandardCharsets.UTF_8);
		// Truncates the encoded bytes to 255, which can split a multi-byte UTF-8 sequence; the
		// reader then decodes the broken tail as replacement characters.
		int length = Math.min(0xFF, buffer.length);
		out.write(length);
		out.write(buffer, 0, length);
	}
	
	public static String readUTFString(InputStream in) throws IOException {
		return new String(readFully(in, read(in)), StandardCharsets.UTF_8);
	}
	
	public static int read(InputStream in) throws IOException {
		int val = in.read();
		if(val == -1) {
			throw new EOFException("End of stream reached");
		}
		return val;
	}
	
	public static void readFully(InputStream in, byte[] buffer) throws IOException {
		readFully(in, buffer, 0, buffer.length);
	}
	
	/**
	 * Reads data from a {@link InputStream} into a specified
	 * part of the buffer.
	 * @param in The stream to read from
	 * @param buffer The buffer to read into
	 * @param start The index within the buffer to start reading into
	 * @param length Number of bytes to read into the buffer
	 * @throws IOException Any exception occurring during reading the
	 * 						stream or reaching the end of the stream.
	 */
	public static void readFully(InputStream in, byte[] buffer, int start, int length) throws IOException {
		// DataInputStream already loops until the range is filled and throws EOFException on a
		// short read.
		if(in instanceof DataInputStream) {
			((DataInputStream) in).readFully(buffer, start, length);
			return;
		}
		// InputStream.read may return fewer bytes than asked for, so it repeats until the whole
		// range is filled.
		while(length > 0) {
			int read = in.read(buffer, start, length);
			if(read == -1) {
				throw new EOFException("End of stream reached");
			}
			start += read;
			length -= read;
		}
	}
	
	public static byte[] readFully(DataInputStream in, int bufferSize) throws IOException {
		return readFully((DataInput) in, bufferSize);
	}
	
	/**
	 * Reads <code>bufferSize</code> bytes from this input.
	 * @param in  The input stream to read from
	 * @param bufferSize The amount of bytes to read
	 * @return A buffer of bytes
	 * @throws IOException Any exception occurring during reading the
	 * 						stream or reaching the end of the stream.
	 */
	public static byte[] readFully(DataInput in, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		in.readFully(buffer);
		return buffer;
	}
	
	/**
	 * Reads <code>bufferSize</code> bytes from this input.
	 * @param in  The input stream to read from
	 * @param bufferSize The amount of bytes to read
	 * @return A buffer of bytes
	 * @throws IOException Any exception occurring during reading the
	 * 						stream or reaching the end of the stream.
	 */
	public static byte[] readFully(InputStream in, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		readFully(in, buffer);
		return buffer;
	}
	
	/**
	 * Reads all bytes from this input.
	 * @param in  The input stream to read from
	 * @return A buffer of bytes
	 * @throws IOException Any exception occurring during reading the stream
	 */
	public static byte[] readFully(InputStream in) throws IOException {
		Misc.notNull(in);
		// available() is only a hint; the buffer is at least 64 KiB, and the output grows as
		// needed.
		int available = in.available();
		int bufferSize = Math.max(available, 64 << 10);
		byte[] buffer = new byte[bufferSize];
		try(ByteArrayOutputStream baos = new ByteArrayOutputStream(available)) {
			for(;;) {
				int read = in.read(buffer, 0, bufferSize);
				if(read == -1) {
					break;
				}
				baos.write(buffer, 0, read);
			}
			return baos.toByteArray();
		}
	}
	
	// Each byte carries 7 values plus a flag bit telling whether another byte follows
	public static int readPackedBools(InputStream in, final boolean[] readInto, final int[] truesInto) throws IOException {
		int offset = 0, numUpdates = 0;
		final int length = readInto.length;
		do {
			// Each byte holds up to 8 bools: bit 7 is a value and also the flag that another byte
			// follows. Only 7 positions are consumed per byte, so position 7 of one byte is read
			// again as position 0 of the next.
			int remainingBits = length - offset;
			// On the last partial byte only the remaining positions are filled, so readInto is
			// never written past its length.
			int bitsToUnpack = remainingBits > 7 ? 8 : remainingBits;
			Misc.readByte(read(in), readInto, offset, bitsToUnpack);
			// The eighth bit is collected only when it is the final value, meaning exactly 8
			// remain; otherwise it is the continuation flag and is handled by the next byte.
			int bitsToKeep = remainingBits > 8 ? 7 : remainingBits;
			for(int i = 0; i < bitsToKeep; i++, offset++) {
				if(readInto[offset]) {
					truesInto[numUpdates++] = offset;
				}
			}
		} while(offset < length && readInto[offset]);
		return numUpdates;
	}
	
	public static int writePackedBools(OutputStream out, boolean[] bools) throws IOException {
		return writePackedBools(out, bools, bools.length);
	}
	
	// Only bools up to the last true one are written; trailing false values produce no extra
	// bytes, and an all-false array writes a single zero byte. Returns the index after the last
	// true value, or 0 if none.
	public static int writePackedBools(OutputStream out, final boolean[] bools, final int length) throws IOException {
		int maxNumberOfBits = 0;
		for(int i = length - 1; i >= 0; i--) {
			if(bools[i]) {
				maxNumberOfBits = i + 1;
				break;
			}
		}
		int offset = 0, remainingBits;
		// Writes 7 values plus a set continuation bit while at least 8 significant bits remain and
		// at least 9 slots exist, so a final 8-bit byte never reads past length.
		while((remainingBits = maxNumberOfBits - offset) >= Byte.SIZE && (length - offset) >= (Byte.SIZE + 1)) {
			// Top bit set here means another byte follows, matching the check in readPackedBools.
			out.write((int) Misc.buildByte(bools, offset, Byte.SIZE - 1) | PACKED_MASK_HAS_MORE);
			offset += Byte.SIZE - 1;
		}
		out.write(Byte.toUnsignedInt(Misc.buildByte(bools, offset, remainingBits)));
		return maxNumberOfBits;
	}
	
	public static void writePackedUInt(OutputStream out, int value) throws IOException {
		if(value < 0) {
			throw new IllegalArgumentException("out of range: " + value);
		}
		writePacked(out, value);
	}
	
	public static int readPackedUInt(InputStream in) throws IOException {
		int value = readPacked(in);
		if(value < 0) {
			throw new IOException("invalid value for an UInt: " + value);
		}
		return value;
	}
	
	public static void writePackedInt(OutputStream out, int value) throws IOException {
		writePacked(out, transformRawIntToPacked(value));
	}
	
	public static int readPackedInt(InputStream in) throws IOException {
		return transformPackedToRawInt(readPacked(in));
	}
	
	public static void writePacked(OutputStream out, int value) throws IOException {
		// Uses an unsigned shift so negative values end after five bytes instead of looping
		// forever; for example 300 is written as 0xAC 0x02, and -1 always takes five bytes.
		do { // works for positive and negative integers with at most 5 bytes
			int b = value & PACKED_MASK_NUMBER;
			value = value >>> 7;
			if(value != 0) { // are there more 7-bit groups to the right?
				b = b | PACKED_MASK_HAS_MORE; // set top bit to show this is not the last byte
			}
			out.write(b);
		} while(value != 0);
	}
	
	public static void writePacked2(OutputStream out, long value) throws IOException {
		int i = 0;
		do {
			// After eight 7-bit groups only 8 bits of a long remain, so the ninth byte carries
			// them all with no flag bit; a long therefore never takes more than nine bytes.
			if(i == 8) {
				out.write((int) value);
				return; // the ninth byte uses all its 8 bits instead of 7
			}
			int b = (int) value & PACKED_MASK_NUMBER;
			value = value >>> 7;
			if(value != 0) { // are there more 7 bit groups to the right?
				b = b | PACKED_MASK_HAS_MORE; // set top bit to show this is not the last byte
			}
			out.write(b);
			i++;
		} while(value != 0);
	}
	
	public static int readPacked(InputStream in) throws IOException {
		int b = -1;
		int value = 0;
		int i = 0;
		do {
			b = read(in);
			// Only 4 bits remain for an int once 28 bits are filled, so a fifth byte above 0x0F
			// cannot fit and is rejected; this also rejects a fifth byte that has the continuation
			// bit set.
			if((i == 28) && (b > PACKED_MAX_VALUE_5TH_BYTE_INT)) {
				throw new IOException("Cannot read packed: " + i + ", " + b + ", " + value);
			}
			value = value | ((b & PACKED_MASK_NUMBER) << i);
			i += 7;
		} while(i < 32 && (b & PACKED_MASK_HAS_MORE) != 0);
		return value;
	}
	
	public static long readPacked2(InputStream in) throws IOException {
		int b = -1;
		long val = 0L;
		int i = 0;
		do {
			b = read(in);
			// The ninth byte (shift 56) is added whole, mirroring writePacked2, and ends the read
			// whatever its top bit is.
			if(i >= 56) {
				val += ((long) b) << i;
				break; // the ninth byte uses all its 8 bits instead of 7
			}
			val = val | (((long) (b & PACKED_MASK_NUMBER)) << i);
			i += 7;
		} while((b & PACKED_MASK_HAS_MORE) != 0);
		return val;
	}
	
	// Maps non-negative values to odd numbers and negative values to even numbers so that small
	// magnitudes pack into few bytes; for example 0 becomes 1, 5 becomes 11, -1 becomes 0 and -3
	// becomes 4.
	public static int transformRawIntToPacked(int value) {
		if(value >= 0) {
			return (value << 1) | 1;
		}
		else {
			value = value ^ 0xFFFFFFFF;
			value = value << 1;
			return value;
		}
	}
	
	// Inverse of transformRawIntToPacked: the low bit selects the sign, and the remaining bits are
	// the value or its bitwise complement.
	public static int transformPackedToRawInt(int value) {
		if((value & 1) == 1) {
			return (value >>> 1);
		}
		else {
			value = value >>> 1;
			value = value ^ 0xFFFFFFFF;
			return value;
		}
	}
	
	/**
     * Reads <code>inputStream</code> into a byte array
     * @param in  The input stream to read from, will be closed when done
     * @return A buffer of bytes
     * @throws IOException Any exception occurred during the reading of the stream
     */
    public static byte[] readStream(InputStream in, int bufferSize) throws IOException {
        try(ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize)) {
            try(BufferedInputStream bis = new BufferedInputStream(in)) {
                byte[] bytes = new byte[bufferSize];
                // Stops at the first read returning 0 or less; a zero-length bufferSize would
                // therefore read nothing. Closing the BufferedInputStream also closes the given
                // stream.
                for(int readBytes; (readBytes = bis.read(bytes)) > 0;)
                    out.write(bytes, 0, readBytes);
            }
            return out.toByteArray();
        }
    }
	
	public static InputStream getResource(String path) throws FileNotFoundException {
		InputStream in = Misc.class.getResourceAsStream(path);
		if(in == null) {
			throw new FileNotFoundException("Resource '" + path + "' was not found");
		}
		return in;
	}
	
	// Shared scratch buffer for skipped data; its contents are never used, so concurrent callers
	// overwriting it does not matter.
	private static final byte[] _unimportantBuffer = new byte[1024];
	
	/**
	 * Skips bytes in an {@link InputStream}.
	 * @param in  The stream to read from
	 * @param number The number of bytes to skip<br>
	 * 				Set to <code>-1</code> to read until EOF is reached.
	 * @throws IOException exception occured during reading or skipping, including {@link EOFException}
	 */
	public static void skipBytes(InputStream in, long number) throws IOException {
		byte[] buffer = _unimportantBuffer;
		final int BUFLEN = _unimportantBuffer.length;
		if(number != -1) {
			while(number > 0) {
				// Reads at most one buffer's worth at a time so the int cast never overflows.
				int read = (number < BUFLEN) ? (int) number : BUFLEN;
				read = in.read(buffer, 0, read);
				if(read < 0) {
					throw new EOFException("End of stream reached");
				}
				number -= read;
			}
		}
		else {
			int read;
			// Loops while reads return data; the loop ends only on a return of 0 or -1.
			do {
				read = in.read(buffer);
			}
			while((read >= 0) && (read > 0));
			
			// With number -1, reaching EOF ends in EOFException, as the Javadoc states; a read
			// returning 0 ends without it.
			if(read < 0) {
				throw new EOFException("End of stream reached");
			}
		}
	}
	
	/**
	 * Reads everything from {@code in} until EOF is reached.
	 * @throws IOException If any IO error occurs during reading or EOF is reached
	 * @see #skipBytes(InputStream, long)
	 */
	public static void skipBytes(InputStream in) throws IOException {
		skipBytes(in, -1);
	}
	
	/**
	 * Skips bytes from given {@link DataInput}.
	 * @param in The {@link DataInput} to read from
	 * @param num The number of bytes to skip
	 */
	public static void skipFully(DataInput in, int num) throws IOException {
		// Never returns normally in this case; it ends only by the exception readFully throws at
		// the end of the input.
		if(num == -1) {
			// keeps reading until readFully() throws at the end of the input
			for(;;) {
				in.readFully(_unimportantBuffer);
			}
		}
		while(num > 0) {
			int readNum = Math.min(_unimportantBuffer.length, num);
			in.readFully(_unimportantBuffer, 0, readNum);
			num -= readNum;
		}
	}
	
	public static void writeChars(DataOutput out, String str, int len) throws IOException {
		out.writeChars(prepareChars(str, len));
	}
	
	public static String prepareChars(String str, int len) {
		// Pads with NUL to exactly len characters, so readChars can stop at the first NUL and skip
		// the padding.
		return Misc.padRight(Misc.limitLength(str, len), len, '\0');
	}
	
	/**
	 * Reads {@code num} characters from {@code in}; any remaining characters in case of
	 * a 0-character will be skipped.
	 * @throws IOException
	 */
	public static String readChars(DataInput in, int num) throws IOException {
		StringBuilder sb = new StringBuilder(num);
		while(num > 0) {
			--num;
			char c = in.readChar();
			if(c == '\0') {
				// Each char takes two bytes, so the remaining chars are skipped as num * 2 bytes
				// and the stream position ends after the field.
				skipFully(in, num * 2);
				break;
			}
			sb.append(c);
		}
		
		return sb.toString();
	}
	
	/* Some File Operations */
	/**
	 * Checks if a resource exists in the classpath.
	 * @param path The path in the classpath
	 * @return If the resource exists
	 */
	public static boolean resourceExists(String path) {
		InputStream in = Misc.class.getResourceAsStream(path);
		if(in == null) {
			return false;
		}
		Misc.forceClose(in);
		return true;
	}
	
	public static String readText(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
	
	public static void writeText(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Loads a resource from the classpath and returns its contents.<br>
	 * Internally, it calls following methods:
	 * <pre><code>new String(readFully(getResource(res)), StandardCharsets.UTF_8)</code></pre>
	 * @param res The path in the classpath
	 * @throws IOException On any I/O exception
	 */
	public static String getResourceAsString(String res) throws IOException {
		try(InputStream in = getResource(res)) {
			return new String(readFully(in), StandardCharsets.UTF_8);
		}
	}
	
	/**
	 * Loads a resource from the classpath and returns its contents as lines.<br>
	 * Internally, it calls following method:
	 * <pre><code>getStreamAsStrings(getResource(res))</code></pre>
	 * @param res The path in the classpath
	 * @throws IOException On any I/O exception
	 */
	public static ArrayList<String> getResourceAsStrings(String res) throws IOException {
		try(InputStream in = getResource(res)) {
			return getStreamAsStrings(in);
		}
	}
	
	/**
	 * Reads {@code in} using a UTF-8 reader and returns all lines.<br>
	 * Internally, it calls the following method:
	 * <pre><code>getStreamAsStrings(in, StandardCharsets.UTF_8)</code></pre>
	 * The {@code in} stream will be closed afterwards.
	 * @param in The input stream
	 * @throws IOException On any I/O exception
	 */
	public static ArrayList<String> getStreamAsStrings(InputStream in) throws IOException {
		return getStreamAsStrings(in, StandardCharsets.UTF_8);
	}
	
	/**
	 * Reads {@code in} using a reader created from the given charset and returns
	 * all lines.<br>
	 * The {@code in} stream will be closed afterwards.
	 * @param in The input stream
	 * @param charset The charset to use for the reader
	 * @throws IOException On any I/O exception
	 */
	public static ArrayList<String> getStreamAsStrings(InputStream in, Charset charset) throws IOException {
		try(BufferedReader br = openReader(in, charset)) {
			ArrayList<String> strings = new ArrayList<>();
			String line;
			while((line = br.readLine()) != null) {
				strings.add(line);
			}
			return strings;
		}
	}
	
	public static BufferedReader openUTF8Reader(InputStream in) {
		return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	}
	
	public static BufferedReader openUTF8Reader(File file) throws FileNotFoundException {
		return openUTF8Reader(new FileInputStream(file));
	}
	
	public static BufferedReader openReader(InputStream in, Charset charset) {
		return new BufferedReader(new InputStreamReader(in, charset));
	}
	
	public static BufferedWriter openUTF8Writer(File file) throws FileNotFoundException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
	}
	
	public static int getInt(InputStream in) throws IOException {
		return getInt(in, Integer.BYTES);
	}
	
	public static int getInt(InputStream in, int max) throws IOException {
		return Misc.extractInt(readFully(in, max), 0, max);
	}
	
	public static long getLong(InputStream in) throws IOException {
		return getLong(in, Long.BYTES);
	}
	
	public static long getLong(InputStream in, int max) throws IOException {
		return Misc.extractLong(readFully(in, max), 0, max);
	}
	
	public static float getFloat(InputStream in) throws IOException {
		return getFloat(in, Float.BYTES);
	}
	
	public static float getFloat(InputStream in, int max) throws IOException {
		return Misc.extractFloat(readFully(in, max), 0, max);
	}
	
	public static double getDouble(InputStream in) throws IOException {
		return getDouble(in, Double.BYTES);
	}
	
	public static double getDouble(InputStream in, int max) throws IOException {
		return Misc.extractDouble(readFully(in, max), 0, max);
	}
	
	public static String getExtension(File file) {
		return getExtension(file.getName(), "");
	}
	
	public static String getExtension(String fileName) {
		return getExtension(fileName, "");
	}
	
	public static String getExtension(File file, String defaultValue) {
		return getExtension(file.getName(), defaultValue);
	}
	
	public static String getExtension(String fileName, String defaultValue) {
		int index = fileName.lastIndexOf('.');
		// Returns the text after the last dot, in upper case; a dot anywhere in the name counts,
		// even a leading one such as in ".profile".
		return (index == -1) ? defaultValue : Misc.toUpper(fileName.substring(index + 1));
	}
	
	public static String getExtensionSafe(File file, String defaultValue) {
		return getExtensionSafe(file.getName(), defaultValue);
	}
	
	public static String getExtensionSafe(String fileName, String defaultValue) {
		// Accepts only up to 10 characters of A-Z and 0-9; anything else returns the default,
		// including a default that was itself invalid.
		String extension = Misc.limitLength(getExtension(fileName, defaultValue), 10);
		int charCount = extension.length();
		for(int i = 0; i < charCount; i++) {
			char c = extension.charAt(i);
			if(!((c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9'))) {
				return defaultValue;
			}
		}
		return extension;
	}
	
	public static String getWithoutExtension(File file) {
		return getWithoutExtension(file.getName());
	}
	
	public static String getWithoutExtension(String fileName) {
		int index = fileName.lastIndexOf('.');
		return (index == -1) ? fileName : fileName.substring(0, index);
	}
	
	public static final String ForbiddenCharsInFilenames = "\\/:*?\"<>|";
	private static final char[] forbiddenCharsInFilenames = ForbiddenCharsInFilenames.toCharArray();
	
	public static boolean isValidFileName(String value, boolean dotIsBad) {
		if(dotIsBad && value.contains(".")) {
			return false;
		}
		for(char ch : forbiddenCharsInFilenames) {
			if(value.contains(ch + "")) {
				return false;
			}
		}
		return true;
	}
	
	public static String sanitizeFileName(String fileName, boolean dotIsBad) {
		if(dotIsBad) {
			fileName = fileName.replace('.', '_');
		}
		for(char ch : forbiddenCharsInFilenames) {
			fileName = fileName.replace(ch, '_');
		}
		return fileName;
	}
	
	/**
	 * Sanitizes a filename of a given {@linkplain File} by trimming whitespace and
	 * removing surrounding quote marks.
	 * @param file The file to sanitize.
	 * @return A new instance of the given {@linkplain File}, with a sanitized filename.
	 */
	@SuppressWarnings("HardcodedFileSeparator")
	public static File sanitizeFileName(File file) {
		return sanitizeFileName(file, MutableBool.Dummy);
	}

	/**
	 * Sanitizes a filename of a given {@linkplain File} by trimming whitespace and
	 * removing surrounding quote marks.
	 * @param file The file to sanitize.
	 * @param hadQuotes A bool reference, which gets set if the filename had quote marks.
	 * @return A new instance of the given {@linkplain File}, with a sanitized filename.
	 */
	@SuppressWarnings("HardcodedFileSeparator")
	public static File sanitizeFileName(File file, MutableBool hadQuotes) {
		String filename = file.getName();
		boolean foundSomething = true;
		// Repeats because trimming may expose more quotes and removing quotes may expose more
		// whitespace, so input like  " "a" " is fully stripped.
		while(foundSomething) {
			foundSomething = false;
			filename = filename.trim();
			if(filename.startsWith("\"")) {
				// Only ever set to true here, never reset, so the caller must start with false.
				hadQuotes.Value = true;
				filename = filename.substring(1);
				foundSomething = true;
			}
			if(filename.endsWith("\"")) {
				hadQuotes.Value = true;
				filename = filename.substring(0, filename.length() - 1);
				foundSomething = true;
			}
		}
		
		File parent = file.getParentFile();
		if(parent == null) {
			return new File(filename);
		}
		else {
			return new File(parent, filename);
		}
	}
	
	public static void forceDelete(File f) throws IOException {
		if(!f.exists()) {
			return;
		}

		// Children are removed first because File.delete fails on a non-empty directory.
		if(f.isDirectory()) {
			File[] files = f.listFiles();
			if(files != null) {
				for(File c : files) {
					try {
						forceDelete(c);
					}
					catch(FileNotFoundException ignored) {}
				}
			}
		}

		if(!f.delete()) {
			throw new FileNotFoundException("Couldn't delete " + f);
		}
	}
	
	/**
	 * Like {@link File#mkdirs()} - only it throws an exception.
	 * @param directory The directory to create
	 * @throws IOException I/O error
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static void mkdirs(File directory) throws IOException {
		// mkdirs returns false for an existing path, so the check prevents throwing on a directory
		// that is already there.
		if(directory.exists()) {
			return;
		}
		if(!directory.mkdirs()) {
			throw new IOException("Couldn't create path to '" + directory.getAbsolutePath() + "'");
		}
	}
	
	public static <T> T readByte(final DataInput in, T[] values) throws IOException {
		int index = in.readUnsignedByte();
		if(index >= values.length) {
			// Accessing values[0] needs a non-empty array; an empty one just gives the generic
			// word.
			throw new UnexpectedIOException("Invalid "
					+ ((values.length > 0) ? values[0].getClass().getSimpleName() : "value")
					+ " (" + index + ")");
		}
		return values[index];
	}

	public static void writeByte(final DataOutput out, final Enum<?> value) throws IOException {
		int ordinal = value.ordinal();
		// The ordinal is written as one unsigned byte, so enums with more than 256 constants
		// cannot be stored.
		if(ordinal < 0 || ordinal > 255) {
			throw new IllegalArgumentException("Not a byte (" + ordinal + ", " + value + ")");
		}
		out.write(ordinal);
	}

	public static double readFiniteDouble(final DataInput in) throws IOException {
		double value = in.readDouble();
		if(!Double.isFinite(value)) {
			throw new UnexpectedIOException("Invalid double: " + value);
		}
		return value;
	}

	public static float readFiniteFloat(final DataInput in) throws IOException {
		float value = in.readFloat();
		if(!Float.isFinite(value)) {
			throw new UnexpectedIOException("Invalid float: " + value);
		}
		return value;
	}

	public static void writeFiniteDouble(final DataOutput out, final double value) throws IOException {
		if(!Double.isFinite(value)) {
			throw new IllegalArgumentException("Invalid double: " + value);
		}
		out.writeDouble(value);
	}

	public static void writeFiniteFloat(final DataOutput out, final float value) throws IOException {
		if(!Float.isFinite(value)) {
			throw new IllegalArgumentException("Invalid float: " + value);
		}
		out.writeFloat(value);
	}

	// Little Endian (LE)
	public static void writeLEShort(final OutputStream out, final int value) throws IOException {
		// OutputStream.write keeps only the low 8 bits, so the low byte goes first, then the high
		// byte.
		out.write(value);
		out.write(value >> 8);
	}
	
	public static Point readPointShort(final DataInput in) throws IOException {
		Point point = new Point();
		readPointShort(in, point);
		return point;
	}
	
	public static void readPointShort(final DataInput in, final Point point) throws IOException {
		point.x = in.readShort();
		point.y = in.readShort();
	}
	
	public static void writePointShort(final DataOutput out, final Point point) throws IOException {
		out.writeShort(point.x);
		out.writeShort(point.y);
	}

	public static Point readPointUByte(final DataInput in) throws IOException {
		Point point = new Point();
		readPointUByte(in, point);
		return point;
	}

	public static void readPointUByte(final DataInput in, final Point point) throws IOException {
		point.x = in.readUnsignedByte();
		point.y = in.readUnsignedByte();
	}

	public static void writePointUByte(final DataOutput out, final Point point) throws IOException {
		out.write(ensureNotNegative(point.x));
		out.write(ensureNotNegative(point.y));
	}

	public static Point readPointUShort(final DataInput in) throws IOException {
		Point point = new Point();
		readPointUShort(in, point);
		return point;
	}

	public static void readPointUShort(final DataInput in, final Point point) throws IOException {
		point.x = in.readUnsignedShort();
		point.y = in.readUnsignedShort();
	}

	public static void writePointUShort(final DataOutput out, final Point point) throws IOException {
		out.writeShort(ensureNotNegative(point.x));
		out.writeShort(ensureNotNegative(point.y));
	}
	
	public static Dimension readSizeShort(final DataInput in) throws IOException {
		Dimension size = new Dimension();
		readSizeShort(in, size);
		return size;
	}

	public static void readSizeShort(final DataInput in, final Dimension size) throws IOException {
		size.width = in.readShort();
		size.height = in.readShort();
	}

	public static void writeSizeShort(final DataOutput out, final Dimension size) throws IOException {
		out.writeShort(size.width);
		out.writeShort(size.height);
	}

	public static Dimension readSizeUShort(final DataInput in) throws IOException {
		Dimension size = new Dimension();
		readSizeUShort(in, size);
		return size;
	}

	public static void readSizeUShort(final DataInput in, final Dimension size) throws IOException {
		// readChar reads an unsigned 16-bit value, 0 to 65535, just like readUnsignedShort.
		size.width = in.readChar();
		size.height = in.readChar();
	}

	public static void writeSizeUShort(final DataOutput out, final Dimension size) throws IOException {
		// writeChar keeps only the low 16 bits, so widths above 65535 wrap silently.
		out.writeChar(ensureNotNegative(size.width));
		out.writeChar(ensureNotNegative(size.height));
	}

	public static int ensureNotNegative(int number) throws UnexpectedIOException {
		if(number < 0) {
			throw new UnexpectedIOException("Using unsigned but is negative (" + number + ")");
		}
		return number;
	}

	public static void readVector2DDouble(final DataInput in, final Vector2D vec) throws IOException {
		vec.X = readFiniteDouble(in);
		vec.Y = readFiniteDouble(in);
	}

	public static void writeVector2DDouble(final DataOutput out, final Vector2D vec) throws IOException {
		writeFiniteDouble(out, vec.X);
		writeFiniteDouble(out, vec.Y);
	}

	public static void readVector2DFloat(final DataInput in, final Vector2D vec) throws IOException {
		vec.X = readFiniteFloat(in);
		vec.Y = readFiniteFloat(in);
	}

	public static void writeVector2DFloat(final DataOutput out, final Vector2D vec) throws IOException {
		writeFiniteFloat(out, (float) vec.X);
		writeFiniteFloat(out, (float) vec.Y);
	}

	public static double read1ByteProgress(final DataInput in) throws IOException {
		// 0 maps to 0.0 and 255 maps to exactly 1.0.
		return (double) in.readUnsignedByte() / 0xFF;
	}

	public static void write1ByteProgress(final DataOutput out, final double progress) throws IOException {
		// Truncates rather than rounds, so 0.999 gives 254; out-of-range values are clamped.
		out.writeByte(Misc.clamp((int)(progress * 0xFF), 0, 0xFF));
	}

	public static double read1ByteProgressNo1(final DataInput in) throws IOException {
		// Divides by 256, so the largest value read is 255/256, about 0.996, and 1.0 cannot be
		// stored.
		return (double) in.readUnsignedByte() / (0xFF + 1);
	}

	public static void write1ByteProgressNo1(final DataOutput out, final double progress) throws IOException {
		// 1.0 gives 256 and is clamped to 255; for example 0.5 gives 128.
		out.writeByte(Misc.clamp((int)(progress * (0xFF + 1)), 0, 0xFF));
	}
	
	// The ByteArrayOutputStream needs no closing, so bytes the writer wrote are returned
	// unchanged.
	public static <E extends Throwable> byte[] toByteArray(ThrowingConsumer<OutputStream, E> writer) throws E {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writer.accept(baos);
		return baos.toByteArray();
	}
}
