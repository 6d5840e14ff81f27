package com.cyravik.flash.movie;

import java.util.TreeMap;

/**
 * A sprite, with its own frames.
 */
public class MovieClip extends Symbol {
	protected TreeMap frames = new TreeMap();

	/**
	 * Frame numbers to Frames, in frame order.
	 */
	public TreeMap getFrames() {
		return this.frames;
	}
}
