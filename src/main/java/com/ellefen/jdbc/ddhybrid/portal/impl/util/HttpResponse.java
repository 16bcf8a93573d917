/*
 * Collects an answer through chained setters that each return the same object, and PortalServer
 * reads its public fields to write the HTTP response. Body helpers encode text as UTF-8 and load
 * files from the driver's web resources.
 */
package com.ellefen.jdbc.ddhybrid.portal.impl.util;

import com.ellefen.jdbc.ddhybrid.base.BaseDriver;
import com.ellefen.portal.api.MIME;
import com.ellefen.portal.api.ResponseAPI;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An answer of the configuration tool: status, MIME type, headers and body.
 */
public class HttpResponse implements ResponseAPI
{
  /**
   * Resource folder on the driver's class path, prefixed to every name resource loads.
   */
  private static final String RESOURCES = "com/ellefen/jdbc/ddhybrid/portal/web/";

  /**
   * Defaults are 200, plain text and an empty body, which PortalServer sends as no body at all.
   */
  public int status = 200;
  public MIME mimeType = MIME.TEXT;
  public byte[] body = new byte[0];
  /**
   * Insertion order is kept; setting the same name again replaces its value.
   */
  public final Map<String, String> headers = new LinkedHashMap<>();

  public HttpResponse status(int status)
  {
    this.status = status;
    return this;
  }

  public HttpResponse mimeType(MIME mimeType)
  {
    this.mimeType = mimeType;
    return this;
  }

  public HttpResponse body(byte[] body)
  {
    this.body = body;
    return this;
  }

  public HttpResponse text(String text)
  {
    return body(text.getBytes(StandardCharsets.UTF_8));
  }

  public HttpResponse json(JSONObject json)
  {
    return text(json.toString());
  }

  /** The body of the tool's resource name, shipped beside the driver's classes; 404 when there is none. */
  public HttpResponse resource(BaseDriver driver, String name) throws IOException
  {
    // The driver's class loader finds resources packaged with the driver classes.
    try (InputStream stream = driver.getClass().getClassLoader().getResourceAsStream(RESOURCES + name))
    {
      // Replaces any status and type set before, so callers that set 200 and HTML still answer 404
      // text.
      if (stream == null)
        return status(404).mimeType(MIME.TEXT).text("Not found: " + name);
      return body(readAll(stream));
    }
  }

  public HttpResponse header(String name, String value)
  {
    headers.put(name, value);
    return this;
  }

  public static byte[] readAll(InputStream stream) throws IOException
  {
    // Reads to the end but leaves closing the stream to the caller.
    return stream.readAllBytes();
  }
}
