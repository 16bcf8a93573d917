package com.ellefen.opc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * The HTTP head of a connector's connection to the listener.
 */
public class HttpHead
{
  /** The GUID RFC 6455 appends to the key before hashing it into Sec-WebSocket-Accept. */
  private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

  /**
   * Reads up to and including the empty line that ends the head, one byte at a time so that
   * nothing after it is taken from the socket; at the end of the stream, what was read.
   */
  public static String readHead(Socket socket) throws IOException
  {
    InputStream in = socket.getInputStream();
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int last = 0;
    for (int c; (c = in.read()) != -1; )
    {
      head.write(c);
      last = last << 8 | c;
      if (last == 0x0D0A0D0A)
        break;
    }
    return head.toString(StandardCharsets.UTF_8);
  }

  /**
   * The head's fields by name (in any case); a status line's code is under HTTPSTATUS.
   */
  public static Map<String, String> parseHead(String head)
  {
    Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    String[] lines = head.split("\r\n");
    if (lines[0].startsWith("HTTP/") && lines[0].indexOf(' ') > 0)
      fields.put("HTTPSTATUS", lines[0].split(" +")[1]);
    for (int i = 1; i < lines.length; i++)
    {
      int colon = lines[i].indexOf(':');
      if (colon > 0)
        fields.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
    }
    return fields;
  }

  /** The 101 answer to a WebSocket request with this key, with the count of waiting clients. */
  public static String webSocketAnswer(String webSocketKey, int waitingCount) throws NoSuchAlgorithmException
  {
    byte[] digest = MessageDigest.getInstance("SHA-1").digest((webSocketKey.trim() + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1));
    return "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
        + Base64.getEncoder().encodeToString(digest) + "\r\nx-datadirect-opas-waiting-count:" + waitingCount + "\r\n\r\n";
  }
}
