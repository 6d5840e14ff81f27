package com.cyravik.io;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the little-endian values of a SWF file from a byte array.
 */
public class InStream {
	protected byte[] bytes;
	protected int bytesRead;

	public InStream(byte[] bytes) {
		this.bytes = bytes;
	}

	public int readUI8() {
		return this.bytes[this.bytesRead++] & 0xff;
	}

	public int readUI16() {
		return readUI8() | readUI8() << 8;
	}

	public byte[] read(int length) {
		this.bytesRead += length;
		return Arrays.copyOfRange(this.bytes, this.bytesRead - length, this.bytesRead);
	}

	/**
	 * A null-terminated string: UTF-8 from SWF 6 on, a single-byte encoding before.
	 */
	public String readString(int version) {
		int start = this.bytesRead;
		while (this.bytes[this.bytesRead++] != 0);
		return new String(this.bytes, start, this.bytesRead - start - 1,
				version >= 6 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
	}

	public int getBytesRead() {
		return this.bytesRead;
	}
}
