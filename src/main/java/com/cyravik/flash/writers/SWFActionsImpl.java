/*
 * A pass-through SWFActions. Every callback forwards its arguments unchanged to the wrapped acts,
 * or does nothing when acts is null. A subclass can override single callbacks and call the
 * superclass method to keep the chain going. Because of the null check, an instance built with
 * null acts works as a receiver that ignores everything it does not override.
 */
package com.cyravik.flash.writers;

import com.cyravik.flash.interfaces.SWFActions;

/**
 * Passes each action on to another SWFActions, or drops it when there is none. Subclasses override
 * the actions they want to see.
 */
public class SWFActionsImpl implements SWFActions {
	/**
	 * Next receiver in the chain; it may be null, and every method checks that before forwarding.
	 */
	protected SWFActions acts;

	public SWFActionsImpl(SWFActions acts) {
		this.acts = acts;
	}

	/**
	 * The conditions pass through unchanged; SWFTagParser builds frame actions with 0 and button
	 * actions with the record's condition bits.
	 */
	public void start(int conditions) {
		if (this.acts != null) this.acts.start(conditions);
	}

	public void done() {
		if (this.acts != null) this.acts.done();
	}

	public void endBlock() {
		if (this.acts != null) this.acts.endBlock();
	}

	public void jumpLabel(String label) {
		if (this.acts != null) this.acts.jumpLabel(label);
	}

	public void gotoFrame(int frameNumber) {
		if (this.acts != null) this.acts.gotoFrame(frameNumber);
	}

	public void gotoFrame(String label) {
		if (this.acts != null) this.acts.gotoFrame(label);
	}

	public void gotoFrame(boolean play) {
		if (this.acts != null) this.acts.gotoFrame(play);
	}

	public void play() {
		if (this.acts != null) this.acts.play();
	}

	public void stop() {
		if (this.acts != null) this.acts.stop();
	}

	public void nextFrame() {
		if (this.acts != null) this.acts.nextFrame();
	}

	public void prevFrame() {
		if (this.acts != null) this.acts.prevFrame();
	}

	public void end() {
		if (this.acts != null) this.acts.end();
	}

	public void lookupTable(String[] values) {
		if (this.acts != null) this.acts.lookupTable(values);
	}

	public void push(String value) {
		if (this.acts != null) this.acts.push(value);
	}

	public void lookup(int index) {
		if (this.acts != null) this.acts.lookup(index);
	}

	public void callMethod() {
		if (this.acts != null) this.acts.callMethod();
	}
}
