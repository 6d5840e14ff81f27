package com.cyravik.flash.movie;

import java.util.TreeMap;

/**
 * The main timeline of a SWF file.
 */
public class Movie {
	protected int version;
	protected TreeMap frames = new TreeMap();

	public Movie(int version) {
		this.version = version;
	}

	/**
	 * Frame numbers to Frames, in frame order.
	 */
	public TreeMap getFrames() {
		return this.frames;
	}

	public int getVersion() {
		return this.version;
	}
}
