package com.cyravik.flash.movie;

import java.util.Vector;

/**
 * One frame of a timeline: its actions, label and the placements made in it.
 */
public class Frame {
	protected int frameNumber;
	protected String label;
	protected Actions actions;
	protected Vector placements = new Vector();

	public Frame(int frameNumber) {
		this.frameNumber = frameNumber;
	}

	/**
	 * The frame's actions, or null when it has none.
	 */
	public Actions getActions() {
		return this.actions;
	}

	/**
	 * Several DoAction tags in one frame run as one list, without the End records between them.
	 */
	public void addActions(Actions actions) {
		if (this.actions != null) {
			byte[] first = this.actions.bytes;
			byte[] bytes = new byte[first.length - 1 + actions.bytes.length];
			System.arraycopy(first, 0, bytes, 0, first.length - 1);
			System.arraycopy(actions.bytes, 0, bytes, first.length - 1, actions.bytes.length);
			actions.bytes = bytes;
		}
		this.actions = actions;
	}

	public Placement[] getPlacements() {
		return (Placement[]) this.placements.toArray(new Placement[0]);
	}

	public void addPlacement(Placement placement) {
		this.placements.addElement(placement);
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getFrameNumber() {
		return this.frameNumber;
	}
}
