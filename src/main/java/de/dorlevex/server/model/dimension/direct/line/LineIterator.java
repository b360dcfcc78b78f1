/*
 * Walks line numbers from min to max inclusive, creating a new LineKey for each call to next.
 * Calling remove has no effect.
 */
package de.dorlevex.server.model.dimension.direct.line;

import de.dorlevex.server.model.Key;

import java.util.Iterator;

class LineIterator implements Iterator<Key> {

    private LineDimension _dimension;
    private int _next = 0;
    private int _max = 0;

    LineIterator(LineDimension dimension, int min, int max) {
        super();
        this._dimension = dimension;
        this._next = min;
        this._max = max;
    }

    @Override
    public boolean hasNext() {
        // The upper bound is inclusive, so min equal to max yields exactly one key.
        if (_next <= _max) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Key next() {
        // Returns the current line, then advances to the next one.
        return new LineKey(_dimension, _next++);
    }

    @Override
    public void remove() {
    }
}
