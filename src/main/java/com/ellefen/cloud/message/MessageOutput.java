/*
 * Declares the write side of a binary message format: fixed-width and compressed numbers, strings,
 * raw bytes and marker values, plus a byte count, the target stream and the codec used for
 * strings.
 */
package com.ellefen.cloud.message;

import com.ellefen.jdbc.ddhybrid.util.Codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This interface is used to write primitives to an output stream of bytes.
 *
 */
public interface MessageOutput
{
     int ZERO                             = 0;
     /**
      * MessageOutputStream.writeString writes NULL as the compressed length of a null string, so
      * it stays apart from zero, which marks an empty string.
      */
     int NULL                             = -1;
     int MINUS_TWO                        = -2;
     int MINUS_THREE                      = -3;
     int MINUS_FOUR                       = -4;

     void writeBoolean(boolean v) throws IOException;
     void writeShort(short v) throws IOException;
     void writeInt(int v) throws IOException;
     /**
      * Uses 1 to 5 bytes; for example 300 is above 0xEC, so it is written as 0x00 then 300 - 0xED
      * = 63.
      */
     void writeCompressedInt(int v) throws IOException;
     void writeLong(long v) throws IOException;
     void writeCompressedLong(long v) throws IOException;
     void writeByte(byte v) throws IOException;
     void writeRawByte(int v) throws IOException;
     void writeDouble(double v) throws IOException;
     void writeFloat(float v) throws IOException;
     void writeString(String v) throws IOException;

     void writeBytes(byte[] v, int offset, int length) throws IOException;

     /**
      * Markers 1, 2 and 3 write NULL, MINUS_TWO and MINUS_THREE; the Int forms stay one byte
      * because values down to -3 fit the single-byte compressed range.
      */
     void writeMarkerByte2() throws IOException;
     void writeMarkerByte1() throws IOException;
     void writeMarkerByte3() throws IOException;
     void writeMarkerInt2() throws IOException;
     void writeMarkerInt1() throws IOException;
     void writeMarkerInt3() throws IOException;

     /**
      * In MessageOutputStream this count restarts at zero on each setOutputStream call.
      */
     int getBytesWritten();
     OutputStream getOutputStream();

     void close() throws IOException;
     Codec getConverter();
}
