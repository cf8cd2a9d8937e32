/*
 * Static helpers that read fixed-size binary fields from a stream. Strings sit in zero-terminated,
 * fixed-length slots. Numbers are little-endian, so they are read as raw bytes and decoded through
 * a ByteBuffer instead of DataInputStream's own big-endian readers.
 */
package com.zentatec.ngx.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SKStreamReader {

	private SKStreamReader() {
	}

	/**
	 * Reads at most maxSize bytes and always consumes the full slot: with maxSize 8 and bytes
	 * 'a','b',0 the loop reads 3 bytes, skips the other 5 and returns "ab". Without a zero byte,
	 * all maxSize bytes form the string, and maxSize 0 gives "".
	 */
	public static String readString(DataInputStream input, int maxSize)
			throws IOException {
		ByteArrayOutputStream strB = new ByteArrayOutputStream();
		String str;
		byte ch;
		for (int i = 0; i < maxSize; i++) {
			ch = input.readByte();
			if (ch == 0x00) { // the string has ended
				input.skipBytes(maxSize - i - 1);
				break;
			} else {
				strB.write(ch);
			}
		}
		// Bytes are gathered first and decoded as UTF-8 together, so multi-byte characters are
		// rebuilt whole; the result is interned, so equal strings share one instance.
		str = new String(strB.toByteArray(), "UTF-8");
		strB.close();
		// replace comma-below letters with their cedilla forms
		str = str.replace("\u021b", "\u0163").replace("\u021a", "\u0162").replace("\u0218", "\u015e")
				.replace("\u0219", "\u015f").intern();
		return str;
	}

	public static float readFloat(DataInputStream is) throws IOException {
		final byte[] floatLittleEndian = new byte[4];
		// readFully blocks until all 4 bytes arrive or throws EOFException.
		is.readFully(floatLittleEndian, 0, 4);
		// ByteBuffer defaults to big-endian, so the order must be set before getFloat.
		return ByteBuffer.wrap(floatLittleEndian)
				.order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}
	
	public static int readInt(DataInputStream is) throws IOException {
		final byte[] intLittleEndian = new byte[4];
		is.readFully(intLittleEndian, 0, 4);
		return ByteBuffer.wrap(intLittleEndian)
				.order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
	
	public static double readDouble(DataInputStream is) throws IOException {
		final byte[] doubleLittleEndian = new byte[8];
		is.readFully(doubleLittleEndian, 0, 8);
		return ByteBuffer.wrap(doubleLittleEndian)
				.order(ByteOrder.LITTLE_ENDIAN).getDouble();
	}

	
	public static long readInt64(DataInputStream is) throws IOException {
		final byte[] intLittleEndian = new byte[8];
		is.readFully(intLittleEndian, 0, 8);
		return ByteBuffer.wrap(intLittleEndian)
				.order(ByteOrder.LITTLE_ENDIAN).getLong();
	}

}
