/*
 * Builds small SWF files byte by byte in memory and reads them through SWFReader, SWFTagParser and
 * MovieBuilder into a Movie. The tests then check the flags that ViewletMovieFeaturesParser
 * reports for the main timeline and for child clips and buttons. The helpers nest: action records
 * go into DoAction tags, tags into sprites or the file body, and swf adds the header and
 * optionally deflates the body. start instead writes the file to a temporary folder and captures
 * what main prints.
 */
package com.cyravik.viewlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyravik.flash.SWFActionCodes;
import com.cyravik.flash.movie.Movie;
import com.cyravik.flash.readers.MovieBuilder;
import com.cyravik.flash.readers.SWFReader;
import com.cyravik.flash.readers.SWFTagParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewletMovieFeaturesParserTest implements SWFActionCodes {
	/**
	 * An empty ShowFrame tag: header bytes 0x40, 0x00.
	 */
	static final byte[] SHOW_FRAME = tag(1);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Integers as bytes, strings null-terminated, arrays as they are. */
	static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			// Only the low byte of an Integer is written, so multi-byte values must be given byte
			// by byte, little-endian.
			if (part instanceof Integer) out.write((Integer) part);
			else if (part instanceof String) out.writeBytes((part + "\0").getBytes(StandardCharsets.UTF_8));
			else if (part instanceof Object[]) out.writeBytes(bytes((Object[]) part));
			else out.writeBytes((byte[]) part);
		}
		return out.toByteArray();
	}

	/** A tag, with a long header for sprites and large tags. */
	static byte[] tag(int type, Object... parts) {
		byte[] body = bytes(parts);
		// The short header puts the type in the top 10 bits and the length in the low 6,
		// little-endian. Example: type 12 with a 3-byte body is 0x303, written as 0x03, 0x03.
		if (type != 39 && body.length < 63) return bytes(type << 6 | body.length, type >> 2, body);
		// A length field of 0x3f selects the 32-bit length; only its low byte is written, so
		// bodies here stay under 256 bytes.
		return bytes(type << 6 | 0x3f, type >> 2, body.length, 0, 0, 0, body);
	}

	/** An action record with data. */
	static byte[] action(int code, Object... parts) {
		byte[] data = bytes(parts);
		// The code, then a two-byte length with high byte 0, then the data.
		return bytes(code, data.length, 0, data);
	}

	static byte[] push(String... names) {
		Object[] parts = new Object[names.length * 2];
		for (int i = 0; i < names.length; i++) {
			// Type 0 marks each value as a null-terminated string.
			parts[2 * i] = 0;
			parts[2 * i + 1] = names[i];
		}
		return action(PUSH, parts);
	}

	static byte[] doAction(Object... records) {
		// The 0 after the records is the End action that closes the list.
		return tag(12, records, 0);
	}

	static byte[] sprite(int id, Object... tags) {
		// Sprite id, a two-byte frame count of 1, the inner tags, then the sprite's own End tag.
		return tag(39, id, 0, 1, 0, tags, 0, 0);
	}

	static byte[] place(int id) {
		// PlaceObject2 with flag 0x02 (character present), depth 1 and a one-byte character id
		// followed by a zero high byte.
		return tag(26, 0x02, 1, 0, id, 0);
	}

	static byte[] swf(String signature, Object... tags) throws IOException {
		// a 5-bit frame rectangle, frame rate, frame count, the tags and the End tag
		byte[] body = bytes(0, 0, 12, 1, 0, tags, 0, 0);
		// Only the body after the 8-byte header is deflated, which is the part SWFReader inflates.
		if (signature.equals("CWS")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DeflaterOutputStream zip = new DeflaterOutputStream(out);
			zip.write(body);
			zip.close();
			body = out.toByteArray();
		}
		// Version 6 makes strings UTF-8; the zero file length is never checked by SWFReader.
		return bytes(signature.getBytes(StandardCharsets.US_ASCII), 6, 0, 0, 0, 0, body);
	}

	static Movie read(byte[] swf) throws IOException {
		MovieBuilder builder = new MovieBuilder();
		new SWFReader(new SWFTagParser(builder), new ByteArrayInputStream(swf)).readFile();
		return builder.getMovie();
	}

	static ViewletMovieFeaturesParser mainTimeline(Object... tags) throws IOException {
		ViewletMovieFeaturesParser features = new ViewletMovieFeaturesParser();
		features.parseMainTimeline(read(swf("FWS", tags)));
		return features;
	}

	static ViewletMovieFeaturesParser childClips(Object... tags) throws IOException {
		ViewletMovieFeaturesParser features = new ViewletMovieFeaturesParser();
		features.parseChildClips(read(swf("FWS", tags)));
		return features;
	}

	String start(byte[] swf) throws IOException {
		File file = this.folder.newFile("movie.swf");
		Files.write(file.toPath(), swf);
		// System.out is replaced by a buffer so the output of main can be compared, and it is
		// restored in finally even when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ViewletMovieFeaturesParser.main(new String[] {file.getPath()});
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void startPrintsMainThenChildBlocksOfCompressedMovie() throws IOException {
		// The clip calls _root.prevFrame(), and the main timeline stops in frame 0 of two.
		String printed = start(swf("CWS",
				sprite(1, doAction(push("_root", "prevFrame"), CALL_METHOD), SHOW_FRAME),
				place(1), doAction(STOP), SHOW_FRAME, SHOW_FRAME));
		assertEquals(String.join(System.lineSeparator(), "-- main --------------------",
				"hasStop: true", "hasLoop: false", "hasActions: true", "hasStopAtEnd: false", "hasLoopAtEnd: false",
				"-- child -------------------", "hasStop: true", "hasLoop: true", "hasActions: true", ""), printed);
	}

	@Test
	public void fileThatIsNotASwfIsRejected() throws IOException {
		try {
			// The signature check throws before any tag is read.
			start(bytes("GIF89a"));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Not a SWF file"));
		}
	}

	@Test
	public void mainTimelineStopsBeforeLastFrameAndNotifies() throws IOException {
		// two DoAction tags in one frame, then empty frames
		ViewletMovieFeaturesParser features = mainTimeline(doAction(push("embeddedMovieFinished")),
				doAction(STOP), SHOW_FRAME, SHOW_FRAME, SHOW_FRAME);
		assertTrue(features.isHasActions());
		assertTrue(features.isHasStop());
		assertTrue(features.isHasLastFrameNotification());
		assertFalse(features.isHasStopAtEnd());
		assertFalse(features.isHasLoopAtEnd());
		assertFalse(features.isHasLoop());
	}

	@Test
	public void childClipsAndButtonsReachMainTimelineAtAnyDepth() throws IOException {
		// a clip in a clip calls _parent._parent.gotoAndStop("end"), its argument count an integer
		byte[] inner = sprite(1, doAction(action(PUSH, 0, "end", 7, 1, 0, 0, 0,
				0, "_parent", 0, "_parent", 0, "gotoAndStop"), CALL_METHOD), SHOW_FRAME);
		byte[] outer = sprite(2, place(1), SHOW_FRAME);
		// a button's second condition record calls _root.prevFrame() through a ConstantPool
		byte[] pool = action(CONSTANT_POOL, 2, 0, "_root", "prevFrame");
		// Offset 4 skips two zero bytes of character records. The first condition record has size
		// 6, so it holds 2 action bytes, Play and End. The second has size 0 and takes the rest of
		// the tag, with pool indexes 0 and 1.
		byte[] button = tag(34, 3, 0, 0, 4, 0, 0, 0, 6, 0, 1, 0, PLAY, 0,
				0, 0, 2, 0, pool, action(PUSH, 8, 0, 9, 1, 0), CALL_METHOD, 0);
		// placed by a PlaceObject3 with a class name
		ViewletMovieFeaturesParser features = childClips(inner, outer, button, place(2),
				tag(70, 0x02, 0x08, 1, 0, "Button", 3, 0), SHOW_FRAME);
		assertTrue(features.isHasStop());
		assertTrue(features.isHasLoop());
		assertTrue(features.isHasActions());
	}

	@Test
	public void stopOnLastFrameIsStopAtEndAndNoStopIsLoopAtEnd() throws IOException {
		// The stop is in frame 1, the last of two frames.
		ViewletMovieFeaturesParser features = mainTimeline(SHOW_FRAME, doAction(STOP), SHOW_FRAME);
		assertTrue(features.isHasStopAtEnd());
		assertFalse(features.isHasStop());
		assertFalse(features.isHasLoopAtEnd());
		// a gotoAndStop on the last frame stops too
		features = mainTimeline(SHOW_FRAME, doAction(action(GOTO_FRAME, 0, 0)), SHOW_FRAME);
		assertTrue(features.isHasStopAtEnd());
		assertFalse(features.isHasLoopAtEnd());
		// A single frame with no actions.
		assertTrue(mainTimeline(SHOW_FRAME).isHasLoopAtEnd());
	}

	@Test
	public void gotoFollowedByEndIsGotoAndStop() throws IOException {
		// GotoFrame 1 followed directly by End, against the same jump with a Play between.
		assertTrue(mainTimeline(doAction(action(GOTO_FRAME, 1, 0)), SHOW_FRAME, SHOW_FRAME).isHasStop());
		assertFalse(mainTimeline(doAction(action(GOTO_FRAME, 1, 0), PLAY), SHOW_FRAME, SHOW_FRAME).isHasStop());
	}

	@Test
	public void gotoAndPlayLoopsOnlyBackToAnEarlierFrame() throws IOException {
		// Frame 1 jumps back to frame 0 and plays.
		assertTrue(mainTimeline(SHOW_FRAME, doAction(action(GOTO_FRAME, 0, 0), PLAY), SHOW_FRAME, SHOW_FRAME).isHasLoop());
		// The label jump goes from frame 2 back to "start" in frame 0.
		assertTrue(mainTimeline(tag(43, "start"), SHOW_FRAME, SHOW_FRAME,
				doAction(action(GOTO_LABEL, "start"), PLAY), SHOW_FRAME).isHasLoop());
		// Here frame 1 jumps to frame 1 itself, which is not an earlier frame.
		assertFalse(mainTimeline(SHOW_FRAME, doAction(action(GOTO_FRAME, 1, 0), PLAY), SHOW_FRAME, SHOW_FRAME).isHasLoop());
	}

	@Test
	public void prevFrameLoopsOnlyOnLastFrame() throws IOException {
		// prevFrame in frame 1, the last of two, against prevFrame in frame 0 of two.
		assertTrue(mainTimeline(SHOW_FRAME, doAction(PREV_FRAME), SHOW_FRAME).isHasLoop());
		assertFalse(mainTimeline(doAction(PREV_FRAME), SHOW_FRAME, SHOW_FRAME).isHasLoop());
	}

	@Test
	public void clipCallsCountOnlyWhenTheyReachMainTimeline() throws IOException {
		// a plain stop() or gotoAndStop(1) in a clip, and _parent.stop() from a clip in a clip, stop no main timeline
		assertFalse(childClips(sprite(1, doAction(STOP), SHOW_FRAME), place(1), SHOW_FRAME).isHasStop());
		// A push of the integer 1, then GotoFrame2 with the play flag 0.
		byte[] gotoAndStop = doAction(action(PUSH, 7, 1, 0, 0, 0), action(GOTO_FRAME_2, 0));
		assertFalse(childClips(sprite(1, gotoAndStop, SHOW_FRAME), place(1), SHOW_FRAME).isHasStop());
		byte[] inner = sprite(1, doAction(push("_parent", "stop"), CALL_METHOD), SHOW_FRAME);
		assertFalse(childClips(inner, sprite(2, place(1), SHOW_FRAME), place(2), SHOW_FRAME).isHasStop());
		// The same nesting as above, with _root in place of _parent.
		inner = sprite(1, doAction(push("_root", "stop"), CALL_METHOD), SHOW_FRAME);
		assertTrue(childClips(inner, sprite(2, place(1), SHOW_FRAME), place(2), SHOW_FRAME).isHasStop());
	}
}
