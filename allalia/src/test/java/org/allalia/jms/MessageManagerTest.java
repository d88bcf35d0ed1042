/*
 * Exercises MessageManager on queues and topics through an in-JVM broker. Each test registers
 * JmsConfig entries with setup, setupQueue or setupTopic, then calls start with the broker URL. It
 * sends or publishes, and waits on a Collector's latch before reading what arrived. Failures are
 * checked both as thrown exceptions and as JMSExceptions passed to an ExceptionListener. The
 * shutdown tests check that shutdownConsumer, shutdown and restartAll stop and restore delivery
 * and listener threads.
 */
package org.allalia.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.junit.Test;

/**
 * MessageManager against an embedded, non-persistent ActiveMQ broker. The manager is a singleton
 * shared by the methods, so each method uses its own destination names.
 */
public class MessageManagerTest {

	static final String URL = "vm://mmtest?broker.persistent=false&broker.useJmx=false"
			+ "&broker.dataDirectory=target/activemq-data";

	MessageManager mm = MessageManager.getInstance();

	/**
	 * keeps the messages it receives, as "text:tag:priority"
	 */
	static class Collector implements MessageListener {
		/**
		 * A synchronized list, because onMessage runs on a JMS delivery thread while the test
		 * thread reads the list.
		 */
		List<String> got = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch latch;

		Collector(int count) {
			latch = new CountDownLatch(count);
		}

		public void onMessage(Message m) {
			try {
				// A message without the tag property yields null here, as in plain:null:4.
				got.add(((TextMessage) m).getText() + ':' + m.getStringProperty("tag") + ':' + m.getJMSPriority());
			} catch (JMSException e) {
				got.add(e.toString());
			}
			latch.countDown();
		}

		boolean await() throws InterruptedException {
			return latch.await(5, TimeUnit.SECONDS);
		}
	}

	/**
	 * Consuming is switched on exactly when a listener is given, so passing null makes a
	 * producer-only destination.
	 */
	static JmsConfig config(String name, boolean queue, MessageListener listener, boolean producing) {
		JmsConfig cfg = new JmsConfig();
		cfg.setName(name);
		cfg.setProviderUrl(URL);
		cfg.setQueue(queue);
		cfg.setConsuming(listener != null);
		cfg.setMsgListener(listener);
		cfg.setProducing(producing);
		return cfg;
	}

	static OutboundMessage message(String text, String tag) {
		// The 7 shows up as the JMS priority of the received message, unlike the 4 of plain sends.
		OutboundMessage m = OutboundMessageImpl.newInstance(null, DeliveryMode.NON_PERSISTENT, 0, 7,
				System.currentTimeMillis(), MessageManager.genMessageId(), text);
		m.setJMSProperty("tag", tag);
		return m;
	}

	@Test
	public void queueDeliversTextsAndProperty() throws Exception {
		Collector c = new Collector(2);
		mm.setup(config("q1", true, c, true));
		mm.start(URL);
		mm.send2Queue("q1", "plain");
		mm.produce("q1", message("tagged", "red"));
		assertTrue(c.await());
		// Plain texts arrive with the JMS default priority 4 and no tag. Both messages come in the
		// order sent, since they share one queue and one consumer.
		assertEquals("[plain:null:4, tagged:red:7]", c.got.toString());
	}

	@Test
	public void topicSubscribersGetWhatTheyMatch() throws Exception {
		Collector all = new Collector(2);
		Collector red = new Collector(1);
		mm.setup(config("t2", false, all, true));
		JmsConfig cfg = config("t2", false, red, false);
		// A second subscriber to t2 that sees only messages tagged red; the untagged message has a
		// null tag and does not match.
		cfg.setMsgSelector("tag = 'red'");
		mm.setupTopic(cfg);
		mm.start(URL);
		mm.publish2Topic("t2", "plain");
		mm.publish2Topic("t2", message("tagged", "red"));
		assertTrue(all.await());
		assertTrue(red.await());
		assertEquals("[plain:null:4, tagged:red:7]", all.got.toString());
		assertEquals("[tagged:red:7]", red.got.toString());
	}

	@Test
	public void produceFailures() throws Exception {
		try {
			// A name that no config was set up for must throw.
			mm.produce("never-set-up", "x");
			fail("no such destination");
		} catch (Exception expected) {
		}
		mm.setupQueue(config("q3", true, null, true));
		final JMSException[] seen = new JMSException[1];
		final CountDownLatch latch = new CountDownLatch(1);
		OutboundMessage m = message("bad", "red");
		// JMS allows only primitive wrappers and strings as object property values, so this
		// message fails when it is produced. The test expects that failure to reach the listener
		// rather than be thrown.
		m.setJMSProperty("notAllowed", new Object());
		mm.produce("q3", m, new ExceptionListener() {
			public void onException(JMSException e) {
				seen[0] = e;
				latch.countDown();
			}
		});
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		// The AsyncJmsException carries the same OutboundMessage that was passed in.
		assertSame(m, ((AsyncJmsException) seen[0]).getOutboundMessage());
	}

	@Test
	public void shutdownConsumerStopsItsListener() throws Exception {
		Collector stopped = new Collector(1);
		final CountDownLatch alive = new CountDownLatch(1);
		JmsConfig cfg = config("t4", false, stopped, true);
		mm.setup(cfg);
		// Registers two configs on topic t4; shutdownConsumer on the first must stop only its
		// consumer.
		mm.setup(config("t4", false, new MessageListener() {
			public void onMessage(Message m) {
				alive.countDown();
			}
		}, false));
		mm.start(URL);
		mm.shutdownConsumer(cfg);
		mm.publish2Topic("t4", "after");
		// The second listener's receipt proves the message was published, so 300 ms without
		// delivery to the first points to its stopped consumer.
		assertTrue(alive.await(5, TimeUnit.SECONDS));
		assertFalse(stopped.latch.await(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void shutdownThenRestartAll() throws Exception {
		Collector c = new Collector(1);
		mm.setup(config("q5", true, c, true));
		mm.start(URL);
		mm.shutdown();
		try {
			// After shutdown, sending fails; restartAll then brings back the configs registered
			// before.
			mm.send2Queue("q5", "closed");
			fail("shut down");
		} catch (Exception expected) {
		}
		mm.restartAll();
		mm.send2Queue("q5", "again");
		assertTrue(c.await());
		// Only "again" arrives, so the failed send left nothing queued.
		assertEquals("[again:null:4]", c.got.toString());
	}

	@Test
	public void shutdownEndsTheListenerThread() throws Exception {
		final Thread[] ran = new Thread[1];
		final CountDownLatch latch = new CountDownLatch(1);
		mm.setup(config("q6", true, new MessageListener() {
			public void onMessage(Message m) {
				ran[0] = Thread.currentThread();
				latch.countDown();
			}
		}, true));
		mm.start(URL);
		mm.send2Queue("q6", "x");
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		mm.shutdown();
		// The thread that ran onMessage must end within 5 s of shutdown.
		ran[0].join(5000);
		assertFalse(ran[0].isAlive());
	}
}
