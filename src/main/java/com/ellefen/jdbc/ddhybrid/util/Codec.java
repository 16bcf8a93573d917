package com.ellefen.jdbc.ddhybrid.util;

/**
 * Converts between chars and the bytes of one character set.
 */
public interface Codec
{
  /** Encodes len chars from src at off into dst at dstOff; returns the bytes written. */
  int encode(char[] src, int off, int len, byte[] dst, int dstOff) throws DecodeException;

  /** Decodes len bytes from src at off into dst at dstOff; returns the chars written. */
  int decode(byte[] src, int off, int len, char[] dst, int dstOff) throws DecodeException;

  int maxBytesPerChar();

  int maxCharsPerByte();

  /** A scratch buffer of at least minSize bytes, reused between calls. */
  byte[] getByteBuffer(int minSize);
}
