/*
 * Wraps byte streams in a savegame container and unwraps them again: getOutputStream writes the
 * prefix, a format byte and then either raw data or a single bit-inverted zip entry, while
 * getInputStream checks the prefix and chooses the decoding from the format byte. serialize and
 * deserialize run whole byte arrays through that same pair. main uses the pair to rewrite files in
 * the uncompressed form. The WritePlain flags are instance state that is read only when an output
 * stream is created, so they must be set before getOutputStream is called.
 */
package com.bellavio.helpers.game;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.datasource.IDataSource;
import com.bellavio.helpers.io.MiscIO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The layered streams produced by this class start with a byte array called "prefix". After that, one byte with the
 * "version number" follows.
 * If that is 10 (or 13 followed by one more byte), you will just get the raw data stream with no further processing.
 * Otherwise (0 when written), the following stream contains the data, zip compressed and confused by inverting all bits.
 * The reading functions in this class will automatically detect the data format and account for the "confusion" and
 * compression.
 */
public class SavegameStreams {
	public SavegameStreams(String prefix) {
		// The prefix string is turned into its UTF-8 bytes.
		this(prefix.getBytes(StandardCharsets.UTF_8));
	}

	public SavegameStreams(byte[] prefix) {
		_prefix = Misc.notNull(prefix);
	}

	/**
	 * Written at the start of every stream produced and compared byte for byte on every stream
	 * read; its length decides how many bytes getInputStream consumes before the format byte.
	 */
	private final byte[] _prefix;

	/**
	 * When true, output skips compression: with WritePlainPlatform also true and running on
	 * Windows the format bytes are 13 then 10, otherwise just 10, which are exactly the two values
	 * getInputStream treats as plain.
	 */
	public boolean WritePlain = false;
	public boolean WritePlainPlatform = false;

	public InputStream getInputStream(InputStream in) throws IOException {
		// Consumes exactly as many bytes as the prefix has, so the next read is the format byte.
		byte[] prefix = MiscIO.readFully(in, _prefix.length);
		if (!Arrays.equals(prefix, _prefix)) {
			throw new IOException("Prefix does not match");
		}

		int version = MiscIO.read(in);
		// 13 and 10 are the carriage return and line feed written by the plain writer; after 13
		// the writer always puts a 10, which is skipped here. Any other value, such as the 0
		// written for compressed output, takes the zip path.
		boolean isR = version == 13;
		boolean isPlain = isR || version == 10;

		if (isPlain) {
			if (isR) {
				MiscIO.read(in);
			}

			// The caller gets the source stream itself, positioned at the first data byte, so
			// closing it closes the source.
			return in;
		}

		// Bits are inverted back before the zip reader sees them, mirroring ConfuseOutputStream on
		// the write side.
		ConfuseInputStream cis = new ConfuseInputStream(in);
		ZipInputStream zis = new ZipInputStream(cis);

		ZipEntry zipEntry;
		try {
			// Positions the zip stream at its first entry, whose data alone is returned; if
			// opening it fails, the chain is closed before the exception is rethrown.
			zipEntry = zis.getNextEntry();
		} catch (Exception e) {
			Misc.forceClose(zis);
			throw e;
		}

		// An archive without any entry is rejected after closing the stream.
		if (zipEntry == null) {
			zis.close();
			throw new IOException("Data not found");
		}

		return zis;
	}

	public InputStream getInputStream(IDataSource dataSource) throws IOException {
		return getInputStream(dataSource.openBufferedStream());
	}

	public byte[] serialize(byte[] input) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Closing the wrapper in try-with-resources finishes the zip entry before the bytes are
		// taken; an IOException is rethrown unchecked as WrapException.
		try (OutputStream out2 = getOutputStream(baos)) {
			out2.write(input);
		} catch (IOException e) {
			throw new WrapException(e);
		}

		return baos.toByteArray();
	}

	public byte[] deserialize(byte[] input) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(input);

		// Returns everything after the header, decoded for whichever format the array uses, and
		// closes the stream chain.
		try (InputStream in2 = getInputStream(bais)) {
			return MiscIO.readFully(in2);
		}
	}

	public OutputStream getOutputStream(OutputStream out) throws IOException {
		out.write(_prefix);

		if (WritePlain) {
			if (WritePlainPlatform && Misc.IsOnWindows) {
				out.write('\r');
			}
			out.write('\n');
			return out;
		}

		// Format byte 0 marks the compressed form; on reading, any value other than 10 or 13 is
		// treated the same way.
		out.write(0);

		ConfuseOutputStream cos = new ConfuseOutputStream(out);
		ZipOutputStream zos = new ZipOutputStream(cos);

		try {
			// All payload goes into one entry with an empty name; if creating it fails, the partly
			// built chain is closed.
			zos.putNextEntry(new ZipEntry(""));
		} catch (Exception e) {
			Misc.forceClose(zos);
			throw e;
		}

		// Closing the returned stream closes the entry first, then closes the zip stream, which
		// closes the inverting layer and the caller's stream.
		return new FilterOutputStream(zos) {
			@Override
			public void close() throws IOException {
				try {
					zos.closeEntry();
				} finally {
					super.close();
				}
			}
		};
	}

	public OutputStream getOutputStream(File file) throws IOException {
		// The file stream belongs to the returned stream and is closed with it.
		return getOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
	}

	public static class ConfuseInputStream extends FilterInputStream {
		public ConfuseInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = in.read();

			if (b == -1) {
				return -1;
			}

			// Inverting an int sets its upper 24 bits, so the mask keeps the result in 0..255 and
			// never -1, which would mean end of stream; for example 0x0F becomes 0xF0.
			return (~b) & 0xFF;
		}

		@Override
		public int read(byte[] bytes) throws IOException {
			return read(bytes, 0, bytes.length);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int read = in.read(b, off, len);

			if (read == -1) {
				return -1;
			}

			// Only the count actually read is inverted, in place in the caller's array.
			for (int i = 0; i < read; ++i) {
				b[off + i] = (byte) ((~b[off + i]) & 0xFF);
			}

			return read;
		}
	}

	public static class ConfuseOutputStream extends FilterOutputStream {
		/**
		 * Scratch array reused across writes so the caller's array is left unchanged; it only
		 * grows, up to the largest len seen.
		 */
		private byte[] buffer = new byte[10];

		public ConfuseOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int i) throws IOException {
			// Only the low eight bits of ~i reach the stream, so 0x0F is written as 0xF0.
			out.write(~i);
		}

		@Override
		public void write(byte[] bytes) throws IOException {
			write(bytes, 0, bytes.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// When a larger buffer is needed and the old one exceeded 500 KiB, its reference is
			// cleared and a garbage collection requested before the new array is allocated.
			if (buffer.length < len) {
				int oldLength = buffer.length;
				buffer = null;
				if (oldLength > 500 * 1024) {
					Runtime.getRuntime().gc();
				}
				buffer = new byte[len];
			}

			for (int i = 0; i < len; ++i) {
				buffer[i] = (byte) ((~b[off + i]) & 0xFF);
			}

			out.write(buffer, 0, len);
		}
	}

	/**
	 * Use commandline syntax: first parameter prefix, other parameters filenames to convert
	 * Files will be saved without compression, with _plain appended to the file name
	 */
	public static void main(String[] args) {
		// The prefix argument is required; if it is the only one, nothing is converted.
		if (args.length < 1) {
			System.out.println("Usage: first parameter prefix, other parameters files to convert");
			return;
		}

		SavegameStreams savegameStreams = new SavegameStreams(args[0]);
		// WritePlainPlatform stays false, so converted files always carry format byte 10.
		savegameStreams.WritePlain = true;

		boolean ignoreFirst = false;
		// The flag makes the loop skip the first argument, which is the prefix.
		for (String filename : args) {
			if (!ignoreFirst) {
				ignoreFirst = true;
				continue;
			}
			try {
				byte[] fileInMemory;
				try (FileInputStream fis = new FileInputStream(filename);
					BufferedInputStream bis = new BufferedInputStream(fis);
					InputStream in = savegameStreams.getInputStream(bis)
				) {
					// The whole file is read and decoded before the output is opened, so a
					// decoding error creates no _plain file.
					fileInMemory = MiscIO.readFully(in);
				}

				try (FileOutputStream fos = new FileOutputStream(filename + "_plain");
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					OutputStream out = savegameStreams.getOutputStream(bos)
				) {
					out.write(fileInMemory);
				}
			} catch (IOException e) {
				// A failing file is reported and the loop moves on to the next one.
				System.err.println("Error converting '" + filename + "': " + Misc.printExceptionShort(e));
			}
		}
	}
}
