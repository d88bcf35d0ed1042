package org.allalia.jms;

import javax.jms.JMSException;

/**
 * A failed asynchronous send, carrying the message that failed
 *
 */
public class AsyncJmsException extends JMSException {

	private static final long serialVersionUID = -6143420858437127330L;

	private OutboundMessage outboundMessage;

	public AsyncJmsException(JMSException e, OutboundMessage msg) {
		super(e.getMessage(), e.getErrorCode());
		setLinkedException(e);
		this.outboundMessage = msg;
	}

	/**
	 * @return the message that failed
	 */
	public OutboundMessage getOutboundMessage() {
		return outboundMessage;
	}
}
