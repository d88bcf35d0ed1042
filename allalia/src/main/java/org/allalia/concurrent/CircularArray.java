package org.allalia.concurrent;

import java.util.ArrayList;
import java.util.List;

/**
 * Array that hands out its elements in turn, round and round
 *
 * @param <E>
 */
public class CircularArray<E> {

	private List<E> elements = new ArrayList<E>();
	private int index = 0;

	public synchronized void add(E element) {
		elements.add(element);
	}

	public synchronized int size() {
		return elements.size();
	}

	/**
	 * @return the element after the one handed out last, null when empty
	 */
	public synchronized E next() {
		if (elements.isEmpty()) {
			return null;
		}
		index = index % elements.size();
		return elements.get(index++);
	}

	/**
	 * @return the element that the (offset+1)-th call of next() would hand out, without moving
	 *         on; null when empty
	 */
	public synchronized E peek(int offset) {
		if (elements.isEmpty()) {
			return null;
		}
		return elements.get((index + offset) % elements.size());
	}
}
