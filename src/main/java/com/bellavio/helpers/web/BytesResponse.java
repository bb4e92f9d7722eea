/*
 * A web response whose body is raw bytes, plus a flag saying whether the whole body was read.
 */
package com.bellavio.helpers.web;

import java.io.IOException;

public class BytesResponse extends WebResponse<byte[]>
{
  /**
   * False when reading stopped before the end of the stream or when the result was empty.
   */
  public final boolean IsComplete;

  public BytesResponse(IOException error, boolean timeouted, int statusCode, byte[] content, boolean isComplete)
  {
    super(error, timeouted, statusCode, content);

    IsComplete = isComplete;
  }

  @Override
  protected String getContentPreview() {
    // The preview shows only the byte count, never the content.
    return Content == null ? "content=null" : Content.length + " bytes";
  }
}
