package org.allalia.jms;

import java.util.concurrent.ExecutorService;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * A queue or topic set up by MessageManager: its config, consumer and statistics
 *
 */
class JmsSessionWrapper {

	JmsConfig sessProp;
	JmsConsumer jmsConsumer;
	private ExecutorService producerExecutor;
	private ConnectionStats stats = new ConnectionStats();

	JmsSessionWrapper(JmsConfig sessProp) {
		this.sessProp = sessProp;
	}

	void addConsumer(Session session, MessageConsumer consumer, ExecutorService executor, boolean internal) {
		jmsConsumer = new JmsConsumer(session, consumer, executor, internal);
	}

	void setProducerExecutor(ExecutorService producerExecutor) {
		this.producerExecutor = producerExecutor;
	}

	ConnectionStats getStats() {
		return stats;
	}

	/**
	 * a consumer with its session and the executor of its listener
	 */
	static class JmsConsumer {
		private Session session;
		private MessageConsumer consumer;
		private ExecutorService executor;
		private boolean internal;

		JmsConsumer(Session session, MessageConsumer consumer, ExecutorService executor, boolean internal) {
			this.session = session;
			this.consumer = consumer;
			this.executor = executor;
			this.internal = internal;
		}

		/**
		 * close the consumer and its session, and the executor when it was made inside
		 */
		void shutdown() throws JMSException {
			try {
				consumer.close();
				session.close();
			} finally {
				if (internal) {
					executor.shutdown();
				}
			}
		}
	}
}
