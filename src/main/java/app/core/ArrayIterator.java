package app.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

/// <summary>
/// A helper allowing iterating an array by reference
/// </summary>
public final class ArrayIterator<T extends Object> implements Iterator<T>, Iterable<T> {

	/**
	 * specified by: hasNext in interface Iterator
	 */
	@Override
	public final boolean hasNext() {
		// The array is not copied, so changes to it show through during iteration.
		return pos < items.length;
	}

	/**
	 * specified by: next in interface Iterator
	 */
	@Override
	public final T next() {
		if (pos < items.length)
			return items[pos++];
		throw new NoSuchElementException();
	}


	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * specified by: iterator in interface Iterable
	 */
	@Override
	public final Iterator<T> iterator() {
		// Returns itself, so an instance can be iterated once; a second for-each sees no items.
		return this;
	}

	//#region Fields
	private final T[] items;
	private int pos;
	//#endregion

	public ArrayIterator(T[] items) {
		this.items = items;
		pos = 0;
	}
}
