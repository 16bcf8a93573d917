package com.ellefen.cloud.message;

import com.ellefen.jdbc.ddhybrid.util.Codec;
import com.ellefen.jdbc.ddhybrid.util.DecodeException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * This class takes an {@link java.io.InputStream} of bytes and exposes them as higher level datatypes.
 *
 */
public class MessageInputStream implements MessageInput{
	private static final String END_OF_STREAM_MESSAGE = "unexpected end of stream reached";

	private final Codec converter;
	/**
	 * Shared scratch space for readLong, readPackedLong and string bytes. It starts at 32768 bytes
	 * and fillBuffer may grow it, so data read into it is valid only until the next read.
	 */
	private byte[] buffer = new byte[1024<<5];
	/**
	 * Decode target for strings. readStringRef grows it when a string could decode to more chars
	 * than fit.
	 */
	private char[] charBuffer = new char[1024<<5];
	private InputStream inputStream;
	private int bytesRead;

	/**
	 * Values -3..236 take one byte, stored as value + 0x13 (0x10..0xFF). That leaves bytes
	 * 0x00..0x0F free to act as tags for the wider forms. This must match
	 * MessageOutputStream.MAX_SMALL_INT.
	 */
	public static final int MAX_SMALL_INT = 0xEC;
	static final int MIN_SMALL_INT = -3;
	/**
	 * Added to the packed value for storage, then subtracted again when decoded
	 */
	static final int SMALL_INT_OFFSET = 0x13;
	/**
	 * Maximum value stored on two bytes
	 */
	static final int MAX_TWO_BYTE_INT = 0x01EC;
	/**
	 * Maximum value stored on three bytes
	 */
	static final int MAX_THREE_BYTE_INT = 0x0101EC;
	/**
	 * Maximum value stored on four bytes
	 */
	static final int MAX_FOUR_BYTE_INT = 0x010101EC;

	/**
	 * Each tier's bound is the bound below plus 2^(8*n), and a tier stores value minus (bound
	 * below + 1), so no two tiers overlap. For example, MAX_FOUR_BYTE_LONG = MAX_FOUR_BYTE_INT +
	 * 2^32.
	 */
	static final long MAX_FOUR_BYTE_LONG = 0x01010101ECL;
	static final long MAX_FIVE_BYTE_LONG = 0x0101010101ECL;
	static final long MAX_SIX_BYTE_LONG = 0x010101010101ECL;
	static final long MAX_SEVEN_BYTE_LONG = 0x01010101010101ECL;

	/**
	 * Indexed by tag - 4 in readPackedLong, so the order must follow tags 0x04..0x07.
	 */
	static final long[] LONG_OFFSETS = {MAX_FOUR_BYTE_LONG, MAX_FIVE_BYTE_LONG, MAX_SIX_BYTE_LONG, MAX_SEVEN_BYTE_LONG};

	/**
	 * Negative tiers work on the magnitude. Tag 0x08 holds 4..259 (0x0103) as magnitude - 4, and
	 * each further tier adds 2^(8*n).
	 */
	static final int MAX_NEG_TWO_BYTE_INT = 0x0103;
	static final int MAX_NEG_THREE_BYTE_INT = 0x010103;
	static final int MAX_NEG_FOUR_BYTE_INT = 0x01010103;

	static final long MAX_NEG_FOUR_BYTE_LONG = 0x0101010103L;
	static final long MAX_NEG_FIVE_BYTE_LONG = 0x010101010103L;
	static final long MAX_NEG_SIX_BYTE_LONG = 0x01010101010103L;
	static final long MAX_NEG_SEVEN_BYTE_LONG = 0x0101010101010103L;

	/**
	 * Indexed by tag - 12 in readPackedLong, so the order must follow tags 0x0C..0x0F.
	 */
	static final long[] NEG_LONG_OFFSETS = {MAX_NEG_FOUR_BYTE_LONG, MAX_NEG_FIVE_BYTE_LONG, MAX_NEG_SIX_BYTE_LONG, MAX_NEG_SEVEN_BYTE_LONG};

	public MessageInputStream(Codec converter){
		super();
		this.converter = converter;
	}

	/**
	 * Resets the byte count. Must be called before any read, and again after close.
	 */
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
		bytesRead = 0;
	}

	/**
	 * Reads a boolean value from the message
	 *
	 * @return        The next element in the message
	 */
	@Override
	public boolean readBoolean() throws IOException {
		int ch = inputStream.read();
		bytesRead += 1;
		if (ch < 0) {
			throw new EOFException(END_OF_STREAM_MESSAGE);
		}
		return (ch != 0);
	}

	/**
	 * Reads an 8 bit signed integer from the message
	 *
	 * @return        The next element in the message
	 */
	@Override
	public byte readByte() throws IOException {
		int ch = inputStream.read();
		bytesRead += 1;
		if (ch < 0) {
			throw new EOFException(END_OF_STREAM_MESSAGE);
		}
		return (byte)(ch);
	}

    @Override
    public int readUnsignedByte() throws IOException {
	int ch = inputStream.read();
	bytesRead += 1;
	if (ch < 0) {
	    throw new EOFException(END_OF_STREAM_MESSAGE);
	}
	return ch;
    }

	/**
	 *    Reads a 16 bit signed integer from the message.
	 *
	 *    @return        The next element in the message
	 */
	@Override
	public short readShort() throws IOException {
		int ch1 = inputStream.read();
		int ch2 = inputStream.read();
		bytesRead += 2;
		// read() returns -1 at end of stream, so OR-ing both results is negative if either byte is
		// missing.
		if ((ch1 | ch2) < 0)
			throw new EOFException(END_OF_STREAM_MESSAGE);
		return (short)((ch1 << 8) + ch2);
	}

	/**
	 *    Reads a 32 bit signed integer from the message.
	 *
	 *    @return        The next element in the message
	 */
	@Override
	public int readInt() throws IOException {
		int ch1 = inputStream.read();
		int ch2 = inputStream.read();
		int ch3 = inputStream.read();
		int ch4 = inputStream.read();
		bytesRead += 4;
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException(END_OF_STREAM_MESSAGE);
		}
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

	/**
	 * Decodes an int encoded with {@link #readPackedInt()} format
	 *
	 * @param type Encoding type, as read in {@link #readPackedInt()}
	 * @return The decoded integer
	 * @throws java.io.IOException for the same reasons that {@link #readPackedInt()} would
	 */
	private int decodeCompressedInt(int type) throws IOException {
		int ret;
		// Tags 0x00..0x03 hold positives above 236 and read tag+1 more bytes. Tags 0x08..0x0B hold
		// negatives below -3 and read tag-7 bytes. The tier base is then added or subtracted; for
		// example, 08 06 gives -4 - 6 = -10.
		if (type > 0x07) {
			if (type == 0x08) {
				ret = -0x04 - readUnsignedByte();
			} else if (type == 0x09) {
				ret = -(0x0104) - ((readUnsignedByte() << 8) + (readUnsignedByte()));
			} else if (type == 0x0A) {
				ret = -(0x010104) - ((readUnsignedByte() << 16) + (readUnsignedByte() << 8) + (readUnsignedByte()));
			} else if (type == 0x0B) {
				ret = -(0x01010104) - ((readUnsignedByte() << 24) + (readUnsignedByte() << 16) + (readUnsignedByte() << 8) + (readUnsignedByte()));
			} else {
				throw new IOException("overflow reading compressed integer - length = " + type);
			}
		} else if (type == 0x00) {
			ret = 0xED + readUnsignedByte();
		} else if (type == 0x01) {
			ret = 0x01ED + ((readUnsignedByte() << 8) + (readUnsignedByte()));
		} else if (type == 0x02) {
			ret = 0x0101ED + ((readUnsignedByte() << 16) + (readUnsignedByte() << 8) + (readUnsignedByte()));
		} else if (type == 0x03) {
			// Only values up to Integer.MAX_VALUE decode correctly here. A tag-0x03 value written
			// by writeCompressedLong above that range wraps, so it must be read with
			// readPackedLong.
			ret = 0x010101ED + ((readUnsignedByte() << 24) + (readUnsignedByte() << 16) + (readUnsignedByte() << 8) + (readUnsignedByte()));
		} else {
			throw new IOException("overflow reading compressed integer - length = " + type);
		}
		return ret;
	}

	/**
	 *    Reads an int in an 'encoded' format which requires less bytes
	 *
	 *    @return    The encoded integer
	 */
	@Override
	public int readPackedInt() throws IOException {
		int ch = readUnsignedByte();
		// Bytes 0x10..0xFF are whole values: 0x13 reads as 0, 0x10 as -3, and 0xFF as 236.
		if (ch >= 0x10) {
			return ch - SMALL_INT_OFFSET;
		} else {
			return decodeCompressedInt(ch);
		}
	}

	/**
	 * Reads a 64bit signed integer from the message
	 *
	 * @return The next element from the message
	 */
	@Override
	public long readLong() throws IOException {
		readBytes(buffer, 0, 8);
		// Only byte 0 keeps its sign; the other bytes are masked to 0..255. Bytes 1..4 are cast to
		// long first, because an int shift of 24 or more would reach the sign bit.
		return (((long) buffer[0] << 56) +
				((long) (buffer[1] & 255)<< 48) +
				((long) (buffer[2] & 255)<< 40) +
				((long) (buffer[3] & 255)<< 32) +
				((long) (buffer[4] & 255)<< 24) +
				((buffer[5] & 255)<< 16) +
				((buffer[6] & 255)<< 8) +
				((buffer[7] & 255)));
	}

	/**
	 * Reads a 64bit signed integer from the message, assuming it was encoded using {@link MessageOutputStream#writeCompressedLong(long)}
	 *
	 * @return    The next element from the message
	 */
    @Override
	public long readPackedLong() throws IOException {
		int contents = readUnsignedByte();
		if (contents >= 0x10) {
			return contents - SMALL_INT_OFFSET;
		} else {
			// Tags 0..2 and 8..10 only ever hold int-range values, so they share the int decoder.
			// Tags 3 and 11 stay here because the long writer fills their whole unsigned 32-bit
			// range, which would overflow an int.
			if (contents <= 2 || (contents >= 8 && contents <= 10)) {
				return decodeCompressedInt(contents);
			} else {
				long val;
				if (contents <= 7) {
					byte[] buff = buffer;
					// A positive tag t is followed by t+1 bytes. The last four form val, and the
					// t-3 leading bytes form the high part num.
					readBytes(buff, 0, contents + 1);
					val = buff[contents - 3];
					for (int ii = contents - 2; ii <= contents; ii++) {
						val = (val << 8) + (buff[ii] & 0xff);
					}
					// Drops the sign extension from the first low byte, leaving an unsigned 32-bit
					// remainder. Example: 03 FE FE FE 13 gives 0xFEFEFE13 + 0x010101ED = 2^32.
					val &= 0xFFFFFFFFL;
					if (contents == 3) {
						val += MAX_FOUR_BYTE_INT + 1;
					} else {
						long num = buff[0] & 0xff;
						for (int ii = 1; ii <= contents - 4; ii++) {
							num = (num << 8) + (buff[ii] & 0xff);
						}
						val += (num << 32) + LONG_OFFSETS[contents - 4] + 1;
					}
				} else {
					byte[] buff = buffer;
					// A negative tag t is followed by t-7 bytes: tag 11 carries 4 bytes and tag 15
					// carries 8.
					readBytes(buff, 0, contents - 7);
					val = buff[contents - 11];
					for (int ii = contents - 10; ii <= contents - 8; ii++) {
						val = (val << 8) + (buff[ii] & 0xff);
					}
					val &= 0xFFFFFFFFL;
					if (contents == 11) {
						// Example: 0B FE FE FE FC gives -(0x01010104) - 0xFEFEFEFC = -2^32.
						val = -(MAX_NEG_FOUR_BYTE_INT + 1) - val;
					} else {
						long num = buff[0] & 0xff;
						for (int ii = 1; ii <= contents - 12; ii++) {
							num = (num << 8) + (buff[ii] & 0xff);
						}
						val = -NEG_LONG_OFFSETS[contents - 12] - 1 - (num << 32) - val;
					}
				}
				return val;
			}
		}
	}

	/**    Reads a 64bit floating point value from the message */
	@Override
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	/**    Reads a 32bit floating point value from the message */
	@Override
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	/**    Reads a string of the given byte length from the message */
	@Override
	public String readStringRef(int ref) throws IOException, DecodeException {
		// A length of -1 marks null, as writeString writes it for a null string.
		if (ref == NULL) {
			return null;
		}
		if (ref == 0) {
			return "";
		}
		if (ref < 0) {
			throw new IOException("invalid string length: " + ref);
		}
		// ref counts encoded bytes, not chars.
		fillBuffer(ref);
		// Worst-case char count, computed in long so a large ref cannot overflow. Example: ref
		// 40000 at one char per byte grows the buffer to 40960, the next multiple of 1024. The
		// size is capped at Integer.MAX_VALUE - 8.
		long reqd = (long) ref * converter.maxCharsPerByte();
		if (charBuffer.length < reqd) {
			charBuffer = new char[(int) Math.min(((reqd + 1023)/1024)*1024, Integer.MAX_VALUE - 8)];
		}
		int len = converter.decode(buffer, 0, ref, charBuffer, 0);
		return new String(charBuffer,0,len);
	}

	/** Reads len bytes into the buffer, growing it only as the data arrives */
	private void fillBuffer(int len) throws IOException {
		int filled = 0;
		while (filled < len) {
			// Grows only once full, doubling but never past len, so a huge bogus length hits end
			// of stream before all that memory is taken. Example: for len 100000 the buffer goes
			// 32768, 65536, 100000.
			if (buffer.length == filled) {
				buffer = Arrays.copyOf(buffer, (int) Math.min((long) len, Math.max(2L * buffer.length, 1024L)));
			}
			int chunk = Math.min(len - filled, buffer.length - filled);
			readBytes(buffer, filled, chunk);
			filled += chunk;
		}
	}

	/** Reads a string from the message. First reads a compressed int length, then returns that many bytes*/
	@Override
	public String readString() throws IOException {
		try {
			// The length prefix is a packed int, so -1 yields null and 0 an empty string.
			return readStringRef(readPackedInt());
		} catch (DecodeException e) {
            // Only the DecodeException's message is kept.
            throw new IOException(e.getMessage());
		}
	}

	/**    Reads an array of bytes from the message */
    @Override
    public void readBytes(byte[] byteRet, int off, int len) throws IOException {

		int i = 0;
		int j;
		// InputStream.read may return fewer bytes than asked, so this loops until len is reached.
		// End of stream before that throws EOFException.
		while (i < len) {
			j = inputStream.read(byteRet, off+i, len-i);
			if (j < 0) {
				throw new EOFException();
			}
			i += j;
			bytesRead += j;
		}
	}
	
	/**
	 * Makes a single read that may return fewer than len bytes, or -1 at end of stream. Only bytes
	 * actually read are counted.
	 */
	public int read(byte[] byteRet, int off, int len) throws IOException {

		int i;
		i = inputStream.read(byteRet, off, len);
		if (i > 0) {
			bytesRead += i;
		}
		return i;
	}

	/**    Closes the message and associated streams */
	@Override
	public void close() throws IOException {
		// After this, setInputStream must be called before the next read.
		inputStream.close();
		inputStream = null;
	}

	@Override
	public Codec getCodec() {
		return converter;
	}

	@Override
	public int getBytesRead() {
		return bytesRead;
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}
