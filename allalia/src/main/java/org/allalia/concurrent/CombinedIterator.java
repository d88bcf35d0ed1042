package org.allalia.concurrent;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over a list of iterators one after another; remove goes to the iterator
 * that gave the last element
 *
 * @param <E>
 */
public class CombinedIterator<E> implements Iterator<E> {

	private List<Iterator<E>> iterators;
	private int current = 0;
	private Iterator<E> last = null;

	public CombinedIterator(List<Iterator<E>> iterators) {
		this.iterators = iterators;
	}

	public boolean hasNext() {
		while (current < iterators.size()) {
			if (iterators.get(current).hasNext()) {
				return true;
			}
			current++;
		}
		return false;
	}

	public E next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		last = iterators.get(current);
		return last.next();
	}

	public void remove() {
		if (last == null) {
			throw new IllegalStateException();
		}
		last.remove();
		last = null;
	}
}
