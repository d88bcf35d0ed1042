/*
 * Outbound text message whose headers and content are set once by newInstance and have no setters.
 * Custom properties can be added at any time into an insertion-ordered, synchronized map. Readers
 * get an unmodifiable view of that map, which shows later additions but refuses changes made
 * through it.
 */
package org.allalia.jms;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Destination;

/**
 * Outbound text message
 *
 */
public class OutboundMessageImpl implements OutboundMessage {

	private Destination destination;
	private int deliveryMode;
	private long expiration;
	private int priority;
	private long timestamp;
	private String correlationId;
	private String content;
	/**
	 * LinkedHashMap keeps properties in the order they were first put, and putting an existing
	 * name replaces the value without moving it. Each single call is synchronized on the map.
	 */
	private Map<String, Object> properties = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

	/**
	 * Private, so newInstance is the only way to create one.
	 */
	private OutboundMessageImpl() {
	}

	/**
	 * @param destination
	 * @param deliveryMode javax.jms.DeliveryMode
	 * @param expiration
	 * @param priority
	 * @param timestamp
	 * @param correlationId
	 * @param content the text
	 * @return
	 */
	public static OutboundMessage newInstance(Destination destination, int deliveryMode, long expiration,
			int priority, long timestamp, String correlationId, String content) {
		// No value is checked, so a null destination, correlation id or content is stored as
		// given.
		OutboundMessageImpl msg = new OutboundMessageImpl();
		msg.destination = destination;
		msg.deliveryMode = deliveryMode;
		msg.expiration = expiration;
		msg.priority = priority;
		msg.timestamp = timestamp;
		msg.correlationId = correlationId;
		msg.content = content;
		return msg;
	}

	public Destination getM_JMSDestination() {
		return destination;
	}

	public int getM_JMSDeliveryMode() {
		return deliveryMode;
	}

	public long getM_JMSExpiration() {
		return expiration;
	}

	public int getM_JMSPriority() {
		return priority;
	}

	public long getM_JMSTimestamp() {
		return timestamp;
	}

	public String getM_JMSCorrelationID() {
		return correlationId;
	}

	public String getM_JMSContent() {
		return content;
	}

	public void setJMSProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Map<String, Object> getReadOnlyJMSProperties() {
		// A new view is made on each call, backed by the live map, so later setJMSProperty calls
		// show up in views already handed out.
		return Collections.unmodifiableMap(properties);
	}

	public String toString() {
		// Example: correlation id "c1" and content "hi" give "c1:hi"; a null correlation id is
		// written as "null".
		return correlationId + ':' + content;
	}
}
