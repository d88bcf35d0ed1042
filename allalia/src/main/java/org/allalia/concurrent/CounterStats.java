package org.allalia.concurrent;

import java.util.concurrent.atomic.AtomicLong;

import org.allalia.util.nanoxml.XMLElement;

/**
 * Named statistics with a resettable total count
 *
 */
public class CounterStats {

	private String name;
	private String type;
	private final AtomicLong totalCount = new AtomicLong(0);

	public CounterStats(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public long incTotalCount() {
		return totalCount.incrementAndGet();
	}

	public long getTotalCount() {
		return totalCount.get();
	}

	public void reset() {
		totalCount.set(0);
	}

	/**
	 * write the statistics as attributes of statElem
	 * @param statElem
	 */
	protected void asXml(XMLElement statElem) {
		statElem.setAttribute("name", name);
		statElem.setAttribute("totalCount", totalCount.get());
	}

	/**
	 * @return an element named after the type of these statistics
	 */
	public XMLElement asXml() {
		XMLElement statElem = new XMLElement();
		statElem.setName(type);
		asXml(statElem);
		return statElem;
	}
}
