package com.bellavio.helpers;

import com.bellavio.helpers.math.Vector2D;

import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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

/** Provide IO functionality that are commonly used */
public final class MiscIO {
    /**
     * Packed ints carry 7 value bits per byte, and this high bit flags that another byte follows.
     */
    private static final int PACKED_MASK_HAS_MORE = 0x80;
    private static final int PACKED_MASK_NUMBER = 0x7f;
    /**
     * The 5th byte starts at bit 28, so only its low 4 bits fit into a 32-bit int.
     */
    private static final int PACKED_MAX_VALUE_5TH_BYTE = 0xf;

    private MiscIO() {}

    public static void writeUUID(DataOutputStream out, UUID uuid) throws IOException {
        out.writeLong(uuid.getMostSignificantBits());
        out.writeLong(uuid.getLeastSignificantBits());
    }

    public static UUID readUUID(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    /**
     * Reads exactly maxchars bytes, whatever the string length inside them turns out to be.
     */
    public static String readCString(InputStream in, int maxchars) throws IOException {
        return Misc.bytesToString(readFully(in, maxchars));
    }

    public static void writeCString(OutputStream out, String str, int maxchars) throws IOException {
        out.write(Misc.cstringToBytes(str, maxchars));
    }

    /**
     * The byte count equals the character count of str, so this suits single-byte text only.
     */
    public static void writeCString(OutputStream out, String str) throws IOException {
        writeCString(out, str, str.length());
    }

    public static String readString(InputStream in, int num) throws IOException {
        return new String(readFully(in, num), StandardCharsets.ISO_8859_1);
    }

    /**
     * Read string, obtained length via {@link #read(InputStream) read byte}
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static String readString(InputStream in) throws IOException {
        // One unsigned length byte (0..255) comes first, then that many Latin-1 bytes.
        return readString(in, read(in));
    }

    /**
     * Write string in latin1 encoding, string can only be up to 255 chars long, first byte presents the number of chars to follow.
     *
     * @param out
     * @param str
     * @throws IOException
     */
    public static void writeString(OutputStream out, String str) throws IOException {
        // Latin-1 has one byte per char, so the char count written here equals the byte count that
        // follows.
        int length = str.length();
        if (length > 255) {
            str = str.substring(0, 255);
            length = 255;
        }
        out.write(length);
        out.write(str.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Write string in utf-8 encoding, string can only be up to 255 bytes long, first byte present the number of bytes to follow
     *
     * @param out
     * @param str
     * @throws IOException
     */
    public static void writeUTFString(OutputStream out, String str) throws IOException {
        // The length prefix counts UTF-8 bytes, not chars, and is capped at 255.
        byte[] buffer = str.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(255, buffer.length);
        out.write(length);
        out.write(buffer, 0, length);
    }

    /**
     * Read utf-8 string. String can only 255 bytes long. First an unsigned byte is read for the length of the string.
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static String readUTFString(InputStream in) throws IOException {
        return new String(readFully(in, read(in)), StandardCharsets.UTF_8);
    }

    /**
     * Read a single byte from a stream, -1 is converted to an EOFException.
     *
     * @param in
     * @return
     * @throws IOException
     * @throws EOFException Thrown when -1 is returned from in
     */
    public static int read(InputStream in) throws IOException {
        int val = in.read();
        if (val == -1) {
            throw new EOFException("End of stream reached");
        }
        return val;
    }

    /**
     * Call {@link #readFully(InputStream, byte[], int, int) readFully} with buffer, off = 0, and len = buffer.length
     *
     * @param in
     * @param buffer
     * @throws IOException 
     */
    public static void readFully(InputStream in, byte[] buffer) throws IOException {
        readFully(in, buffer, 0, buffer.length);
    }

    /**
     * Read bytes from input stream and put them in buffer at offset. This method is essentially the same as
     * {@link InputStream#read()} with one major difference, it will read the amount of requested bytes or
     * throw an {@link EOFException}
     *
     * @param in
     * @param buffer
     * @param off
     * @param len
     * @throws IOException 
     */
    public static void readFully(InputStream in, byte[] buffer, int off, int len) throws IOException {
        // Non-DataInputStreams may return short reads, so this loop repeats until len bytes arrive
        // or EOF is reached.
        if (!(in instanceof DataInputStream)) {
            int read;
            while (len > 0) {
                read = in.read(buffer, off, len);
                if (read == -1) {
                    throw new EOFException("End of stream reached");
                }
                off += read;
                len -= read;
            }
            return;
        }

        ((DataInputStream) in).readFully(buffer, off, len);
    }

    /**
     * Read a fixed amount of bytes and return a byte array containing the read bytes.
     *
     * @param in
     * @param bufferSize
     * @return
     * @throws IOException 
     */
    public static byte[] readFully(InputStream in, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        readFully(in, buffer);
        return buffer;
    }

    /**
     * Read entire input stream and return it in a byte array
     *
     * @param in
     * @return
     * @throws IOException 
     */
    public static byte[] readFully(final InputStream in) throws IOException {
        Misc.notNull(in);
        // available() is only a size hint; the buffer is at least 64 KiB.
        int available = in.available();
        int bufferSize = Math.max(available, 65536);
        byte[] buffer = new byte[bufferSize];
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(available)) {
            // Reads until EOF, so the returned array holds the whole remaining stream.
            for (int read; (read = in.read(buffer, 0, bufferSize)) != -1;) {
                baos.write(buffer, 0, read);
            }
            return baos.toByteArray();
        }
    }

    /**
     * Read bools written by {@link #writePackedBools(OutputStream, boolean[], int)}. The indices of
     * all true bools are stored in truesInto.
     *
     * @return number of indices stored in truesInto
     */
    public static int readPackedBools(InputStream in, boolean[] readInto, int[] truesInto) throws IOException {
        // truesInto must have room for every true bit that is read, or the write into it fails.
        int offset = 0, length, remainingBits, iC, numUpdates = 0;

        // shortcut
        length = readInto.length;

        // Each byte decodes up to 8 bits but only 7 are kept, except on the last byte. The 8th bit
        // lands at readInto[offset] and decides whether another byte follows. The next byte then
        // overwrites that slot.
        do {
            // make sure dont run over the end
            remainingBits = length - offset;

            // read current byte
            Misc.readByte(read(in), readInto, offset, remainingBits > 7 ? 8 : remainingBits);

            // do iteration
            iC = remainingBits > 8 ? 7 : remainingBits;
            for (int i = 0; i < iC; i++) {
                if (readInto[offset]) {
                    truesInto[numUpdates] = offset;
                    numUpdates++;
                }
                offset++;
            }
        } while (offset < length && readInto[offset]);
        // continue while the next byte starts with a true bit
        return numUpdates;
    }

    public static int writePackedBools(OutputStream out, boolean[] bools) throws IOException {
        return writePackedBools(out, bools, bools.length);
    }

    public static int writePackedBools(OutputStream out, boolean[] bools, int length) throws IOException {
        int offset = 0, maxNumberOfBits = 0, remainingBits;

        // cut length to the highest true bit so propagating bits stops earlier
        for (int i = length - 1; i >= 0; i--) {
            if (bools[i]) {
                maxNumberOfBits = i + 1;
                break;
            }
        }

        // write 7 bits per byte, the 8th bit flags that more bytes follow
        while (true) {
            remainingBits = maxNumberOfBits - offset;
            // A flagged byte holds 7 bits. The loop stops once at most 7 true-range bits remain,
            // or when exactly 8 bits remain to the end of the array, since those fit in one final
            // byte.
            if (remainingBits >= 8 && length - offset >= 9) {
                out.write(Misc.buildByte(bools, offset, 7) | PACKED_MASK_HAS_MORE);
                offset += 7;
            } else {
                // the rest fits into a single byte
                break;
            }
        }

        // write the remaining bits
        out.write(Misc.byteToInt(Misc.buildByte(bools, offset, remainingBits)));

        // return affected length
        return maxNumberOfBits;
    }

    public static void writePackedUInt(OutputStream out, int value) throws IOException {
        // Negative ints would still encode as 5 bytes, but they are rejected here to keep the
        // unsigned contract.
        if (value < 0) {
            throw new IllegalArgumentException("out of range: " + value);
        }
        writePacked(out, value);
    }

    public static int readPackedUInt(InputStream in) throws IOException {
        int value = readPacked(in);
        // A negative result means the 5th byte set bit 31, which is not a valid unsigned value.
        if (value < 0) {
            throw new IOException("invalid value for an UInt: " + value);
        }
        return value;
    }

    public static void writePackedInt(OutputStream out, int value) throws IOException {
        // Zig-zag style mapping keeps small magnitudes short. Examples: 5 becomes 11, -1 becomes
        // 0, -2 becomes 2.
        writePacked(out, transformRawIntToPacked(value));
    }

    public static int readPackedInt(InputStream in) throws IOException {
        return transformPackedToRawInt(readPacked(in));
    }

    /**
     * Write as many bytes as necessary to express the value, 7 bits per byte. The highest bit of a
     * byte is set when another byte follows.
     *
     * @param out OutputStream to write at
     * @param value number to write
     * @throws IOException When writing to the OuputStream throws an IOException.
     */
    public static void writePacked(OutputStream out, int value) throws IOException {
        // Writes the low 7 bits first. The unsigned shift makes negatives end after 5 bytes, e.g.
        // 300 becomes 0xAC 0x02, and -1 becomes ff ff ff ff 0f.
        int write;
        while (true) {
            write = value & PACKED_MASK_NUMBER;
            value >>>= 7;
            if (value != 0) {
                write |= PACKED_MASK_HAS_MORE;
            }
            out.write(write);
            if (value == 0) {
                break;
            }
        }
    }

    /**
     * The reverse of {@link #writePacked(OutputStream, int)}
     *
     * @param in InputStream to read from
     * @return unsigned int
     * @throws IOException When reading from the InputStream throws an IOException.
     */
    public static int readPacked(InputStream in) throws IOException {
        int value = 0, bitOffset = 0, read;
        // The loop stops after at most 5 bytes. The check below keeps a 5th byte from overflowing
        // or carrying a continuation flag.
        do {
            read = read(in);
            if (bitOffset == 28 && read > PACKED_MAX_VALUE_5TH_BYTE) {
                throw new IOException(
                        "Cannot read packed: " + bitOffset + ", " + read + ", " + value);
            }
            value += (read & PACKED_MASK_NUMBER) << bitOffset;
            bitOffset += 7;
        } while (bitOffset < 32 && (read & PACKED_MASK_HAS_MORE) != 0);
        return value;
    }

    /**
     * Transform a signed int into its packed form: non-negative values are shifted left with the
     * lowest bit set, negative values are stored inverted and shifted left with the lowest bit
     * cleared. This is the inverse of {@link #transformPackedToRawInt(int)}.
     *
     * @param value raw value
     * @return packed value
     */
    public static int transformRawIntToPacked(int value) {
        if (value >= 0) {
            return (value << 1) | 1;
        }
        // A compound assignment with a long operand narrows back to int, so these are 32-bit
        // operations. Example: -2 becomes 0x7ffffffe, then 0x80000001, then 2.
        value &= 2147483647;
        value ^= 4294967295L;
        value <<= 1;
        return value;
    }

    /**
     * Transform a packed value back into a signed int. This is the inverse method to
     * {@link #transformRawIntToPacked(int)}
     *
     * @param value packed value
     * @return raw value
     */
    public static int transformPackedToRawInt(int value) {
        // An odd value means a non-negative original, e.g. 11 gives 5.
        if ((value & 1) == 1) {
            return value >>> 1;
        }
        // Example: 2 becomes 1, then 0xfffffffe, which is -2.
        value >>>= 1;
        value ^= 4294967295L;
        value |= 2147483648L;
        return value;
    }

    /**
     * Read an entire input stream into a byte array
     *
     * @param in
     * @param bufferSize
     * @return
     * @throws IOException 
     */
    public static byte[] readStream(InputStream in, int bufferSize) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize)) {
            // Closing the BufferedInputStream also closes the caller's stream. A read returning 0
            // ends the loop as well.
            try (BufferedInputStream bis = new BufferedInputStream(in)) {
                int readBytes;
                byte bytes[] = new byte[bufferSize];
                while ((readBytes = bis.read(bytes)) > 0) {
                    out.write(bytes, 0, readBytes);
                }
            }
            return out.toByteArray();
        }
    }

    public static InputStream getResource(String path) throws FileNotFoundException {
        InputStream in = Misc.class.getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException("Resource '" + path + "' was not found");
        }
        return in;
    }

    public static void skipBytes(InputStream in, long number) throws IOException {
        // Any non-negative count gets a buffer of at most 1024 bytes, and a count of 0 still
        // allocates an empty one.
        final int BUFLEN = number >= 0 ? (int) Math.min(number, 1024) : 1024;
        byte buffer[] = new byte[BUFLEN];
        int read;
        // -1 means skip to the end of the stream. Other negative counts skip nothing.
        if (number != -1) {
            while (number > 0) {
                read = number < BUFLEN ? (int) number : BUFLEN;
                read = in.read(buffer, 0, read);
                // Reaching EOF early ends the skip quietly, without an exception.
                if (read == -1) {
                    break;
                }
                number -= read;
            }
        } else {
            while ((read = in.read(buffer)) > 0);
        }
    }

    public static void skipBytes(InputStream in) throws IOException {
        skipBytes(in, -1L);
    }

    public static void writeChars(DataOutputStream out, String str, int len) throws IOException {
        // Always writes exactly len chars (2*len bytes), truncating the string or padding it with
        // NULs.
        out.writeChars(Misc.padRight(Misc.limitLength(str, len),
                len, '\0'));
    }

    public static String readChars(DataInputStream in, int num) throws IOException {
        StringBuilder sb = new StringBuilder(num);
        char c;
        while (num > 0) {
            --num;
            // After the first NUL, the remaining chars are still consumed so the stream stays
            // aligned to the fixed field of num chars.
            if ((c = in.readChar()) == '\0') {
                while (num > 0) {
                    --num;
                    in.readChar();
                }
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static boolean resourceExists(String path) {
        // Resources resolve relative to the Misc class, just like in getResource.
        InputStream in = Misc.class.getResourceAsStream(path);
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (IOException e) {
            // Checked close failures are rethrown unchecked so the method needs no throws clause.
            throw new WrapException(e);
        }
        return true;
    }

    /**
     * Read an entire file as a UTF-8 encoded String
     *
     * @param file
     * @return
     * @throws IOException
     */
    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeText(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String getResourceAsString(String res) throws IOException {
        try (InputStream in = getResource(res)) {
            return new String(readFully(in), StandardCharsets.UTF_8);
        }
    }

    public static ArrayList<String> getResourceAsStrings(String res) throws IOException {
        try (InputStream in = MiscIO.getResource(res)) {
            return getStreamAsStrings(in);
        }
    }

    /**
     * Read a textual file from an InputStream line by line and return it as an ArrayList
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static ArrayList<String> getStreamAsStrings(InputStream in) throws IOException {
        return getStreamAsStrings(in, StandardCharsets.UTF_8);
    }

    /**
     * Read a textual file from an InputStream line by line and return it as an ArrayList
     *
     * @param in
     * @param charset
     * @return
     * @throws IOException
     */
    public static ArrayList<String> getStreamAsStrings(InputStream in, Charset charset)
            throws IOException {

        String line;
        try (BufferedReader br = openReader(in, charset)) {
            ArrayList<String> strings = new ArrayList<String>();
            while ((line = br.readLine()) != null) {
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
        return new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
    }

    /**
     * Extract a 32bit int from an InputStream
     *
     * @param in InputStream to read from
     * @return 32bit int
     * @throws IOException
     * @see #getInt(InputStream, int)
     * @see Misc#extractInt(byte[], int)
     */
    public static int getInt(InputStream in) throws IOException {
        return getInt(in, 4);
    }

    /**
     * Extract a up to 32bit int from an InputStream. This will call {@link #readFully(InputStream,
     * int)} to read the bytes and {@link Misc#extractInt(byte[], int, int)} to extract the 32bit int
     *
     * @param in InputStream to read from
     * @param max Maximum amount of bytes to request from the InputStream (Currently allowed: 1 <= max
     *        <= 4, 1: 8bit, 2: 16bit, 3: 24bit, 4: 32bit)
     * @return 32bit int
     * @throws IOException
     * @see #readFully(InputStream, byte[], int, int)
     * @see Misc#extractInt(byte[], int, int)
     */
    public static int getInt(InputStream in, int max) throws IOException {
        return Misc.extractInt(readFully(in, max), 0, max);
    }

    /**
     * Extract a 64bit long from an InputStream
     *
     * @param in InputStream to read from
     * @return 64bit long
     * @throws IOException
     * @see #getLong(InputStream, int)
     * @see Misc#extractLong(byte[], int)
     */
    public static long getLong(InputStream in) throws IOException {
        return getLong(in, 8);
    }

    /**
     * Extract a up to 64bit long from an InputStream This will call {@link #readFully(InputStream,
     * int)} to read the bytes and {@link Misc#extractLong(byte[], int, int)} to extract the 64bit long
     *
     * @param in InputStream to read from
     * @param max Maximum amount of bytes to request from the InputStream (Currently allowed: 1 <= max
     *        <= 8, 1: 8bit, 2: 16bit, 3: 24bit, 4: 32bit, 5: 40bit, 6: 48bit, 7: 56bit, 8: 64bit)
     * @return 64bit long
     * @throws IOException
     * @see #readFully(InputStream, byte[], int, int)
     * @see Misc#extractLong(byte[], int, int)
     */
    public static long getLong(InputStream in, int max) throws IOException {
        return Misc.extractLong(readFully(in, max), 0, max);
    }

    /**
     * Extract a 32bit float from an InputStream
     *
     * @param in InputStream to read from
     * @return 32bit float
     * @throws IOException
     * @see #getFloat(InputStream, int)
     * @see Misc#extractFloat(byte[], int)
     */
    public static float getFloat(InputStream in) throws IOException {
        return getFloat(in, 4);
    }

    /**
     * Extract a up to 32bit float from an InputStream This will call {@link #readFully(InputStream,
     * int)} to read the bytes and {@link Misc#extractFloat(byte[], int, int)} to extract the 32bit
     * float
     *
     * @param in InputStream to read from
     * @param max Maximum amount of bytes to request from the InputStream (Currently allowed: 1 <= max
     *        <= 4, 1: 8bit, 2: 16bit, 3: 24bit, 4: 32bit)
     * @return 32bit float
     * @throws IOException
     * @see #readFully(InputStream, byte[], int, int)
     * @see Misc#extractFloat(byte[], int, int)
     */
    public static float getFloat(InputStream in, int max) throws IOException {
        return Misc.extractFloat(readFully(in, max), 0, max);
    }

    /**
     * Extract a 64bit double from an InputStream
     *
     * @param in InputStream to read from
     * @return 64bit double
     * @throws IOException
     * @see #getDouble(InputStream, int)
     * @see Misc#extractDouble(byte[], int)
     */
    public static double getDouble(InputStream in) throws IOException {
        return getDouble(in, 8);
    }

    /**
     * Extract a up to 64bit double from an InputStream This will call {@link #readFully(InputStream,
     * int)} to read the bytes and {@link Misc#extractDouble(byte[], int, int)} to extract the 64bit
     * double
     *
     * @param in InputStream to read from
     * @param max Maximum amount of bytes to request from the InputStream (Currently allowed: 1 <= max
     *        <= 8, 1: 8bit, 2: 16bit, 3: 24bit, 4: 32bit, 5: 40bit, 6: 48bit, 7: 56bit, 8: 64bit)
     * @return 64bit double
     * @throws IOException
     * @see #readFully(InputStream, byte[], int, int)
     * @see Misc#extractDouble(byte[], int, int)
     */
    public static double getDouble(InputStream in, int max) throws IOException {
        return Misc.extractDouble(readFully(in, max), 0, max);
    }

    /**
     * Get the file extension of the given file. If no file extension exists, "" is returned
     *
     * @param file
     * @return
     */
    public static String getExtension(File file) {
        return getExtension(file.getName(), "");
    }

    /**
     * Get the file extension of the given file. If no file extension exists, "" is returned
     *
     * @param fileName
     * @return
     */
    public static String getExtension(String fileName) {
        return getExtension(fileName, "");
    }

    /**
     * Get the file extension of the given file, if no file extension exists, the default provided is
     * returned
     *
     * @param file
     * @param defaultValue
     * @return
     */
    public static String getExtension(File file, String defaultValue) {
        return getExtension(file.getName(), defaultValue);
    }

    /**
     * Get the file extension of the given file, if no file extension exists, the default provided is
     * returned
     *
     * @param fileName
     * @param defaultValue
     * @return
     */
    public static String getExtension(String fileName, String defaultValue) {
        int index = fileName.lastIndexOf('.');
        return index == -1 ? defaultValue : Misc.toLower(fileName.substring(index + 1));
    }

    public static String getExtensionSafe(File file, String defaultValue) {
        return getExtensionSafe(file.getName(), defaultValue);
    }

    public static String getExtensionSafe(String fileName, String defaultValue) {
        // The extension is cut to 10 chars first. It is accepted only if each char is a-z or 0-9;
        // otherwise the default is returned.
        String extension = Misc.limitLength(getExtension(fileName, defaultValue), 10);

        for (int i = 0, iC = extension.length(); i < iC; i++) {
            char c = extension.charAt(i);
            if ((c < 'a' || c > 'z') && (c < '0' || c > '9')) {
                return defaultValue;
            }
        }

        return extension;
    }

    /**
     * Removes the extension of a filename (if one exists)
     *
     * @param file
     * @return
     */
    public static String getWithoutExtension(File file) {
        return getWithoutExtension(file.getName());
    }

    /**
     * Removes the extension of a filename (if one exists)
     *
     * @param fileName
     * @return
     */
    public static String getWithoutExtension(String fileName) {
        // Only the last dot counts, so "a.tar.gz" gives "a.tar".
        int index = fileName.lastIndexOf('.');
        return index == -1 ? fileName : fileName.substring(0, index);
    }

    public final static String ForbiddenCharsInFilenames = "\\/:*?\"<>|";

    private final static char[] forbiddenCharsInFilenames = ForbiddenCharsInFilenames.toCharArray();

    public static String sanitizeFileName(String fileName) {
        for (char ch : forbiddenCharsInFilenames) {
            fileName = fileName.replace(ch, '_');
        }
        return fileName;
    }

    public static boolean isValidFileName(String value, boolean dotIsBad) {
        if (dotIsBad && value.contains(".")) {
            return false;
        }
        for (char ch : forbiddenCharsInFilenames) {
            // Names are checked against the same set that sanitizeFileName replaces.
            if (value.contains("" + ch)) {
                return false;
            }
        }
        return true;
    }

    public static void forceDelete(File f) throws IOException {
        if (!f.exists()) {
            return;
        }

        if (f.isDirectory()) {
            File[] files = f.listFiles();

            // bail if you cant read any files
            if (files != null) {
                for (File c : files) {
                    try {
                        // A child that fails to delete is skipped, but the parent's own delete
                        // below then fails, since the directory is not empty.
                        MiscIO.forceDelete(c);
                    } catch (FileNotFoundException e) {
                        // skip deletion if you cant do it
                    }
                }
            }
        }

        if (!f.delete()) {
            throw new FileNotFoundException("Couldn't delete " + f);
        }
    }

    /**
     * Function creates a directory recursively
     */
    public static void mkdirs(File directory) throws IOException {
        // An existing path passes even if it is a regular file rather than a directory.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException(
                    "Couldn't create path to '" + directory.getAbsolutePath() + "'");
        }
    }

    public static <T> T readByte(DataInputStream in, T[] values) throws IOException {
        // Reads one unsigned byte as an index, so at most 256 values can be addressed. The first
        // element's class only names the error.
        int index = in.readUnsignedByte();
        if (index >= values.length) {
            throw new UnexpectedIOException("Invalid " + (values.length > 0 ? values[0].getClass().getSimpleName() : "value") + " (" + index + ")");
        }
        return values[index];
    }

    public static void writeByte(DataOutputStream out, Enum<?> value) throws IOException {
        int ordinal = value.ordinal();
        // The ordinal must fit one unsigned byte, the same as readByte reads back.
        if (ordinal < 0 || ordinal > 255) {
            throw new IllegalArgumentException("Not a byte (" + ordinal + ", " + value + ")");
        }
        out.write(ordinal);
    }

    public static double readFiniteDouble(DataInputStream in) throws IOException {
        double value = in.readDouble();
        if (!Double.isFinite(value)) {
            throw new UnexpectedIOException("Invalid double: " + value);
        }
        return value;
    }

    public static float readFiniteFloat(DataInputStream in) throws IOException {
        float value = in.readFloat();
        if (!Float.isFinite(value)) {
            throw new UnexpectedIOException("Invalid float: " + value);
        }
        return value;
    }

    public static void writeFiniteDouble(DataOutputStream out, double value) throws IOException {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Invalid double: " + value);
        }
        out.writeDouble(value);
    }

    public static void writeFiniteFloat(DataOutputStream out, float value) throws IOException {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Invalid float: " + value);
        }
        out.writeFloat(value);
    }

    public static void writeLEShort(OutputStream out, int value) throws IOException {
        // Low byte first (little-endian). OutputStream.write keeps only the low 8 bits of its
        // argument.
        out.write(value);
        out.write(value >> 8);
    }

    public static Point readPointShort(DataInputStream in) throws IOException {
        Point point = new Point();
        readPointShort(in, point);
        return point;
    }

    public static void readPointShort(DataInputStream in, Point point) throws IOException {
        point.x = in.readShort();
        point.y = in.readShort();
    }

    public static void writePointShort(DataOutputStream out, Point point) throws IOException {
        out.writeShort(point.x);
        out.writeShort(point.y);
    }

    public static Point readPointUByte(DataInputStream in) throws IOException {
        Point point = new Point();
        readPointUByte(in, point);
        return point;
    }

    public static void readPointUByte(DataInputStream in, Point point) throws IOException {
        point.x = in.readUnsignedByte();
        point.y = in.readUnsignedByte();
    }

    public static void writePointUByte(DataOutputStream out, Point point) throws IOException {
        out.write(MiscIO.ensureNotNegative(point.x));
        out.write(MiscIO.ensureNotNegative(point.y));
    }

    public static Point readPointUShort(DataInputStream in) throws IOException {
        Point point = new Point();
        readPointUShort(in, point);
        return point;
    }

    public static void readPointUShort(DataInputStream in, Point point) throws IOException {
        point.x = in.readUnsignedShort();
        point.y = in.readUnsignedShort();
    }

    public static void writePointUShort(DataOutputStream out, Point point) throws IOException {
        out.writeShort(MiscIO.ensureNotNegative(point.x));
        out.writeShort(MiscIO.ensureNotNegative(point.y));
    }

    public static Dimension readSizeShort(DataInputStream in) throws IOException {
        Dimension size = new Dimension();
        readSizeShort(in, size);
        return size;
    }

    public static void readSizeShort(DataInputStream in, Dimension size) throws IOException {
        size.width = in.readShort();
        size.height = in.readShort();
    }

    public static void writeSizeShort(DataOutputStream out, Dimension size) throws IOException {
        out.writeShort(size.width);
        out.writeShort(size.height);
    }

    public static Dimension readSizeUShort(DataInputStream in) throws IOException {
        Dimension size = new Dimension();
        readSizeUShort(in, size);
        return size;
    }

    public static void readSizeUShort(DataInputStream in, Dimension size) throws IOException {
        // readChar reads an unsigned 16-bit value, the same as readUnsignedShort.
        size.width = in.readChar();
        size.height = in.readChar();
    }

    public static void writeSizeUShort(DataOutputStream out, Dimension size) throws IOException {
        // Negatives are rejected because writeChar writes only the low 16 bits.
        out.writeChar(MiscIO.ensureNotNegative(size.width));
        out.writeChar(MiscIO.ensureNotNegative(size.height));
    }

    public static int ensureNotNegative(int number) throws UnexpectedIOException {
        if (number < 0) {
            throw new UnexpectedIOException("Using unsigned but is negative (" + number + ")");
        }
        return number;
    }

    public static void readVector2DDouble(DataInputStream in, Vector2D vec) throws IOException {
        // Non-finite components are rejected on read and on write, so NaN and infinities never
        // cross the stream.
        vec.x = readFiniteDouble(in);
        vec.y = readFiniteDouble(in);
    }

    public static void writeVector2DDouble(DataOutputStream out, Vector2D vec) throws IOException {
        writeFiniteDouble(out, vec.x);
        writeFiniteDouble(out, vec.y);
    }
}
