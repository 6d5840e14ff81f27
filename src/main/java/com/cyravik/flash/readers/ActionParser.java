/*
 * Decodes an action list in two passes. parse splits the bytes into code and data records up to
 * and including End. processRecords then turns each known code into one call on the SWFActions, in
 * list order. Codes without a case are stored but produce no call. The version decides how every
 * string is read.
 */
package com.cyravik.flash.readers;

import com.cyravik.flash.SWFActionCodes;
import com.cyravik.flash.interfaces.SWFActions;
import com.cyravik.io.InStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads an action list into records and hands them to a SWFActions.
 */
public class ActionParser implements SWFActionCodes {
	protected SWFActions actions;
	/**
	 * Passed to every readString call to pick the string encoding.
	 */
	protected int version;
	protected int blockDepth;

	public ActionParser(SWFActions actions, int version) {
		this.actions = actions;
		this.version = version;
	}

	/**
	 * Reads the records up to and including the End record.
	 */
	public void parse(byte[] bytes) throws IOException {
		InStream in = new InStream(bytes);
		Vector records = new Vector();
		ActionRecord rec;
		do {
			rec = new ActionRecord();
			rec.code = in.readUI8();
			// Example: bytes 96 05 00 give code 0x96 and the 5 data bytes that follow. Codes 0x80
			// and up have a UI16 length and that many data bytes. Below that the record is the
			// code byte alone, and data stays null.
			if (rec.code >= 0x80) rec.data = in.read(in.readUI16());
			records.addElement(rec);
		} while (rec.code != END);
		processRecords(records);
	}

	protected void processRecords(Vector records) throws IOException {
		for (Enumeration recordEnum = records.elements(); recordEnum.hasMoreElements();) {
			ActionRecord rec = (ActionRecord) recordEnum.nextElement();
			// Single-byte records get no stream; only the data-carrying cases below read from in.
			InStream in = rec.data == null ? null : new InStream(rec.data);
			switch (rec.code) {
			case GOTO_FRAME: this.actions.gotoFrame(in.readUI16()); break;
			case GOTO_LABEL: this.actions.gotoFrame(in.readString(this.version)); break;
			// Only bit 0 of the flags byte is used, as the play flag.
			case GOTO_FRAME_2: this.actions.gotoFrame((in.readUI8() & 1) != 0); break;
			case PLAY: this.actions.play(); break;
			case STOP: this.actions.stop(); break;
			case NEXT_FRAME: this.actions.nextFrame(); break;
			case PREV_FRAME: this.actions.prevFrame(); break;
			case END: this.actions.end(); break;
			case CONSTANT_POOL: parseLookupTable(in); break;
			// One Push can hold several values, so the record's data length bounds the value loop.
			case PUSH: parsePush(rec.data.length, in); break;
			case CALL_METHOD: this.actions.callMethod(); break;
			}
		}
	}

	protected void parseLookupTable(InStream in) {
		// A UI16 count, then that many null-terminated strings.
		String[] values = new String[in.readUI16()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readString(this.version);
		}
		this.actions.lookupTable(values);
	}

	/**
	 * Strings and constant pool references are handed on; the other value types are read past.
	 */
	protected void parsePush(int length, InStream in) {
		// Each value is a type byte and its payload, and the loop stops once the read position
		// reaches the data length. Example: 00 "end" 00 07 01 00 00 00 hands on "end", then skips
		// the 4-byte integer.
		while (in.getBytesRead() < length) {
			switch (in.readUI8()) {
			case 0: this.actions.push(in.readString(this.version)); break;
			// Type 8 is a one-byte pool index and type 9 a two-byte one; both go to lookup.
			case 8: this.actions.lookup(in.readUI8()); break;
			case 9: this.actions.lookup(in.readUI16()); break;
			case 4: case 5: in.read(1); break; // register, boolean
			case 1: case 7: in.read(4); break; // float, integer
			case 6: in.read(8); break; // double
			}
		}
	}

	/**
	 * One raw record: its code and, for codes 0x80 and up, its data bytes.
	 */
	public static class ActionRecord {
		public int code;
		public byte[] data;
		public String label;
		public int blockDepth;
	}
}
