/*
 * Collects everything written through one DataOutputStream into an in-memory buffer and hands it
 * out as an array or copies it into another stream, emptying the buffer for reuse.
 */
package com.bellavio.helpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataHelper {
    private final DataOutputStream dos;
    private final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    public DataHelper() {
        dos = new DataOutputStream(baos);
    }

    public DataOutputStream getStream() {
        return dos;
    }

    public byte[] finish() {
        byte[] data = baos.toByteArray();
        // Clearing here is safe because toByteArray already returned a separate copy.
        baos.reset();
        return data;
    }

    public void writeTo(OutputStream out) throws IOException {
        baos.writeTo(out);
        baos.reset();
    }
}
