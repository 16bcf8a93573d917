package com.ellefen.cloud.message;

import com.ellefen.jdbc.ddhybrid.util.DecodeException;
import com.ellefen.jdbc.ddhybrid.util.Codec;
import com.ellefen.jdbc.ddhybrid.util.StringInternals;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class takes higher level datatypes and writes them as a stream of bytes to an output stream
 *
 */
public class MessageOutputStream implements MessageOutput{
	private final Codec converter;
	/**
	 * Scratch space for writeLong and the compressed forms, which need at most 9 bytes. It is
	 * shared between calls, so one instance must not be written from several threads at once.
	 */
	private byte[] buffer = new byte[16];
	private OutputStream out;
	private int bytesWritten;
	/**
	 * Maximum value stored on a single byte. Encoded by adding {@link MessageInputStream#SMALL_INT_OFFSET}
	 */
	public static final int MAX_SMALL_INT = 0xEC;
	/**
	 * Converter is the main method of serialization/unserialization
	 * @param converter
	 */
	public MessageOutputStream(Codec converter) {
		super();
		this.converter = converter;
	}

	/**
	 * Sets an output stream to which data is actually written. Can be change at will. Must be set before use
	 * @param out
	 */
	public void setOutputStream(OutputStream out) {
		// Resetting here makes getBytesWritten count per stream. A stream must be set before any
		// write.
		bytesWritten = 0;
		this.out = out;
	}

	@Override
	public Codec getConverter() {
		return converter;
	}

	/**
	 * Writes a boolean to the message
	 * @param b
	 * @throws java.io.IOException
	 */
	@Override
	public void writeBoolean(boolean b) throws IOException {
		out.write(b?1:0);
		bytesWritten += 1;
	}

	/**
	 * Writes lower 16 bits of b to message
	 * @param s
	 * @throws IOException
	 */
	@Override
	public void writeShort(short s) throws IOException {
        // >>> works on the short promoted to int, and the mask keeps one byte. High byte first, as
        // readShort expects.
        out.write((s >>> 8) & 0xFF);
        out.write((s >>> 0) & 0xFF);
        bytesWritten += 2;
    }

	/**    Wite the low 32 bits of _int to the message */
	@Override
	public void writeInt(int i) throws IOException {
		out.write((i >>> 24) & 0xFF);
		out.write((i >>> 16) & 0xFF);
		out.write((i >>>  8) & 0xFF);
		out.write((i >>>  0) & 0xFF);
		bytesWritten += 4;
	}

	/**    Write the full 64 bits of _long to the message */
	@Override
	public void writeLong(long l) throws IOException {
		// Most significant byte first, matching MessageInputStream.readLong.
		buffer[0] = (byte)(l >>> 56);
		buffer[1] = (byte)(l >>> 48);
		buffer[2] = (byte)(l >>> 40);
		buffer[3] = (byte)(l >>> 32);
		buffer[4] = (byte)(l >>> 24);
		buffer[5] = (byte)(l >>> 16);
		buffer[6] = (byte)(l >>> 8);
		buffer[7] = (byte)l;
		out.write(buffer,0, 8);
		bytesWritten+=8;
	}

	/**
	 * Writes longs in encoded format to message. Encoded values will use from 1 to 9 bytes depending on passed value.
	 * Use {@link MessageInputStream#readPackedLong()} to read encoded values.
	 * @param l
	 * @throws java.io.IOException
	 */
	@Override
	public void writeCompressedLong(long l) throws IOException {
		// Uses the same one-byte range as writeCompressedInt, so small values have identical bytes
		// from either writer.
		if (l >= MessageInputStream.MIN_SMALL_INT && l <= MessageInputStream.MAX_SMALL_INT) {
			out.write((int)l + MessageInputStream.SMALL_INT_OFFSET);
			bytesWritten += 1;
		} else if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
			// Int-range longs reuse the int encoding, and readPackedLong decodes every int tag, so
			// both readers agree.
			writeCompressedInt((int)l);
		} else {
			int pos = 0;
			byte[] img = buffer;
			// l is outside int range here, so only tags 0x03..0x07 and 0x0B..0x0F occur. A
			// positive tag t carries t+1 bytes of l minus (bound below + 1).
			if (l > 0) {
				if (l <= MessageInputStream.MAX_FOUR_BYTE_LONG) {
					// The result fits in 32 unsigned bits, and the int cast keeps those bits.
					// Example: l = 2^32 gives 0xFEFEFE13, written as 03 FE FE FE 13.
					int val = (int)(l - (MessageInputStream.MAX_FOUR_BYTE_INT + 1));
					img[pos++] = 0x03;
					img[pos++] = (byte)(val >> 24);
					img[pos++] = (byte)(val >> 16);
					img[pos++] = (byte)(val >> 8);
					img[pos++] = (byte)val;
				} else if (l <= MessageInputStream.MAX_FIVE_BYTE_LONG) {
					long val = l - (MessageInputStream.MAX_FOUR_BYTE_LONG + 1);
					img[pos++] = 0x04;
					img[pos++] = (byte)(val >> 32);
					img[pos++] = (byte)(val >> 24);
					img[pos++] = (byte)(val >> 16);
					img[pos++] = (byte)(val >> 8);
					img[pos++] = (byte)val;
				} else if (l <= MessageInputStream.MAX_SIX_BYTE_LONG) {
					long val = l - (MessageInputStream.MAX_FIVE_BYTE_LONG + 1);
					img[pos++] = 0x05;
					img[pos++] = (byte)(val >> 40);
					img[pos++] = (byte)(val >> 32);
					img[pos++] = (byte)(val >> 24);
					img[pos++] = (byte)(val >> 16);
					img[pos++] = (byte)(val >> 8);
					img[pos++] = (byte)val;
				} else if (l <= MessageInputStream.MAX_SEVEN_BYTE_LONG) {
					long val = l - (MessageInputStream.MAX_SIX_BYTE_LONG + 1);
					img[pos++] = 0x06;
					img[pos++] = (byte)(val >> 48);
					img[pos++] = (byte)(val >> 40);
					img[pos++] = (byte)(val >> 32);
					img[pos++] = (byte)(val >> 24);
					img[pos++] = (byte)(val >> 16);
					img[pos++] = (byte)(val >> 8);
					img[pos++] = (byte)val;
				} else {
					// Above MAX_SEVEN_BYTE_LONG all 8 payload bytes are used, 9 with the tag.
					long val = l - (MessageInputStream.MAX_SEVEN_BYTE_LONG + 1);
					img[pos++] = 0x07;
					img[pos++] = (byte)(val >> 56);
					img[pos++] = (byte)(val >> 48);
					img[pos++] = (byte)(val >> 40);
					img[pos++] = (byte)(val >> 32);
					img[pos++] = (byte)(val >> 24);
					img[pos++] = (byte)(val >> 16);
					img[pos++] = (byte)(val >> 8);
					img[pos++] = (byte)val;
				}
			} else {
				long abs = -l;
				if (abs > 0) {
					if (abs <= MessageInputStream.MAX_NEG_FOUR_BYTE_LONG) {
						// Example: l = -2^32 gives abs 2^32 and val 0xFEFEFEFC, written as 0B FE
						// FE FE FC.
						int val = (int)(abs - (MessageInputStream.MAX_NEG_FOUR_BYTE_INT + 1));
						img[pos++] = 0x0B;
						img[pos++] = (byte)(val >> 24);
						img[pos++] = (byte)(val >> 16);
						img[pos++] = (byte)(val >> 8);
						img[pos++] = (byte)val;
					} else if (abs <= MessageInputStream.MAX_NEG_FIVE_BYTE_LONG) {
						long val = abs - (MessageInputStream.MAX_NEG_FOUR_BYTE_LONG + 1);
						img[pos++] = 0x0C;
						img[pos++] = (byte)(val >> 32);
						img[pos++] = (byte)(val >> 24);
						img[pos++] = (byte)(val >> 16);
						img[pos++] = (byte)(val >> 8);
						img[pos++] = (byte)val;
					} else if (abs <= MessageInputStream.MAX_NEG_SIX_BYTE_LONG) {
						long val = abs - (MessageInputStream.MAX_NEG_FIVE_BYTE_LONG + 1);
						img[pos++] = 0x0D;
						img[pos++] = (byte)(val >> 40);
						img[pos++] = (byte)(val >> 32);
						img[pos++] = (byte)(val >> 24);
						img[pos++] = (byte)(val >> 16);
						img[pos++] = (byte)(val >> 8);
						img[pos++] = (byte)val;
					} else if (abs <= MessageInputStream.MAX_NEG_SEVEN_BYTE_LONG) {
						long val = abs - (MessageInputStream.MAX_NEG_SIX_BYTE_LONG + 1);
						img[pos++] = 0x0E;
						img[pos++] = (byte)(val >> 48);
						img[pos++] = (byte)(val >> 40);
						img[pos++] = (byte)(val >> 32);
						img[pos++] = (byte)(val >> 24);
						img[pos++] = (byte)(val >> 16);
						img[pos++] = (byte)(val >> 8);
						img[pos++] = (byte)val;
					} else {
						long val = abs - (MessageInputStream.MAX_NEG_SEVEN_BYTE_LONG + 1);
						img[pos++] = 0x0F;
						img[pos++] = (byte)(val >> 56);
						img[pos++] = (byte)(val >> 48);
						img[pos++] = (byte)(val >> 40);
						img[pos++] = (byte)(val >> 32);
						img[pos++] = (byte)(val >> 24);
						img[pos++] = (byte)(val >> 16);
						img[pos++] = (byte)(val >> 8);
						img[pos++] = (byte)val;
					}
				} else {
					// Long.MIN_VALUE cannot be negated, so abs is still negative here; the
					// subtraction wraps to the remainder a magnitude of 2^63 would give.
					long val = abs - (MessageInputStream.MAX_NEG_SEVEN_BYTE_LONG + 1);
					img[pos++] = 0x0F;
					img[pos++] = (byte)(val >> 56);
					img[pos++] = (byte)(val >> 48);
					img[pos++] = (byte)(val >> 40);
					img[pos++] = (byte)(val >> 32);
					img[pos++] = (byte)(val >> 24);
					img[pos++] = (byte)(val >> 16);
					img[pos++] = (byte)(val >> 8);
					img[pos++] = (byte)val;
				}
			}
			// Sends tag and payload in one write from the scratch buffer.
			out.write(img, 0, pos);
			bytesWritten += pos;
		}
	}

	/**
	 * Writes a signed 8 bit int to the message
	 * @param b
	 * @throws java.io.IOException
	 */
	@Override
	public void writeByte(byte b) throws IOException {
		// OutputStream.write(int) keeps the low 8 bits, so negative bytes go out as 0x80..0xFF.
		out.write(b);
		bytesWritten += 1;
	}

	/**
	 * Writes a raw byte to the message
	 * @param b
	 * @throws java.io.IOException
	 */
	@Override
	public void writeRawByte(int b) throws IOException {
		out.write(b);
		bytesWritten += 1;
	}

	/**    Writes a 64bit precision floating point value to the message */
	@Override
	public void writeDouble(double d) throws IOException {
		writeLong(Double.doubleToLongBits(d));
	}

	/**    Writes a 32bit precision floating point value to the message */
	@Override
	public void writeFloat(float f) throws IOException {
		writeInt(Float.floatToIntBits(f));
	}

	/**
	 * Writes a string to message
	 * @param s
	 * @throws IOException
	 */
	@Override
	public void writeString(String s) throws IOException {
		// Null is written as length -1 and an empty string as length 0, with no bytes after;
		// readStringRef maps both back.
		if (s == null) {
			writeCompressedInt(NULL);
		} else {
			int length = s.length();
			if (length == 0) {
				writeCompressedInt(0);
			} else {
				try {
					char[] chars = StringInternals.getChars(s);
					int offset = StringInternals.getOffset(s);

					// This is a worst-case size for the encode buffer only. The prefix written is
					// len, the actual byte count, which readStringRef reads.
					int maxLen = length * converter.maxBytesPerChar();
					byte[] buf = converter.getByteBuffer(maxLen);
					int len = converter.encode(chars, offset, length, buf, 0);
					// The prefix must come before the bytes and count bytes, not chars.
					writeCompressedInt(len);
					out.write(buf,0,len);
					bytesWritten += len;
				} catch (DecodeException e) {
					throw new IOException(e.getMessage());
				}
			}
		}
	}


	/**    Writes the passed array of bytes to the message */
	@Override
	public void writeBytes(byte[] byteRet, int offset, int length) throws IOException {
		out.write(byteRet,offset,length);
		bytesWritten += length;
	}


	/**
	 * Writes int to message in compressed format. Encoded values will occupy 1 to 5 bytes depending on number of significant bits in passed value.
	 * Use {@link MessageInputStream#readPackedInt()} to retrieve encoded value.
	 * @param i
	 * @throws java.io.IOException
	 */
	@Override
	public void writeCompressedInt(int i) throws IOException {
		if (i >= MessageInputStream.MIN_SMALL_INT && i <= MessageInputStream.MAX_SMALL_INT) {
			// Example: 0 goes out as 0x13, -3 as 0x10 and 236 as 0xFF.
			out.write(i+MessageInputStream.SMALL_INT_OFFSET);
			bytesWritten += 1;
		} else {
			int pos = 0;
			byte[] img = buffer;
			if (i > 0) {
				if (i <= MessageInputStream.MAX_TWO_BYTE_INT) {
					// Values 237..492 take one byte after the tag: 300 goes out as 00 3F.
					img[pos++] = 0x00;
					img[pos++] = (byte)(i - 0xED);
				} else if (i <= MessageInputStream.MAX_THREE_BYTE_INT) {
					int val = i - (MessageInputStream.MAX_TWO_BYTE_INT + 1);
					img[pos++] = 0x01;
					img[pos++] = (byte)(val >> 8);
					img[pos++] = (byte)val;
				} else if (i <= MessageInputStream.MAX_FOUR_BYTE_INT) {
					int val = i - (MessageInputStream.MAX_THREE_BYTE_INT + 1);
					img[pos++] = 0x02;
					img[pos++] = (byte)(val >> 16);
					img[pos++] = (byte)(val >> 8);
					img[pos++] = (byte)val;
				} else {
					// Here tag 0x03 reaches only Integer.MAX_VALUE. writeCompressedLong uses the
					// same tag for a wider range.
					int val = i - (MessageInputStream.MAX_FOUR_BYTE_INT + 1);
					img[pos++] = 0x03;
					img[pos++] = (byte)(val >> 24);
					img[pos++] = (byte)(val >> 16);
					img[pos++] = (byte)(val >> 8);
					img[pos++] = (byte)val;
				}
			} else {
				// Magnitudes are stored, so tag 0x08 covers -4..-259, and -10 goes out as 08 06.
				int abs = -i;
				if (abs > 0) {
					if (abs <= MessageInputStream.MAX_NEG_TWO_BYTE_INT) {
						img[pos++] = 0x08;
						img[pos++] = (byte)(abs - 0x04);
					} else if (abs <= MessageInputStream.MAX_NEG_THREE_BYTE_INT) {
						int val = abs - (MessageInputStream.MAX_NEG_TWO_BYTE_INT + 1);
						img[pos++] = 0x09;
						img[pos++] = (byte)(val >> 8);
						img[pos++] = (byte)val;
					} else if (abs <= MessageInputStream.MAX_NEG_FOUR_BYTE_INT) {
						int val = abs - (MessageInputStream.MAX_NEG_THREE_BYTE_INT + 1);
						img[pos++] = 0x0A;
						img[pos++] = (byte)(val >> 16);
						img[pos++] = (byte)(val >> 8);
						img[pos++] = (byte)val;
					} else {
						int val = abs - (MessageInputStream.MAX_NEG_FOUR_BYTE_INT + 1);
						img[pos++] = 0x0B;
						img[pos++] = (byte)(val >> 24);
						img[pos++] = (byte)(val >> 16);
						img[pos++] = (byte)(val >> 8);
						img[pos++] = (byte)val;
					}
				} else {
					// -2^31 cannot be negated, so abs is still negative here; the subtraction wraps
					// to the same remainder a positive magnitude of 2^31 would give.
					int val = abs - (MessageInputStream.MAX_NEG_FOUR_BYTE_INT + 1);
					img[pos++] = 0x0B;
					img[pos++] = (byte)(val >> 24);
					img[pos++] = (byte)(val >> 16);
					img[pos++] = (byte)(val >> 8);
					img[pos++] = (byte)val;
				}
			}

			out.write(img,0,pos);
			bytesWritten += pos;
		}
	}


	/**    Calls the close method of the associated output stream */
	@Override
	public void close() throws IOException {
		// Flushes before closing. The stream is dropped, so setOutputStream must be called before
		// writing again.
		try {
			out.flush();
		} finally {
			out.close();
			out = null;
		}
	}

	@Override
	public OutputStream getOutputStream() {
		return out;
	}

	@Override
	public int getBytesWritten() {
		return bytesWritten;
	}

	/**
	 * Raw-byte markers: -2 goes out as 0xFE, -1 as 0xFF and -3 as 0xFD.
	 */
	@Override
	public void writeMarkerByte2() throws IOException {
		this.writeByte((byte) MINUS_TWO);
	}

	@Override
	public void writeMarkerByte1() throws IOException {
		this.writeByte((byte) NULL);
	}

	@Override
	public void writeMarkerByte3() throws IOException {
		this.writeByte((byte) MINUS_THREE);
	}

	/**
	 * Compressed markers take one byte each: -2 goes out as 0x11, -1 as 0x12 and -3 as 0x10.
	 */
	@Override
	public void writeMarkerInt2() throws IOException {
		this.writeCompressedInt(MINUS_TWO);
	}

	@Override
	public void writeMarkerInt1() throws IOException {
		this.writeCompressedInt(NULL);
	}

	@Override
	public void writeMarkerInt3() throws IOException {
		this.writeCompressedInt(MINUS_THREE);
	}
}
