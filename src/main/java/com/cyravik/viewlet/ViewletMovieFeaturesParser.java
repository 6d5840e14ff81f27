/*
 * Scans a parsed Flash movie's action bytecode to decide whether playback stops, loops or signals
 * its end. Each action block is copied into a ViewletActions, whose write replays the records
 * through ViewletActionParser into a fresh ViewletSWFActionParser that only sets flags and
 * collects goto targets. The outer class folds those per-block flags into its own fields, which
 * are never reset, so results accumulate across calls on one instance. parseMainTimeline handles
 * the root timeline at depth 0. parseChildClips walks placed clips and buttons recursively, where
 * only calls aimed upward through _root or enough _parent steps count.
 */
package com.cyravik.viewlet;

import com.cyravik.flash.SWFActionCodes;
import com.cyravik.flash.interfaces.SWFActions;
import com.cyravik.flash.movie.Actions;
import com.cyravik.flash.movie.Button;
import com.cyravik.flash.movie.Frame;
import com.cyravik.flash.movie.Movie;
import com.cyravik.flash.movie.MovieClip;
import com.cyravik.flash.movie.Placement;
import com.cyravik.flash.movie.Symbol;
import com.cyravik.flash.readers.ActionParser;
import com.cyravik.flash.readers.MovieBuilder;
import com.cyravik.flash.readers.SWFReader;
import com.cyravik.flash.readers.SWFTagParser;
import com.cyravik.flash.writers.SWFActionsImpl;
import com.cyravik.io.InStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

/**
 * Analyze the movie structure to see if it has looping or stop actions.  
 */
public class ViewletMovieFeaturesParser {
	/**
	 * Set once any walked frame or button carries an action block, whether or not that block
	 * affects playback.
	 */
	protected boolean hasActions;
	/**
	 * Set by stop or gotoAndStop on a main-timeline frame other than the last, or by a child clip
	 * or button call that reaches the main timeline.
	 */
	protected boolean hasStop;
	/**
	 * Set by prevFrame on the last main frame, by a backward gotoAndPlay target, or by a child
	 * prevFrame call that reaches the main timeline.
	 */
	protected boolean hasLoop;
	protected boolean hasLastFrameNotification;
	/**
	 * Derived only at the end of parseMainTimeline: true when neither stop flag has been set by
	 * then.
	 */
	protected boolean hasLoopAtEnd;
	protected boolean hasStopAtEnd;
	
	/**
	 * Frames are visited in the order the movie's frame map yields them, and the last one is
	 * detected by i.hasNext() being false, so "at end" means the final entry of that map.
	 */
	public void parseMainTimeline(Movie movie) throws IOException {
		Iterator i = movie.getFrames().values().iterator();
		while(i.hasNext()) {
			Frame frame = (Frame) i.next();

			Actions act = frame.getActions();
			ViewletActions actions = null;
			if (act != null) {
				actions = new ViewletActions(movie, act);
			}
			if (actions != null) {
				// The no-argument constructor leaves depth at 0, so bare stop, prevFrame and goto
				// opcodes in the frame all count.
				ViewletSWFActionParser parser = new ViewletSWFActionParser();
				actions.write(parser);
				// A stop before the last frame halts playback midway; the same stop on the last
				// frame is recorded as hasStopAtEnd instead.
				if (i.hasNext() && (parser.isHasStop() || parser.isHasGotoAndStop())) {
					this.hasStop = true;
				}
				if (!i.hasNext() && parser.isHasPrevFrame()) {
					this.hasLoop = true;
				}
				// checkLoop is skipped once a loop is known, which saves the label scan for later
				// frames.
				if (parser.isHasGotoAndPlay() && !this.hasLoop) {
					this.hasLoop = checkLoop(movie, frame, parser);
				}
    			if (parser.isHasLastFrameNotification()) {
    				this.hasLastFrameNotification = true;
    			}
				if (!i.hasNext() && (parser.isHasStop() || parser.isHasGotoAndStop())) {
					this.hasStopAtEnd = true;
				}
	
				this.hasActions = true;
			}
		}
		// Because fields persist, a stop found by an earlier call on this instance also suppresses
		// hasLoopAtEnd.
		if (!this.hasStop && !this.hasStopAtEnd) this.hasLoopAtEnd = true;
	}
	
	/**
	 * Child results are ORed into the shared fields; hasLoopAtEnd is not recomputed here, so it
	 * reflects only what was known when parseMainTimeline ran.
	 */
	public void parseChildClips(Movie movie) throws IOException {
		Iterator i = movie.getFrames().values().iterator();
		while(i.hasNext()) {
			Frame frame = (Frame) i.next();
			Placement[] placements = frame.getPlacements();

			for (int j=0; j<placements.length; j++) {
				Placement placement = placements[j];
				Symbol symbol = placement.getInstance().getSymbol();
				if (symbol instanceof MovieClip) {
					// Clips placed directly on the main timeline start at depth 1, so one _parent
					// step, or _root, reaches the main timeline.
					parseMovieClip(movie, frame, (MovieClip) symbol, 1);
				} else if (symbol instanceof Button) {
				    parseButton(movie, frame, (Button) symbol, 1);
				}
			}
		}
	}
	/**
	 * Unlike the main timeline, frame position is ignored: a qualifying stop or prevFrame in any
	 * frame of the clip sets the flag.
	 */
	private void parseMovieClip(Movie movie, Frame frame, MovieClip movieClip, int depth) throws IOException {
		Iterator i = movieClip.getFrames().values().iterator();
		while(i.hasNext()) {
			Frame mcFrame = (Frame) i.next();
			Actions act = mcFrame.getActions();
			ViewletActions actions = null;
			if (act != null) {
				actions = new ViewletActions(movie, act);
			}
			if (actions != null) {
				// With depth above zero the parser ignores bare stop, prevFrame and goto opcodes,
				// which act on the clip itself; only method calls whose target climbs at least
				// depth levels set flags.
				ViewletSWFActionParser parser = new ViewletSWFActionParser(depth);
				actions.write(parser);
				if (parser.isHasStop() || parser.isHasGotoAndStop()) {
					this.hasStop = true;
				}
				if (parser.isHasPrevFrame()) {
					this.hasLoop = true;
				}
    			if (parser.isHasLastFrameNotification()) {
    				this.hasLastFrameNotification = true;
    			}
	
				this.hasActions = true;
			}
			
			Placement[] placements = mcFrame.getPlacements();
			for (int j=0; j<placements.length; j++) {
				Placement placement = placements[j];
				Symbol symbol = placement.getInstance().getSymbol();
				if (symbol instanceof MovieClip) {
					// Nesting raises depth by one, so a clip at depth 2 needs _parent._parent or
					// _root to affect the main timeline.
					parseMovieClip(movie, frame, (MovieClip) symbol, depth +1);
				} else if (symbol instanceof Button) {
                    parseButton(movie, frame, (Button) symbol, depth + 1);
                }
			}
		}
	}
	/**
	 * Each action block of the button is parsed separately at the given depth; last-frame
	 * notifications are not read from buttons.
	 */
	private void parseButton(Movie movie, Frame frame, Button button, int depth) throws IOException {
	    ArrayList act = button.getActions();
        for (Iterator i = act.iterator(); i.hasNext();) {
            ViewletActions actions = null;
            Actions bact = (Actions) i.next();
            if (bact != null) {
                actions = new ViewletActions(movie,bact);
            }
            if (actions != null)  {
                ViewletSWFActionParser parser = new ViewletSWFActionParser(depth);
                actions.write(parser);
                if (parser.isHasStop() || parser.isHasGotoAndStop()) {
                    this.hasStop = true;
                }
                if (parser.isHasPrevFrame()) {
                    this.hasLoop = true;
                }
                this.hasActions = true;
            }
        }
	}
	/**
	 * Decides whether a gotoAndPlay on the given frame jumps backwards. Example: frame 10 with a
	 * goto to label "intro", which labels frame 3, adds 3 to the list, and 3 < 10 returns true; a
	 * target of 12 alone returns false.
	 */
	private boolean checkLoop(Movie movie, Frame frame, ViewletSWFActionParser parser) {
		boolean loop = false;
		// This is the parser's own vector, so resolved label numbers are appended to it in place.
		Vector<Integer> frames = parser.getFrameNumbers();
		Vector<String> labels = parser.getLabels();
		// convert labels to frameNumbers and add to Vector
		Iterator i = movie.getFrames().values().iterator();
		while(i.hasNext()) {
			Frame fr = (Frame) i.next();
			// Every frame carrying one of the collected labels contributes its number; labels that
			// match no frame add nothing.
			if (fr.getLabel() != null && labels.contains(fr.getLabel())) {
				frames.add(new Integer(fr.getFrameNumber()));
			}
		}
		// if there's a frameNumber less than the current framnumber
		// then assume a loop
		for (Iterator<Integer> frameIterator = frames.iterator() ; frameIterator.hasNext() ; ) {
			int fr = frameIterator.next().intValue();
			if (fr < frame.getFrameNumber()) {
				loop = true;
				break;
			}
		}
		return loop;
	}

	/**
	 * Copies an action block's bytes and conditions so that write can replay them through
	 * ViewletActionParser instead of the library's default parser.
	 */
	private class ViewletActions extends Actions
	{
		@Override
        public void write(SWFActions actions) throws IOException {
			// The receiving SWFActions must be a ViewletSWFActionParser, since processRecords
			// casts it for every record.
			ViewletActionParser parser = new ViewletActionParser(actions, flashVersion);
		
			// start and done bracket the parse so the receiver sees one complete block.
			actions.start(conditions);
		
			parser.parse(bytes);
		
			actions.done();
		}

		public void setBytes(byte[] bytes) {
			this.bytes = bytes;
		}
		/**
		 * Constructor 
		 */
		public ViewletActions(int conditions, int flashVersion) {
			super(conditions, flashVersion);
		}

		/**
		 * Constructor for an empty set of actions
		 */
		public ViewletActions(int flashVersion) {
			super(flashVersion);
		}
		/**
		 * Constructor 
		 */
		public ViewletActions(Movie movie, Actions actions) throws IOException {
			// The movie's version is used as the Flash version, which later controls how
			// GOTO_LABEL strings are read.
			super(actions.getConditions(), movie.getVersion());
			copyBytes(actions);
		}
	}
	/**
	 * Replaces record dispatch so only opcodes bearing on playback and method targets are
	 * forwarded; other codes fall through the switch and are ignored.
	 */
	private class ViewletActionParser extends ActionParser {

        protected int lastCode;

        public ViewletActionParser(SWFActions actions, int version) {
            super(actions, version);
        }

        @Override
		protected void processRecords(Vector records) throws IOException {
            // Reset per block so the first record is never treated as following a goto.
            this.lastCode = 0;
            
			for (Enumeration recordEnum = records.elements(); recordEnum.hasMoreElements();) {
				
				ActionRecord rec = (ActionRecord) recordEnum.nextElement();

				// A drop in nesting closes one block per record before the record is handled.
				if (rec.blockDepth < this.blockDepth)
				{
					this.blockDepth--;
					this.actions.endBlock();
				}
			
				if (rec.label != null)
					this.actions.jumpLabel(rec.label);
			
				int code = rec.code;
				byte[] data = rec.data;

				// Records without payload get a null stream; only the opcodes below that read from
				// it expect data.
				InStream in = (data == null  ||  data.length <= 0) ? null :
					new InStream(data);

				ViewletSWFActionParser par = (ViewletSWFActionParser)this.actions;
				// The receiver is told the previous record's code before dispatch, so play and end
				// can tell whether they directly follow a goto; ignored codes still update
				// lastCode.
				par.setLastCode(this.lastCode);
				this.lastCode = code;
				
				switch(code)
				{
				case GOTO_FRAME:
					this.actions.gotoFrame(in.readUI16());
					break;

				case PLAY:
					this.actions.play();
					break;

				case STOP:
					this.actions.stop();
					break;

				case NEXT_FRAME:
					this.actions.nextFrame();
					break;

				case PREV_FRAME:
					this.actions.prevFrame();
					break;

				case GOTO_LABEL:
					this.actions.gotoFrame(in.readString(version));
					break;

				case END:
					this.actions.end();
					break;

				case CONSTANT_POOL:
					parseLookupTable(in);
					break;

				case PUSH:
					parsePush(data.length, in);
					break;
					
				case CALL_METHOD:
					this.actions.callMethod();
					break;
					
				case GOTO_FRAME_2:
					// The first payload byte is the play flag: nonzero means go and play, zero
					// means go and stop.
					this.actions.gotoFrame(in.readUI8() != 0);
					break;
				}
			}
		}
		
	}
	/**
	 * Collects flags instead of writing actions; string pushes and constant-pool lookups build a
	 * small stack of target and method names that callMethod then interprets.
	 */
	private class ViewletSWFActionParser extends SWFActionsImpl implements SWFActionCodes {
		
		private boolean hasStop;
		private boolean hasPrevFrame;
		private boolean hasNextFrame;
		private boolean hasGotoFrame;
		private boolean hasGotoAndStop;
		private boolean hasGotoAndPlay;
		private boolean hasLastFrameNotification;
		private int lastCode;
		/**
		 * 0 for the main timeline; for nested clips it is the number of _parent steps needed to
		 * reach the main timeline.
		 */
		private int depth = 0;
		private Stack<String> stack;
		private Vector<String> labels = new Vector<String>();
		private Vector<Integer> frameNumbers = new Vector<Integer>();
		private String[] lookupTable;

		public ViewletSWFActionParser(SWFActions act) {
			super(act);
			this.stack = new Stack<String>();
		}
		public ViewletSWFActionParser() {
			this(null);
		}
		public ViewletSWFActionParser(int depth) {
			this(null);
			this.depth = depth;
		}

		/**
		 * Pops entries until _root or the bottom, counting _parent entries, while _root sets the
		 * count straight to depth. Example at depth 2: [_parent, _parent] gives 2, [_root] gives
		 * 2, [_parent] gives 1. The stack is empty afterwards either way.
		 */
		private int getCount() {
			int count = 0;
			String value = "";
			while (!this.stack.empty()) {
				value = this.stack.pop();
				if (value.equalsIgnoreCase("_root")) {
					count = this.depth;
					break;
				} else
				if (value.equalsIgnoreCase("_parent")) {
					count++;
				}
			}
			this.stack.clear();
			return count;
		}
		
		@Override
        public void stop() {
			// Bare opcodes act on the timeline running them, so they count only at depth 0.
			if (this.depth == 0) this.hasStop = true;
		}
		@Override
        public void prevFrame() {
			if (this.depth == 0) this.hasPrevFrame = true;
		}
		@Override
        public void nextFrame() {
			if (this.depth == 0) this.hasNextFrame = true;
		}
		@Override
        public void gotoFrame(String label) {
			if (this.depth == 0) { this.hasGotoFrame = true; this.labels.add(label); }
		}
		@Override
        public void gotoFrame(int frameNumber) {
			if (this.depth == 0) { this.hasGotoFrame = true; this.frameNumbers.add(new Integer(frameNumber)); }
		}
		@Override
        public void gotoFrame(boolean val) {
			if (this.depth == 0) {
				this.hasGotoFrame = true;
				if (val) this.hasGotoAndPlay = true; else this.hasGotoAndStop = true;
			}
		}
		// previous action was goto frame, goto frame with play flag or goto label
		@Override
        public void play() {
			// A goto opcode immediately followed by PLAY is treated as gotoAndPlay.
			if ((this.lastCode == GOTO_FRAME ||
					this.lastCode == GOTO_FRAME_2 ||
					this.lastCode == GOTO_LABEL) && this.depth == 0)
				this.hasGotoAndPlay = true;
		}
		@Override
        public void end() {
			// A goto directly followed by END, with no PLAY between, is treated as gotoAndStop.
			if ((this.lastCode == GOTO_FRAME ||
					this.lastCode == GOTO_FRAME_2 ||
					this.lastCode == GOTO_LABEL) && this.depth == 0)
				this.hasGotoAndStop = true;
		}
		@Override
        public void lookupTable(String[] values) {
			this.lookupTable = values;
		}
		@Override
        public void push(String value) {
			// Only target and method names of interest are kept; any other string clears the stack
			// so a later call cannot reuse stale entries. The end-of-movie notification name sets
			// its flag as soon as it is pushed, at any depth.
			if (value.equalsIgnoreCase("_root") || 
					value.equalsIgnoreCase("_parent")     ||
					value.equalsIgnoreCase("gotoAndStop") || 
					value.equalsIgnoreCase("gotoAndPlay") ||
					value.equalsIgnoreCase("prevFrame")   ||
					value.equalsIgnoreCase("stop")) {
						this.stack.push(value);
			} else if (value.equalsIgnoreCase("embeddedMovieFinished")) {
				this.hasLastFrameNotification = true;
			} else 
				this.stack.clear();
		}
		@Override
        public void lookup(int value) {
			// Resolves a constant-pool index against the table from the latest CONSTANT_POOL
			// record in this block, so lookupTable must have been called first.
			String str = this.lookupTable[value];
			if (str.equalsIgnoreCase("_root") || 
					str.equalsIgnoreCase("_parent")     ||
					str.equalsIgnoreCase("gotoAndStop") || 
					str.equalsIgnoreCase("gotoAndPlay") ||
                    str.equalsIgnoreCase("prevFrame")   ||
                    str.equalsIgnoreCase("stop")) {
						this.stack.push(str);
			} else if (str.equalsIgnoreCase("embeddedMovieFinished")) {
				this.hasLastFrameNotification = true;
			} else
				this.stack.clear();
		}
		@Override
        public void callMethod() {
			// The method name is the last name pushed; everything beneath it forms its target
			// path.
			if (this.stack.empty()) return;
			String method = this.stack.pop();
			int count = getCount();
			if (method.equalsIgnoreCase("gotoAndPlay")) {
				// count >= depth means the call climbs to the main timeline or past it; at depth 0
				// an untargeted call has count 0 and always qualifies.
				if (count >= this.depth) { this.hasGotoAndPlay = true; }
			} else
			if (method.equalsIgnoreCase("gotoAndStop")) {
				if (count >= this.depth) { this.hasGotoAndStop = true; }
			} else
			if (method.equalsIgnoreCase("stop")) {
				if (count >= this.depth) { this.hasStop = true; }
			} else
			if (method.equalsIgnoreCase("prevFrame")) {
				if (count >= this.depth) { this.hasPrevFrame = true; }	
			} else 
				this.stack.clear();
		}

		public boolean isHasStop() {
			return this.hasStop;
		}
		public boolean isHasGotoFrame() {
			return this.hasGotoFrame;
		}
		public boolean isHasNextFrame() {
			return this.hasNextFrame;
		}
		public boolean isHasPrevFrame() {
			return this.hasPrevFrame;
		}
		public Vector<Integer> getFrameNumbers() {
			return this.frameNumbers;
		}

		public Vector<String> getLabels() {
			return this.labels;
		}

		public boolean isHasGotoAndPlay() {
			return this.hasGotoAndPlay;
		}
		public boolean isHasGotoAndStop() {
			return this.hasGotoAndStop;
		}
		public int getLastCode() {
			return this.lastCode;
		}
		public void setLastCode(int lastCode) {
			this.lastCode = lastCode;
		}

		public boolean isHasLastFrameNotification() {
			return this.hasLastFrameNotification;
		}
	}

    /**
     * Reads the SWF file named by the first argument and prints the flags after each pass; the
     * child section shows values accumulated over both passes.
     */
    public static void main(String[] args) throws IOException {
		FileInputStream in = new FileInputStream(args[0]);
		MovieBuilder builder = new MovieBuilder();
		SWFTagParser parser = new SWFTagParser(builder);
		SWFReader reader = new SWFReader(parser, in);
		
		try {
			reader.readFile();
		} finally {
			in.close();
		}
		Movie movie = builder.getMovie();
	
		ViewletMovieFeaturesParser features = new ViewletMovieFeaturesParser();
		
		features.parseMainTimeline(movie);
		System.out.println("-- main --------------------");
		System.out.println("hasStop: " + features.hasStop);
		System.out.println("hasLoop: " + features.hasLoop);
		System.out.println("hasActions: " + features.hasActions);
		System.out.println("hasStopAtEnd: " + features.hasStopAtEnd);
		System.out.println("hasLoopAtEnd: " + features.hasLoopAtEnd);
		features.parseChildClips(movie);
		System.out.println("-- child -------------------");
		System.out.println("hasStop: " + features.hasStop);
		System.out.println("hasLoop: " + features.hasLoop);
		System.out.println("hasActions: " + features.hasActions);
	}

	public boolean isHasActions() {
		return this.hasActions;
	}

	public boolean isHasLoop() {
		return this.hasLoop;
	}

	public boolean isHasStop() {
		return this.hasStop;
	}

	public boolean isHasLastFrameNotification() {
		return this.hasLastFrameNotification;
	}

	public boolean isHasLoopAtEnd() {
		return this.hasLoopAtEnd;
	}

	public boolean isHasStopAtEnd() {
		return this.hasStopAtEnd;
	}
}
