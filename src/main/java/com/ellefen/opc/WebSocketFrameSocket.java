/*
 * Frames and unframes the byte streams of a wrapped socket. This Socket is never connected itself,
 * so the overridden methods pass to the wrapped one. FrameOutput puts a header on each write call;
 * FrameInput reads headers lazily and hands out unmasked payload bytes without crossing a frame's
 * end.
 */
package com.ellefen.opc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;

/**
 * A socket whose streams carry WebSocket frames (RFC 6455) over another socket: each write is sent
 * as one binary frame, masked when mask is set (the connector's side), and reads return the
 * payloads of the frames received, unmasked, until a close frame or the end of the stream.
 */
public class WebSocketFrameSocket extends Socket
{
  private static final SecureRandom random = new SecureRandom();
  private final Socket socket;
  private final boolean mask;
  /**
   * Made once, so every getInputStream call returns the same stream and its place in the current
   * frame.
   */
  private final InputStream input = new FrameInput();
  private final OutputStream output = new FrameOutput();

  public WebSocketFrameSocket(Socket socket, boolean mask)
  {
    this.socket = socket;
    this.mask = mask;
  }

  @Override
  public InputStream getInputStream()
  {
    return input;
  }

  @Override
  public OutputStream getOutputStream()
  {
    return output;
  }

  @Override
  public void close() throws IOException
  {
    socket.close();
  }

  @Override
  public boolean isClosed()
  {
    return socket.isClosed();
  }

  @Override
  public SocketAddress getRemoteSocketAddress()
  {
    return socket.getRemoteSocketAddress();
  }

  @Override
  public InetAddress getInetAddress()
  {
    return socket.getInetAddress();
  }

  @Override
  public int getPort()
  {
    return socket.getPort();
  }

  @Override
  public void setSoTimeout(int timeout) throws SocketException
  {
    socket.setSoTimeout(timeout);
  }

  @Override
  public int getSoTimeout() throws SocketException
  {
    return socket.getSoTimeout();
  }

  @Override
  public void setSoLinger(boolean on, int linger) throws SocketException
  {
    socket.setSoLinger(on, linger);
  }

  private class FrameInput extends InputStream
  {
    private DataInputStream in;
    /** Payload bytes left in the current frame; -1 once the stream has ended. */
    private long remaining;
    private final byte[] key = new byte[4];
    private boolean masked;
    /**
     * Bytes already read from the current frame; it picks the key byte, so unmasking carries on
     * across partial reads: after 5 bytes the next byte uses key[5 & 3], key[1].
     */
    private int position;

    @Override
    public int read() throws IOException
    {
      // The & 0xFF keeps a byte of 0xFF from reading as -1.
      byte[] one = new byte[1];
      return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
      if (len == 0)
        return 0;
      // Empty frames are skipped; once remaining is -1 the loop stops running, so every later read
      // returns -1.
      while (remaining == 0)
        nextFrame();
      if (remaining < 0)
        return -1;
      // Capping at remaining stops before the next frame's header; the cast is exact because the
      // minimum is at most len.
      int n = in.read(b, off, (int) Math.min(len, remaining));
      // An end inside a payload returns -1 and leaves remaining unchanged.
      if (n < 0)
        return -1;
      for (int i = 0; masked && i < n; i++)
        b[off + i] ^= key[(position + i) & 3];
      position += n;
      remaining -= n;
      return n;
    }

    private void nextFrame() throws IOException
    {
      if (in == null)
        in = new DataInputStream(socket.getInputStream());
      int first = in.read();
      int second = in.read();
      // Opcode 8, in the low four bits, is a close frame; it and a missing header both end the
      // stream.
      if (first < 0 || second < 0 || (first & 0x0F) == 8)
      {
        remaining = -1;
        return;
      }
      remaining = second & 0x7F;
      // 126 and 127 mean the length follows in 2 or 8 bytes: a second byte of 0xFE is masked, with
      // its length in the next two bytes.
      if (remaining == 126)
        remaining = in.readUnsignedShort();
      else if (remaining == 127)
        remaining = in.readLong();
      masked = (second & 0x80) != 0;
      if (masked)
        in.readFully(key);
      position = 0;
    }
  }

  private class FrameOutput extends OutputStream
  {
    @Override
    public void write(int b) throws IOException
    {
      write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
      // 14 bytes cover the largest header: 2 fixed, 8 of length, 4 of key.
      ByteArrayOutputStream frame = new ByteArrayOutputStream(len + 14);
      // FIN set with opcode 2: a whole binary message in one frame.
      frame.write(0x82);
      int maskBit = mask ? 0x80 : 0;
      // Up to 125 fits in the second byte; 300 becomes 126, 0x01, 0x2C.
      if (len < 126)
        frame.write(maskBit | len);
      else if (len < 65536)
      {
        frame.write(maskBit | 126);
        frame.write(len >> 8);
        frame.write(len);
      }
      else
      {
        frame.write(maskBit | 127);
        for (int shift = 56; shift >= 0; shift -= 8)
          frame.write((int) ((long) len >> shift));
      }
      // The key is written to the frame only when mask is set.
      byte[] key = new byte[4];
      if (mask)
      {
        random.nextBytes(key);
        frame.write(key);
      }
      for (int i = 0; i < len; i++)
        frame.write(b[off + i] ^ key[i & 3]);
      // One write per frame, and the lock on this stream keeps frames from two writers from
      // interleaving.
      socket.getOutputStream().write(frame.toByteArray());
    }

    @Override
    public void flush() throws IOException
    {
      socket.getOutputStream().flush();
    }
  }
}
