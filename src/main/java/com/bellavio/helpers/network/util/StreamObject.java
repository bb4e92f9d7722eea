package com.bellavio.helpers.network.util;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.io.MiscIO;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Object that can be transmitted over network
 */
public interface StreamObject {
	/**
	 * Decodes the specific impementation and reads the subsequent payload
	 * @param in stream to read from
	 * @throws IOException if an io error occures. The stream might be in a bad state and subsequent dtos might be corrupted
	 */
	void read(DataInputStream in) throws IOException;
	void write(DataOutputStream out) throws IOException;
	
	/**
	 * Reads an array where the size is defined as a leading byte (0-255)
	 * @param <T> type of the elements
	 * @param in stream to read from
	 * @param clazz element class, instantiated via its no-arg constructor
	 * @return the read array
	 * @throws IOException if reading fails
	 */
	static <T extends StreamObject> T[] readListByte(DataInputStream in, Class<T> clazz) throws IOException {
		// The count is a single byte read from the stream, so it lies between 0 and 255.
		int num = MiscIO.read(in);
        T[] array = Misc.createArray(clazz, num);
		for (int i = 0; i < num; i++) {
			T obj;
			try {
				// Each element class needs an accessible no-argument constructor; its absence
				// causes a WrapException instead of an IOException.
				obj = clazz.getDeclaredConstructor().newInstance();
			}
			catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
				throw new WrapException(e);
			}
			array[i] = obj;
			obj.read(in);
		}
		return array;
	}

	static void writeListByte(DataOutputStream out, StreamObject[] array) throws IOException {
		// write(int) keeps only the low 8 bits, so an array of 256 or more elements is rejected
		// because its count cannot be sent.
		if (array.length > 255) {
			throw new IOException("Too many elements for a byte-sized count: " + array.length);
		}
		out.write(array.length);
		for (int i = 0; i < array.length; i++) {
			array[i].write(out);
		}
	}
	/**
	 * Serializes this object into its network representation
	 */
	default byte[] serialize() {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos)) {
			write(dos);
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
