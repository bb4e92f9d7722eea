package com.bellavio.helpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Static helpers for strings, numbers, bytes and bits, random values, threads and system facts.
 * Multi-byte values are big-endian, as DataOutputStream writes them.
 */
public final class Misc {
	private Misc() { }

	public static final byte[] EMPTYBYTES = new byte[0];
	public static final int[] EMPTYINTS = new int[0];
	public static final Object[] EMPTYOBJS = new Object[0];
	public static final String[] EMPTYSTRINGS = new String[0];

	/**
	 * The empty default keeps a missing os.name from failing; such a system then counts as not
	 * Windows.
	 */
	public static final boolean IsOnWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

	// ---- objects and text ----

	public static <T> T notNull(T value) {
		return notNull(value, "value");
	}

	public static <T> T notNull(T value, String argName) {
		if (value == null)
			throw new IllegalArgumentException(argName + " must not be null");
		return value;
	}

	public static String getClassName(Object obj) {
		return obj.getClass().getSimpleName();
	}

	public static boolean isStatic(Member member) {
		return Modifier.isStatic(member.getModifiers());
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String limitLength(String s, int maxLength) {
		return s.length() > maxLength ? s.substring(0, maxLength) : s;
	}

	public static String padRight(String s, int length, char pad) {
		StringBuilder sb = new StringBuilder(s);
		// Never shortens: a string at or past length comes back unchanged.
		while (sb.length() < length)
			sb.append(pad);
		return sb.toString();
	}

	/** Trims every kind of whitespace (String.strip), not only the characters up to a space. */
	public static String trimAll(String s) {
		return s.strip();
	}

	public static String toUpper(String s) {
		return s.toUpperCase(java.util.Locale.ROOT);
	}

	public static String toLower(String s) {
		return s.toLowerCase(java.util.Locale.ROOT);
	}

	public static String join(String separator, Object[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String join(String separator, int[] values) {
		return join(separator, boxIntArray(values));
	}

	public static String[] splitNoempty(String s, String separator) {
		// Pattern.quote makes the separator literal, so "." or "|" split on themselves. Empty
		// pieces are dropped, e.g. "a,,b," with "," gives [a, b].
		return Arrays.stream(s.split(java.util.regex.Pattern.quote(separator))).filter(x -> !x.isEmpty()).toArray(String[]::new);
	}

	/**
	 * Fills target[x][y] from the flat array; with rowMajor the flat index is x + y * columns,
	 * else y + x * rows.
	 */
	public static <T> void split(T[] flat, T[][] target, boolean rowMajor) {
		int cols = target.length;
		// E.g. rowMajor with 3 columns puts flat[1 + 2 * 3] = flat[7] into target[1][2];
		// column-major uses each column's own length as rows.
		for (int x = 0; x < cols; x++) {
			int rows = target[x].length;
			for (int y = 0; y < rows; y++)
				target[x][y] = flat[rowMajor ? x + y * cols : y + x * rows];
		}
	}

	/** Removes control and invisible formatting characters and runs of whitespace from a name; may return "". */
	public static String sanitizeName(String name) {
		return sanitizeLine(name, false, 1, true);
	}

	/** Keeps only printable ASCII of a version string sent by someone else. */
	public static String sanitizeVersion(String version) {
		StringBuilder sb = new StringBuilder(version.length());
		for (int i = 0; i < version.length(); i++) {
			char c = version.charAt(i);
			sb.append(c >= 32 && c < 127 ? c : '?');
		}
		return sb.toString();
	}

	/**
	 * Cleans one line of text: control and invisible formatting characters are dropped (line breaks
	 * are kept if allowLineBreaks), at most maxSpaces whitespace characters stand in a row, and the
	 * result is trimmed if trim is set.
	 */
	public static String sanitizeLine(String line, boolean allowLineBreaks, int maxSpaces, boolean trim) {
		StringBuilder sb = new StringBuilder(line.length());
		int spaces = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			boolean lineBreak = c == '\n';
			// For '\n' only allowLineBreaks decides; any other char is dropped if it is a control
			// other than tab or a format char. '\r' is a control, so only a bare '\n' survives.
			if (lineBreak ? !allowLineBreaks : Character.isISOControl(c) && c != '\t' || Character.getType(c) == Character.FORMAT)
				continue;
			// Tabs and other whitespace become ' ' and count towards the run; a kept '\n' takes
			// the else branch and resets it. E.g. with maxSpaces 1, "a \t b" gives "a b".
			if (Character.isWhitespace(c) && !lineBreak) {
				if (++spaces > maxSpaces)
					continue;
				c = ' ';
			} else
				spaces = 0;
			sb.append(c);
		}
		return trim ? sb.toString().strip() : sb.toString();
	}

	/** Returns the argument that follows key in args, or null if key is absent or last. */
	public static String tryGetNextCmdArg(List<String> args, String key) {
		int index = args.indexOf(key);
		return index < 0 || index + 1 >= args.size() ? null : args.get(index + 1);
	}

	/** Reads a C string: the bytes up to the first NUL, ISO-8859-1. */
	public static String bytesToString(byte[] bytes) {
		int length = 0;
		// Without a NUL the whole array is read; ISO-8859-1 maps each byte to exactly one char.
		while (length < bytes.length && bytes[length] != 0)
			length++;
		return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
	}

	/** Returns exactly maxChars bytes, ISO-8859-1, cut or padded with NUL. */
	public static byte[] cstringToBytes(String s, int maxChars) {
		// Chars outside ISO-8859-1 become '?'. A string of maxChars or more chars keeps no
		// terminating NUL.
		return Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), maxChars);
	}

	public static String base64encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	// ---- parsing and numbers ----

	public static int getAsInt(String s) {
		// A parsed "-1" can't be told from a failure; use tryGetAsInt where -1 is a valid value.
		return getAsInt(s, -1);
	}

	public static int getAsInt(String s, int def) {
		Integer value = tryGetAsInt(s);
		return value == null ? def : value;
	}

	public static Integer tryGetAsInt(String s) {
		try {
			// Surrounding whitespace is allowed; null fails in trim() and is caught like a parse
			// error, giving null.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return null;
		}
	}

	public static long getAsLong(String s) {
		return getAsLong(s, -1);
	}

	public static long getAsLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return def;
		}
	}

	public static float getAsFloat(String s) {
		return getAsFloat(s, -1f);
	}

	public static float getAsFloat(String s, float def) {
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return def;
		}
	}

	public static double getAsDouble(String s) {
		return getAsDouble(s, -1);
	}

	public static double getAsDouble(String s, double def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return def;
		}
	}

	/** Returns the value as an unsigned short (0..65535), or null if it isn't one. */
	public static Character tryGetAsUShort(String s) {
		Integer value = tryGetAsInt(s);
		// The range is checked before the cast, so e.g. 70000 gives null instead of wrapping to
		// 4464.
		return value == null || value < 0 || value > Character.MAX_VALUE ? null : (char) (int) value;
	}

	public static char getAsUShort(String s, char def) {
		Character value = tryGetAsUShort(s);
		return value == null ? def : value;
	}

	public static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	public static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	public static double clamp01(double value) {
		return Math.max(0, Math.min(1, value));
	}

	public static boolean even(int value) {
		// The lowest bit decides, which holds for negative values too.
		return (value & 1) == 0;
	}

	/** The remainder in [0, mod[, also for negative values. */
	public static int modNegToPos(int value, int mod) {
		// E.g. floorMod(-1, 5) is 4, where -1 % 5 would be -1.
		return Math.floorMod(value, mod);
	}

	/** The remainder in [0, mod[, also for negative values. */
	public static double modNegToPos(double value, double mod) {
		// E.g. -1.5 % 4 is -1.5, which becomes 2.5.
		double result = value % mod;
		return result < 0 ? result + mod : result;
	}

	public static double smoothstep(double x) {
		// For x in [0, 1] this runs from 0 to 1 with zero slope at both ends, e.g. 0.5 gives 0.5.
		// x isn't clamped; see clamp01.
		return x * x * (3 - 2 * x);
	}

	public static double smootherstep(double x) {
		return x * x * x * (x * (x * 6 - 15) + 10);
	}

	public static int secondsToMillis(double seconds) {
		// Rounds, so a product just under a whole number still gives that number. Beyond
		// Integer.MAX_VALUE ms, about 24.8 days, the result doesn't fit the int.
		return (int) Math.round(seconds * 1000);
	}

	/** Returns from, from+1, ..., toInclusive. */
	public static int[] range(int from, int toInclusive) {
		// E.g. range(3, 5) is {3, 4, 5}; toInclusive = from - 1 gives an empty array, anything
		// lower throws.
		int[] values = new int[toInclusive - from + 1];
		for (int i = 0; i < values.length; i++)
			values[i] = from + i;
		return values;
	}

	// ---- flags, bits and bytes ----

	public static int setFlag(int flags, int mask, boolean on) {
		return on ? flags | mask : flags & ~mask;
	}

	public static boolean getFlag(int flags, int mask) {
		// True only if all bits of mask are set, e.g. flags 0b0101 with mask 0b0110 is false; mask
		// 0 is always true.
		return (flags & mask) == mask;
	}

	public static boolean getBit(int value, int bitIndex) {
		// Java shifts by bitIndex modulo 32, so index 32 reads bit 0.
		return (value >>> bitIndex & 1) != 0;
	}

	public static int bit(int bitIndex, boolean on) {
		return on ? 1 << bitIndex : 0;
	}

	public static byte buildByte(boolean[] bits) {
		return buildByte(bits, 0, bits.length);
	}

	/** Builds a byte from count bools, bits[offset + i] being bit i (LSB first). */
	public static byte buildByte(boolean[] bits, int offset, int count) {
		int b = 0;
		for (int i = 0; i < count; i++)
			b |= bit(i, bits[offset + i]);
		// Bits past the eighth are lost in the cast to byte.
		return (byte) b;
	}

	public static boolean[] readByte(byte b) {
		boolean[] bits = new boolean[Byte.SIZE];
		readByte(b, bits, 0, Byte.SIZE);
		return bits;
	}

	/** The inverse of buildByte: bit i of b goes to into[offset + i]. */
	public static void readByte(int b, boolean[] into, int offset, int count) {
		for (int i = 0; i < count; i++)
			into[offset + i] = getBit(b, i);
	}

	/** Writes the lowest count bits of value to bits[offset..], LSB first. */
	public static void writeBitnumber(int value, boolean[] bits, int offset, int count) {
		readByte(value, bits, offset, count);
	}

	public static int getBitnumber(boolean[] bits, int offset, int count) {
		int value = 0;
		for (int i = 0; i < count; i++)
			value |= bit(i, bits[offset + i]);
		return value;
	}

	public static int byteToInt(byte b) {
		return Byte.toUnsignedInt(b);
	}

	public static byte intToByte(int value) {
		return (byte) value;
	}

	public static byte[] intToBytes(int value) {
		return intToBytes(value, Integer.BYTES);
	}

	/** The lowest numBytes bytes of value, big-endian. */
	public static byte[] intToBytes(int value, int numBytes) {
		// numBytes is 0..4; e.g. 0x01020304 with 2 gives {0x03, 0x04}.
		return Arrays.copyOfRange(ByteBuffer.allocate(Integer.BYTES).putInt(value).array(), Integer.BYTES - numBytes, Integer.BYTES);
	}

	public static byte[] longToBytes(long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}

	public static byte[] floatToBytes(float value) {
		return intToBytes(Float.floatToIntBits(value));
	}

	public static byte[] doubleToBytes(double value) {
		return longToBytes(Double.doubleToLongBits(value));
	}

	public static int extractInt(byte[] data, int offset) {
		return extractInt(data, offset, Integer.BYTES);
	}

	/** Reads numBytes big-endian bytes; fewer than 4 give an unsigned value. */
	public static int extractInt(byte[] data, int offset, int numBytes) {
		return (int) extractLong(data, offset, numBytes);
	}

	public static long extractLong(byte[] data, int offset) {
		return extractLong(data, offset, Long.BYTES);
	}

	public static long extractLong(byte[] data, int offset, int numBytes) {
		long value = 0;
		for (int i = 0; i < numBytes; i++)
			value = value << Byte.SIZE | Byte.toUnsignedLong(data[offset + i]);
		return value;
	}

	public static float extractFloat(byte[] data, int offset) {
		return extractFloat(data, offset, Float.BYTES);
	}

	public static float extractFloat(byte[] data, int offset, int numBytes) {
		return Float.intBitsToFloat(extractInt(data, offset, numBytes));
	}

	public static double extractDouble(byte[] data, int offset) {
		return extractDouble(data, offset, Double.BYTES);
	}

	public static double extractDouble(byte[] data, int offset, int numBytes) {
		return Double.longBitsToDouble(extractLong(data, offset, numBytes));
	}

	/**
	 * Overwrites the big-endian int that ends at offset, i.e. the last int a DataOutputStream had
	 * written when it had written offset bytes.
	 */
	public static void insertInt(byte[] data, int offset, int value) {
		// E.g. after 12 bytes were written this rewrites data[8..11]; an offset below 4 throws.
		ByteBuffer.wrap(data, offset - Integer.BYTES, Integer.BYTES).putInt(value);
	}

	// ---- random ----

	private static ThreadLocalRandom rnd() {
		return ThreadLocalRandom.current();
	}

	/** Returns a value in [0, bound[. */
	public static int getRandomInt(int bound) {
		// bound must be positive; ThreadLocalRandom throws otherwise.
		return rnd().nextInt(bound);
	}

	/** Returns a value in [0, bound[, or 0 if bound is 0. */
	public static long getRandomLong(long bound) {
		// A negative bound also gives 0.
		return bound <= 0 ? 0 : rnd().nextLong(bound);
	}

	public static boolean randomBool() {
		return rnd().nextBoolean();
	}

	/** True once in n. */
	public static boolean randomBool(int n) {
		return getRandomInt(n) == 0;
	}

	public static double random(double max) {
		return rnd().nextDouble() * max;
	}

	/** True with the probability p (0..1). */
	public static boolean randomPercentage(double p) {
		return rnd().nextDouble() < p;
	}

	public static <T> T getRandom(List<T> list) {
		// An empty list throws, as the bound is then 0.
		return list.get(getRandomInt(list.size()));
	}

	public static int getRandom(int[] values) {
		return values[getRandomInt(values.length)];
	}

	/** Removes and returns a random element, or fallback if the list is empty. */
	public static <T> T removeRandom(List<T> list, T fallback) {
		// getRandomInt returns int, so this is List.remove(int) and removes by index, also for a
		// List<Integer>.
		return list.isEmpty() ? fallback : list.remove(getRandomInt(list.size()));
	}

	// ---- arrays and collections ----

	public static Integer[] boxIntArray(int[] values) {
		return Arrays.stream(values).boxed().toArray(Integer[]::new);
	}

	public static int[] toIntArray(Collection<Integer> values) {
		return values.stream().mapToInt(Integer::intValue).toArray();
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] createArray(Class<T> clazz, int length) {
		return (T[]) Array.newInstance(clazz, length);
	}

	public static <T> T[] arrayAddEnd(T[] array, T value) {
		T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = value;
		return result;
	}

	public static <T> T[] arrayRemoveIndex(T[] array, int index) {
		T[] result = Arrays.copyOf(array, array.length - 1);
		System.arraycopy(array, index + 1, result, index, array.length - index - 1);
		return result;
	}

	/** Returns the value of key; throws if the map has none. */
	public static <K,V> V get(Map<K,V> map, K key) {
		V value = map.get(key);
		// containsKey tells a key mapped to null from a missing one, so null values are returned,
		// not rejected.
		if (value == null && !map.containsKey(key))
			throw new IllegalArgumentException("No entry for '" + key + "'");
		return value;
	}

	// ---- exceptions, closing, threads ----

	/** Closes without throwing; null is ignored. */
	public static void forceClose(AutoCloseable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (Exception ignored) {
		}
	}

	public static String printException(Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** The exception and its causes on one line, without stack traces. */
	public static String printExceptionShort(Throwable ex) {
		StringBuilder sb = new StringBuilder(ex.toString());
		// ex trails one link behind cause; the loop stops at a throwable named as its own cause.
		for (Throwable cause = ex.getCause(); cause != null && cause != ex; ex = cause, cause = cause.getCause())
			sb.append(" <- ").append(cause);
		return sb.toString();
	}

	public static void checkInterrupted() throws InterruptedException {
		// Thread.interrupted clears the flag; the thrown exception carries the interrupt on.
		if (Thread.interrupted())
			throw new InterruptedException();
	}

	public static Thread createCloseTimeout(AutoCloseable closeable, double seconds) {
		return createCloseTimeout(closeable, seconds, true);
	}

	/** Starts a thread that force-closes closeable after the given seconds unless it is interrupted first. */
	public static Thread createCloseTimeout(AutoCloseable closeable, double seconds, boolean daemon) {
		Thread thread = new Thread(() -> {
			try {
				// Interrupting the returned thread before the time is up cancels the close.
				Thread.sleep(secondsToMillis(seconds));
			} catch (InterruptedException e) {
				return;
			}
			forceClose(closeable);
		}, "Close timeout");
		thread.setDaemon(daemon);
		thread.start();
		return thread;
	}

	/** Runs the action on a thread of its own and waits for it; an interrupt of the caller doesn't stop it and is kept for later. */
	public static void runUninterruptable(String name, Runnable action) {
		Thread thread = new Thread(action, name);
		thread.start();
		boolean interrupted = false;
		while (true) {
			try {
				// Join is retried after every interrupt, and the flag is restored only once the
				// worker has finished.
				thread.join();
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	public static Thread startDaemonThread(String name, Runnable action) {
		Thread thread = new Thread(action, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** Sleeps; an interrupt ends the sleep and stays flagged. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- system ----

	/** The per-user folder of the games: %APPDATA%\Bellavio on Windows, ~/.bellavio elsewhere. */
	public static File getBellavioDir() {
		String appData = System.getenv("APPDATA");
		// APPDATA is ignored outside Windows, even if set.
		if (IsOnWindows && appData != null)
			return new File(appData, "Bellavio");
		return new File(System.getProperty("user.home"), ".bellavio");
	}

	public static String getUserName(String def) {
		String name = System.getProperty("user.name");
		return isNullOrEmpty(name) ? def : name;
	}

	/** Makes System.out (and System.err if alsoErr) write UTF-8. */
	public static void setSystemOutToUtf8(boolean alsoErr) {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		if (alsoErr)
			System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
	}

	/** The most likely LAN address of this host: an IPv4 address of an interface that is up, else loopback. */
	public static InetAddress getLocalInetAddress() {
		try {
			InetAddress fallback = null;
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Down and loopback interfaces are skipped. A site-local IPv4 (10/8, 172.16/12,
				// 192.168/16) wins at once, else the first other non-link-local one. Any failure
				// while enumerating falls back to loopback.
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						if (address.isSiteLocalAddress())
							return address;
						if (fallback == null && !address.isLinkLocalAddress())
							fallback = address;
					}
				}
			}
			if (fallback != null)
				return fallback;
		} catch (Exception ignored) {
		}
		return InetAddress.getLoopbackAddress();
	}
}
