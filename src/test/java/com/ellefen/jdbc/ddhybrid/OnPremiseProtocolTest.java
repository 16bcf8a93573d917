/*
 * Checks the on-premise wire pieces in isolation: the WebSocket upgrade answer, the frame socket
 * that wraps a plain Socket, the version parser and the HTTP context wrapper. The frame test joins
 * two sockets over loopback. It reads raw bytes on one side to see exactly what the wrapper on the
 * other side wrote, then lets both wrappers exchange payloads of each length tier.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.opc.HttpHead;
import com.ellefen.opc.WebSocketFrameSocket;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class OnPremiseProtocolTest
{
  @Test
  void webSocketAnswerCarriesTheRfc6455AcceptAndTheWaitingCount() throws Exception
  {
    // The key is the client's Sec-WebSocket-Key. The answer must carry status 101, the accept
    // value the WebSocket handshake derives from that key, and the waiting count 3 under the
    // driver's own header name.
    String answer = HttpHead.webSocketAnswer("dGhlIHNhbXBsZSBub25jZQ==", 3);
    assertEquals("101", HttpHead.parseHead(answer).get("HTTPSTATUS"));
    assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", HttpHead.parseHead(answer).get("sec-websocket-accept"));
    assertEquals("3", HttpHead.parseHead(answer).get(DDHybridOpMakeHostConnection.keyWaitingCount));
  }

  @Test
  void framesCarryEachLengthTierMaskedFromTheConnectorOnlyAndEndAtAClose() throws Exception
  {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
         Socket connectorSide = new Socket(server.getInetAddress(), server.getLocalPort());
         Socket listenerSide = server.accept())
    {
      // The flag true marks the connector end, whose frames are masked. The listener end sends
      // unmasked frames, as the two raw reads below show.
      WebSocketFrameSocket connector = new WebSocketFrameSocket(connectorSide, true), listener = new WebSocketFrameSocket(listenerSide, false);
      listener.getOutputStream().write("abc".getBytes());
      // 0x82 is the FIN bit plus the binary opcode. 3 is the payload length with the mask bit
      // clear.
      assertArrayEquals(new byte[] { (byte) 0x82, 3, 'a', 'b', 'c' }, connectorSide.getInputStream().readNBytes(5));
      connector.getOutputStream().write("abc".getBytes());
      DataInputStream raw = new DataInputStream(listenerSide.getInputStream());
      // The connector frame starts with the same 0x82. Its second byte, 0x83, is the mask bit 0x80
      // plus length 3, and it is followed by a 4-byte key and the masked payload.
      assertEquals(0x8283, raw.readUnsignedShort());
      byte[] key = raw.readNBytes(4), masked = raw.readNBytes(3);
      for (int i = 0; i < 3; i++)
        assertEquals("abc".charAt(i), (masked[i] ^ key[i]) & 0xFF);
      // 125 fits the 7-bit length, 126 needs the 16-bit extended length, 65535 is the largest
      // 16-bit value and 65536 needs the 64-bit form. Each size is sent in both directions.
      for (int size : new int[] { 125, 126, 65535, 65536 })
      {
        byte[] payload = new byte[size];
        Arrays.fill(payload, (byte) size);
        connector.getOutputStream().write(payload);
        assertArrayEquals(payload, listener.getInputStream().readNBytes(size));
        listener.getOutputStream().write(payload);
        assertArrayEquals(payload, connector.getInputStream().readNBytes(size));
      }
      // A close frame written straight to the socket, FIN plus opcode 8 with length 0, makes the
      // listener's stream report end of input.
      connectorSide.getOutputStream().write(new byte[] { (byte) 0x88, 0 });
      assertEquals(-1, listener.getInputStream().read());
    }
  }

  @Test
  void toLongVersionMakesFourDottedNumbersComparableAndAnythingElseMinusOne()
  {
    // The expected value equals 1×10^10 + 2×10^7 + 3×10^4 + 4. With the same weights, 4.0.999.9999
    // gives 40009999999, which is below the 40010000000 for 4.1.0.0.
    assertEquals(10020030004L, DDHybridOpWaitingConnection.toLongVersion("1.2.3.4"));
    assertTrue(DDHybridOpWaitingConnection.toLongVersion("4.1.0.0") > DDHybridOpWaitingConnection.toLongVersion("4.0.999.9999"));
    // Three parts, five parts or a non-numeric part all give -1.
    for (String bad : new String[] { "1.2.3", "1.2.3.4.5", "1.x.3.4" })
      assertEquals(-1L, DDHybridOpWaitingConnection.toLongVersion(bad));
  }

  @Test
  void contextWrapperForwardsToTheWrappedContext() throws Exception
  {
    BasicHttpContext wrapped = new BasicHttpContext();
    DDHybridOpHttpContextWrapper wrapper = new DDHybridOpHttpContextWrapper(wrapped);
    wrapper.setAttribute("a", 1);
    assertEquals(1, wrapped.getAttribute("a"));
    wrapped.setAttribute("b", 2);
    assertEquals(2, wrapper.getAttribute("b"));
    assertEquals(1, wrapper.removeAttribute("a"));
    assertNull(wrapped.getAttribute("a"));
    // Wrapping something that is not an HttpContext yields null on reads rather than an exception.
    assertNull(new DDHybridOpHttpContextWrapper("not a context").getAttribute("b"));
  }
}
