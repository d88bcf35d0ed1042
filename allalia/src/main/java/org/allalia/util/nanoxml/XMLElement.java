package org.allalia.util.nanoxml;

import java.util.Hashtable;

/**
 * NanoXML Lite element that keeps attribute names as written
 * and accepts attribute values of any type.
 *
 */
public class XMLElement extends nanoxml.XMLElement {

	/**
	 * create an empty, case sensitive element
	 */
	public XMLElement() {
		super(new Hashtable(), false, false);
	}

	/**
	 * set an attribute, its value written with toString; a null value leaves the attribute out
	 * @param name
	 * @param value
	 */
	public void setAttribute(String name, Object value) {
		if (value != null) {
			super.setAttribute(name, value);
		}
	}

	/**
	 * add a child; a null child is left out
	 * @param child
	 */
	public void addChild(nanoxml.XMLElement child) {
		if (child != null) {
			super.addChild(child);
		}
	}
}
