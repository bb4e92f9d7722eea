/*
 * Reads the response body as UTF-8 lines within a character budget and a line budget, each
 * negative for unlimited and zero for nothing. Before reading, it registers a closer in the shared
 * CancelWrapper so that a forced cancel can close the reader and unblock readLine.
 */
package com.bellavio.helpers.web;

import com.bellavio.helpers.Misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class StringResponseReader extends AbstractResponseReader<StringResponse> {
    /**
     * Counted down in place while reading.
     */
    private int _maxChars, _maxLines;
    private ArrayList<String> _actualLines;
    
    public StringResponseReader(int maxChars, int maxLines, boolean allowError) {
        super(allowError);
        _maxChars = maxChars;
        _maxLines = maxLines;
    }
    
    @Override
    public void read(URLConnection connection, CancelWrapper cancelWrapper) throws IOException {
        super.read(connection, cancelWrapper);
        
        // An HTTP error without a body gives no stream: no lines.
        InputStream in = openStream(connection);
        if (in == null) { _actualLines = new ArrayList<>(); return; }
        // Reading can only be cancelled by closing the stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            synchronized (cancelWrapper) { // Either already cancelled, or a later cancel closes the reader
                if (cancelWrapper.Canceled) {
                    // Returning here leaves _actualLines null, so the response content is null.
                    return;
                }
                cancelWrapper.Disposable = () -> Misc.forceClose(reader);
            }
            
            _actualLines = new ArrayList<>();
            while (_maxChars != 0 && _maxLines != 0) {
                // The line budget is used up before the read, so maxLines 1 reads exactly one
                // line.
                if (_maxLines > 0) { _maxLines -= 1; }
                String line = reader.readLine();
                if (cancelWrapper.wasCanceledSync() || line == null) {
                    break;
                }
                if (_maxChars >= 0) {
                    int len = line.length();
                    // With maxChars 5 and lines "abc" and "defg", the reader keeps "abc" (2 left),
                    // then "de" (0 left), and the loop stops.
                    if (len > _maxChars) { line = line.substring(0, _maxChars); }
                    _maxChars -= line.length();
                }
                _actualLines.add(line);
            }
        }
    }
    
    @Override
    public StringResponse returnResult(IOException error, boolean timedOut, boolean empty) {
        // When empty, the status is -1 and the content is null, whatever was read.
        return new StringResponse(error, timedOut, empty ? -1 : _statusCode, empty ? null : _actualLines);
    }
}
