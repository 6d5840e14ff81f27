package com.cyravik.flash.movie;

/**
 * A character defined in the movie that placements can refer to.
 */
public abstract class Symbol {
}
