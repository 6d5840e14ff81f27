/*
 * Callback interface a parser drives: Actions.write calls start with the conditions, then one
 * method per decoded record in list order, then done.
 */
package com.cyravik.flash.interfaces;

/**
 * Receives the actions of one action list, record by record.
 */
public interface SWFActions {
	public void start(int conditions);
	public void done();
	public void endBlock();
	public void jumpLabel(String label);
	public void gotoFrame(int frameNumber);
	public void gotoFrame(String label);
	/**
	 * ActionParser passes bit 0 of the GotoFrame2 flags byte as play.
	 */
	public void gotoFrame(boolean play);
	public void play();
	public void stop();
	public void nextFrame();
	public void prevFrame();
	public void end();
	public void lookupTable(String[] values);
	public void push(String value);
	public void lookup(int index);
	public void callMethod();
}
