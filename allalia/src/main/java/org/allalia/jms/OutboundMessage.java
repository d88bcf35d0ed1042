package org.allalia.jms;

import java.util.Map;

import javax.jms.Destination;

/**
 * A text message to send, with its jms headers and custom properties
 *
 */
public interface OutboundMessage {

	Destination getM_JMSDestination();

	int getM_JMSDeliveryMode();

	long getM_JMSExpiration();

	int getM_JMSPriority();

	long getM_JMSTimestamp();

	String getM_JMSCorrelationID();

	/**
	 * @return the text of the message
	 */
	String getM_JMSContent();

	/**
	 * add a custom property, of a type a jms message property takes
	 * @param name
	 * @param value
	 */
	void setJMSProperty(String name, Object value);

	/**
	 * @return the custom properties, read-only
	 */
	Map<String, Object> getReadOnlyJMSProperties();
}
