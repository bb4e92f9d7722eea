/*
 * Holds one output and one input stream as a single disposable unit; disposing it force-closes
 * both streams.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;

import java.io.InputStream;
import java.io.OutputStream;

/** The streams for a IConnection connection */
public class StreamPair implements IDisposable {
    public final OutputStream Out;
    public final InputStream In;

    public StreamPair(OutputStream out, InputStream in) {
        Out = out;
        In = in;
    }

    @Override
    public void dispose() {
        // The output stream is closed before the input stream.
        Misc.forceClose(Out);
        Misc.forceClose(In);
    }
}
