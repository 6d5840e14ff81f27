package com.cyravik.flash.movie;

import java.util.ArrayList;

/**
 * A button, with one Actions for each of its condition records.
 */
public class Button extends Symbol {
	protected ArrayList actions;

	public Button(ArrayList actions) {
		this.actions = actions;
	}

	public ArrayList getActions() {
		return this.actions;
	}
}
