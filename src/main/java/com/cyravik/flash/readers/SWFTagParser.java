package com.cyravik.flash.readers;

import com.cyravik.flash.movie.Actions;
import com.cyravik.flash.movie.Button;
import com.cyravik.flash.movie.Frame;
import com.cyravik.flash.movie.MovieClip;
import com.cyravik.io.InStream;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Decodes the tags that the movie model needs and passes over the others.
 */
public class SWFTagParser {
	protected MovieBuilder builder;
	protected int version;

	public SWFTagParser(MovieBuilder builder) {
		this.builder = builder;
	}

	/**
	 * Reads the tags of a movie into the builder's movie.
	 */
	public void parse(int version, InStream in) {
		this.version = version;
		this.builder.header(version);
		parseTags(in, this.builder.getMovie().getFrames());
	}

	/**
	 * Reads tags up to the End tag into a timeline: one Frame for every ShowFrame, numbered from 0.
	 */
	protected void parseTags(InStream in, TreeMap frames) {
		Frame frame = new Frame(0);
		int type;
		do {
			int header = in.readUI16();
			type = header >> 6;
			int length = header & 0x3f;
			if (length == 0x3f) length = in.readUI16() | in.readUI16() << 16;
			byte[] body = in.read(length);
			InStream tag = new InStream(body);
			switch (type) {
			case 1: // show frame
				frames.put(new Integer(frame.getFrameNumber()), frame);
				frame = new Frame(frames.size());
				break;
			case 12: // do action
				Actions actions = new Actions(0, this.version);
				actions.setBytes(body);
				frame.addActions(actions);
				break;
			case 43: // frame label
				frame.setLabel(tag.readString(this.version));
				break;
			case 26: // place object 2
			case 70: // place object 3
				int flags = tag.readUI8();
				int flags3 = type == 70 ? tag.readUI8() : 0;
				tag.readUI16(); // depth
				// a class name comes before the character id
				if ((flags3 & 0x08) != 0 || (flags3 & 0x10) != 0 && (flags & 0x02) != 0) tag.readString(this.version);
				if ((flags & 0x02) != 0) frame.addPlacement(this.builder.place(tag.readUI16()));
				break;
			case 39: // define sprite, with its own tags
				int id = tag.readUI16();
				tag.readUI16(); // frame count
				MovieClip clip = new MovieClip();
				parseTags(tag, clip.getFrames());
				this.builder.define(id, clip);
				break;
			case 34: // define button 2
				parseButton(tag, length);
				break;
			}
		} while (type != 0);
	}

	/**
	 * One Actions for each condition record, with its conditions.
	 */
	protected void parseButton(InStream tag, int length) {
		int id = tag.readUI16();
		tag.readUI8(); // flags
		int offset = tag.readUI16(); // from this field to the first condition record, 0 for none
		ArrayList actions = new ArrayList();
		if (offset != 0) {
			tag.read(offset - 2); // the button's character records
			int size;
			do {
				size = tag.readUI16(); // from this field to the next record, 0 for the last
				Actions act = new Actions(tag.readUI16(), this.version);
				act.setBytes(tag.read(size == 0 ? length - tag.getBytesRead() : size - 4));
				actions.add(act);
			} while (size != 0);
		}
		this.builder.define(id, new Button(actions));
	}
}
