/*
 * Presents an existing array as a read-only Set. The size is the array length, duplicate entries
 * are kept, and iteration walks the array in order.
 */
package com.welrovex.chaos.host.pm;

import java.util.AbstractSet;
import java.util.Iterator;

// No code copying the set contents, reuses a single Iterator.
final public class ArrayBackedSet<T> extends AbstractSet<T> {
	T[] items;
	ArrayIterator<T> cachedIterator;

	public ArrayBackedSet(T[] items) {
		this.items = items;
	}

	@Override
	public Iterator<T> iterator() {
		ArrayIterator<T> i = cachedIterator;
		if (i == null) {
			i = new ArrayIterator<T>(items);
			cachedIterator = i;
		} else{
			// Rewinding here means a second iterator() call resets any iteration still running on
			// the same set, so nested loops over one instance interfere.
			i.index = 0;
        }
		return i;
	}

	@Override
	public int size() {
		return items.length;
	}

	private final static class ArrayIterator<T> implements Iterator<T> {
		private final T[] items;
		int index;

		public ArrayIterator(T[] items) {
			this.items = items;
		}

		@Override
		public boolean hasNext() {
			return index != items.length;
		}

		@Override
		public T next() {
			return items[index++];
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}
}
