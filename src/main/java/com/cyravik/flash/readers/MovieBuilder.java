package com.cyravik.flash.readers;

import com.cyravik.flash.movie.Instance;
import com.cyravik.flash.movie.Movie;
import com.cyravik.flash.movie.Placement;
import com.cyravik.flash.movie.Symbol;

import java.util.Hashtable;

/**
 * Builds the Movie that SWFTagParser reads, and keeps its symbols by character id.
 */
public class MovieBuilder {
	protected Movie movie;
	protected Hashtable symbols = new Hashtable();

	public void header(int version) {
		this.movie = new Movie(version);
	}

	public void define(int id, Symbol symbol) {
		this.symbols.put(new Integer(id), symbol);
	}

	/**
	 * A placement of the symbol defined under the character id.
	 */
	public Placement place(int id) {
		return new Placement(new Instance((Symbol) this.symbols.get(new Integer(id))));
	}

	public Movie getMovie() {
		return this.movie;
	}
}
