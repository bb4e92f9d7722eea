/*
 * Response whose content is the lines of text read by StringResponseReader; the content is null
 * when nothing was read, for example in an empty timed-out async result, and tryGetFirstLine tells
 * that case (null) apart from a body with no lines ("").
 */
package com.bellavio.helpers.web;

import java.io.IOException;
import java.util.ArrayList;

public class StringResponse extends WebResponse<StringResponse.StringContent> {
    public StringResponse(IOException error, boolean timeouted, int statusCode, ArrayList<String> content) {
        super(error, timeouted, statusCode, content==null ? null : new StringContent(content));
    }
    
    public String tryGetFirstLine() {
        if (Content == null) { return null; }
        return Content.Lines.isEmpty() ? "" : Content.Lines.get(0);
    }
    
    @Override
    protected String getContentPreview() {
        return Content == null ? "content=null" : (Content.Lines.size() + " lines)");
    }
    
    public static class StringContent {
        public final ArrayList<String> Lines;
        public String buildText() {
            // readLine removed the line endings, so the text is rebuilt with "\n" even if the
            // server sent CRLF.
            return String.join("\n", Lines);
        }
        public StringContent(ArrayList<String> lines) {
            Lines = lines;
        }
    }
}
