/*
 * Converts through one UTF-8 encoder and decoder per instance, resetting each before a call and
 * flushing it at the end. Malformed input and a destination too small both surface as
 * DecodeException. The coders and the scratch buffer are instance state reused by every call.
 */
package com.ellefen.jdbc.ddhybrid.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8. A char takes at most 3 bytes (a surrogate pair takes 4 for 2 chars), and a byte decodes
 * to at most one char.
 */
public class DefaultCodec implements Codec
{
  private final CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
  private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
  private byte[] byteBuffer = new byte[1024];

  public int encode(char[] src, int off, int len, byte[] dst, int dstOff) throws DecodeException
  {
    // The buffer's position counts from the array start, so the result subtracts dstOff: with
    // dstOff 10 and four bytes written the position is 14 and 4 is returned.
    ByteBuffer out = ByteBuffer.wrap(dst, dstOff, dst.length - dstOff);
    // Reset clears the flushed state the previous call left, in which a second encode would throw.
    encoder.reset();
    check(encoder.encode(CharBuffer.wrap(src, off, len), out, true));
    check(encoder.flush(out));
    return out.position() - dstOff;
  }

  public int decode(byte[] src, int off, int len, char[] dst, int dstOff) throws DecodeException
  {
    CharBuffer out = CharBuffer.wrap(dst, dstOff, dst.length - dstOff);
    decoder.reset();
    check(decoder.decode(ByteBuffer.wrap(src, off, len), out, true));
    check(decoder.flush(out));
    return out.position() - dstOff;
  }

  private static void check(CoderResult result) throws DecodeException
  {
    // Overflow means dst ran out of room; it is raised like a coding error, while underflow is the
    // normal result.
    if (result.isError() || result.isOverflow())
    {
      try
      {
        result.throwException();
      }
      catch (CharacterCodingException e)
      {
        throw new DecodeException(e.toString());
      }
    }
  }

  public int maxBytesPerChar()
  {
    return 3;
  }

  public int maxCharsPerByte()
  {
    return 1;
  }

  public byte[] getByteBuffer(int minSize)
  {
    // The buffer only grows, and a new one starts empty, so callers cannot rely on earlier
    // contents.
    if (byteBuffer.length < minSize)
      byteBuffer = new byte[minSize];
    return byteBuffer;
  }
}
