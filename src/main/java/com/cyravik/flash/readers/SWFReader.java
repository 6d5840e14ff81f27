package com.cyravik.flash.readers;

import com.cyravik.io.InStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

/**
 * Reads a SWF file, uncompressed (FWS) or zlib-compressed (CWS), and hands its tags to a SWFTagParser.
 */
public class SWFReader {
	protected SWFTagParser parser;
	protected InputStream in;

	public SWFReader(SWFTagParser parser, InputStream in) {
		this.parser = parser;
		this.in = in;
	}

	public void readFile() throws IOException {
		// signature, version and file length; in a CWS file all after them is compressed
		byte[] header = this.in.readNBytes(8);
		String signature = new String(header, StandardCharsets.ISO_8859_1);
		InputStream body = this.in;
		if (signature.startsWith("CWS")) {
			body = new InflaterInputStream(this.in);
		} else if (!signature.startsWith("FWS")) {
			throw new IOException("Not a SWF file: it starts with neither FWS nor CWS");
		}
		InStream in = new InStream(body.readAllBytes());
		// the frame rectangle, whose first 5 bits give the size of its four fields, then frame rate and count
		in.read((5 + 4 * (in.readUI8() >> 3) + 7) / 8 - 1 + 4);
		this.parser.parse(header[3] & 0xff, in);
	}
}
