package com.cyravik.flash.movie;

/**
 * One use of a symbol on a timeline.
 */
public class Instance {
	protected Symbol symbol;

	public Instance(Symbol symbol) {
		this.symbol = symbol;
	}

	/**
	 * The symbol, or null when it is a character that the movie does not keep, such as a shape.
	 */
	public Symbol getSymbol() {
		return this.symbol;
	}
}
