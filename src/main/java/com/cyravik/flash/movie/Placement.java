package com.cyravik.flash.movie;

/**
 * An instance placed on a frame.
 */
public class Placement {
	protected Instance instance;

	public Placement(Instance instance) {
		this.instance = instance;
	}

	public Instance getInstance() {
		return this.instance;
	}
}
