/*
 * Reading side used by every readFields method here. It offers fixed-width and packed numeric
 * reads, strings and raw byte ranges, plus access to a codec and a running count of bytes
 * consumed.
 */
package com.ellefen.cloud.message;

import com.ellefen.jdbc.ddhybrid.util.Codec;
import com.ellefen.jdbc.ddhybrid.util.DecodeException;

import java.io.IOException;

public interface MessageInput
{
  public static final int NOT_NULL      =  0;
  public static final int NULL          = -1;
  public static final int NULL_STRING   = -2;
  public static final int NULL_BYTES    = -3;
  public static final int NULL_OBJECT   = -4;

  public boolean readBoolean() throws IOException;
  public byte readByte() throws IOException;
  /**
   * The messages here pair this with writeRawByte for single-byte fields such as quoteMode and
   * platformId, which yields values from 0 to 255.
   */
  public int readUnsignedByte() throws IOException;
  public short readShort() throws IOException;
  public int readInt() throws IOException;
  /**
   * The messages here pair this with MessageOutput.writeCompressedInt, and pair readPackedLong
   * with writeCompressedLong.
   */
  public int readPackedInt() throws IOException;
  public long readLong() throws IOException;
  public long readPackedLong() throws IOException;
  public double readDouble() throws IOException;
  public float readFloat() throws IOException;
  public String readString() throws IOException;
  public String readStringRef(int length) throws IOException, DecodeException;
  public void readBytes(byte[] b, int off, int len) throws IOException;

  public Codec getCodec();
  
  public int getBytesRead();
  public void close() throws IOException;
}
