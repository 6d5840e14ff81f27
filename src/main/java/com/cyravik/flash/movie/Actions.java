package com.cyravik.flash.movie;

import com.cyravik.flash.interfaces.SWFActions;
import com.cyravik.flash.readers.ActionParser;

import java.io.IOException;

/**
 * An action list of a frame or of a button condition, kept as its bytes.
 */
public class Actions {
	protected int conditions;
	protected int flashVersion;
	protected byte[] bytes;

	public Actions(int conditions, int flashVersion) {
		this.conditions = conditions;
		this.flashVersion = flashVersion;
	}

	/**
	 * Constructor for an empty set of actions
	 */
	public Actions(int flashVersion) {
		this(0, flashVersion);
	}

	public int getConditions() {
		return this.conditions;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public void copyBytes(Actions actions) {
		this.bytes = actions.bytes;
	}

	public void write(SWFActions actions) throws IOException {
		actions.start(this.conditions);
		new ActionParser(actions, this.flashVersion).parse(this.bytes);
		actions.done();
	}
}
