/*
 * Numeric action codes that ActionParser switches on; it treats codes 0x80 and above as carrying a
 * length-prefixed data block, and lower codes as a single byte.
 */
package com.cyravik.flash;

/**
 * The action codes that ActionParser hands on.
 */
public interface SWFActionCodes {
	/**
	 * END also ends the record-reading loop in ActionParser.parse.
	 */
	public static final int END = 0x00;
	public static final int NEXT_FRAME = 0x04;
	public static final int PREV_FRAME = 0x05;
	public static final int PLAY = 0x06;
	public static final int STOP = 0x07;
	public static final int CALL_METHOD = 0x52;
	public static final int GOTO_FRAME = 0x81;
	public static final int CONSTANT_POOL = 0x88;
	public static final int GOTO_LABEL = 0x8C;
	public static final int PUSH = 0x96;
	public static final int GOTO_FRAME_2 = 0x9F;
}
