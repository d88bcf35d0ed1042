/*
 * Keeps one shared manager that opens JMS topic and queue connections through JNDI, attaches
 * consumers that pass incoming messages to executors, and sends outgoing text messages on
 * per-destination thread pools. Connections are cached by provider URL and mapped again by
 * destination name, and every session set up without error is recorded in a static set of session
 * wrappers. Callers run setup for each destination, then start or startAll so consumers receive
 * messages. produce and its helpers hand workers to the destination's pool, and each pool thread
 * builds its own publisher or sender on first use. shutdown closes everything and clears the maps
 * but keeps the recorded wrappers, which restartAll sets up again and starts.
 */
package org.allalia.jms;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.allalia.concurrent.PriorityRoundRobinThreadPoolExecutor;
import org.allalia.config.AllaLiaRuntimeConfigs;
import org.allalia.util.Log4jProxy;
import org.allalia.util.NetUtil;
import org.allalia.util.StringUtil;

/**
 * Message manager managing all incoming and outgoing jms messages
 * 
 */
public class MessageManager {

	// logger
	static Log4jProxy cat = Log4jProxy.getInstance(MessageManager.class.getName());
	static String hostName = NetUtil.getMyHostName();
	
	// singleton
	private final static MessageManager singleton = new MessageManager();
	
	/**
	 * The instance is built once when the class loads, and the constructor is private, so all
	 * callers share the same connection maps.
	 */
	public static MessageManager getInstance() {
		return singleton;
	}
	
	/**
	 * Joins the host name, the calling thread's id and System.nanoTime() with '-', for example
	 * host "h1", thread 12 and time 5000 give "h1-12-5000".
	 */
	public static String genMessageId() {
		return NetUtil.getMyHostName() + '-' + Long.toString(Thread.currentThread().getId()) + '-' + Long.toString(System.nanoTime());
	}
	
	// connections
	private static Set<JmsSessionWrapper> existingSess = new HashSet<JmsSessionWrapper>();
	/**
	 * Keyed by provider URL, so every topic on one provider shares a single TopicConnection.
	 * topic2Conns below maps each topic name to that shared connection.
	 */
	private Map<String, TopicConnection> topicConns = new HashMap<String, TopicConnection>();
	private Map<String, QueueConnection> queueConns = new HashMap<String, QueueConnection>();
	/**
	 * Keyed by topic name and read by createTopicPublisher. A later setup with the same name
	 * replaces the entry.
	 */
	private Map<String, TopicConnection> topic2Conns = new HashMap<String, TopicConnection>();
	private Map<String, QueueConnection> queue2Conns = new HashMap<String, QueueConnection>();
	// producing threads for topic and queue
	private Map<String, ExecutorService> topicExecutors = new HashMap<String, ExecutorService>();
	/**
	 * Keyed by destination name, like topicExecutors. produce checks topicExecutors first, so a
	 * name in both maps is always sent to the topic.
	 */
	private Map<String, ExecutorService> queueExecutors = new HashMap<String, ExecutorService>();

	/**
	 * Passed as the expiration value when produce, publish2Topic or send2Queue build a message
	 * from a plain string.
	 */
	private long defExpiration = 0;
	
	private MessageManager() {
		defExpiration = AllaLiaRuntimeConfigs.messageTTL;
	}
	
	/**
	 * Set up a jms queue or topic
	 * @param jmsCfg
	 * @throws NamingException 
	 * @throws JMSException 
	 * 
	 */
	public synchronized void setup(JmsConfig jmsCfg) throws JMSException, NamingException {
		// The config alone decides the kind, and each branch records its wrapper in existingSess
		// only if it finishes without error.
		if (jmsCfg.isQueue()) {
			setupQueue(jmsCfg);
		} else {
			setupTopic(jmsCfg);
		}
	}
	
	/**
	 * Set up jms
	 * @param sessProps
	 */
	public synchronized void setupTopic(JmsConfig sessProps) throws JMSException, NamingException {
			
		TopicConnection conn = null;
		// A new wrapper is made on every call, even when the connection is reused. Only the
		// wrapper from the first call on a URL is bound to that connection's
		// ExceptionListenerWrapper, so connection errors go to that wrapper's stats.
		JmsSessionWrapper sessionWrapper = new JmsSessionWrapper(sessProps);
		
		// The lookup uses the exact URL string, so two URLs that differ only in case open two
		// connections.
		if (topicConns.containsKey(sessProps.getProviderUrl())) {
			conn = topicConns.get(sessProps.getProviderUrl());
		} else {
			Properties props = new Properties();
			props.setProperty(Context.INITIAL_CONTEXT_FACTORY, AllaLiaRuntimeConfigs.jmsIntialContextFactory);
			props.setProperty(Context.PROVIDER_URL, sessProps.getProviderUrl());
			Context ctx = new InitialContext(props);
			TopicConnectionFactory factory =(TopicConnectionFactory)
			ctx.lookup(AllaLiaRuntimeConfigs.jmsConnectionFactory);
			cat.info("jms connection factory found");
			// Credentials are used only when both username and password are non-blank after
			// trimming. If either is blank, the connection is created without credentials.
			if (!StringUtil.isNullOrEmptyAfterTrim(sessProps.getUsername()) && !StringUtil.isNullOrEmptyAfterTrim(sessProps.getPassword())) {
				conn = factory.createTopicConnection(sessProps.getUsername(), sessProps.getPassword());
			} else {
				conn = factory.createTopicConnection();
			}
			// The listener is installed only when the connection is first created. Later setups on
			// the same URL add their handlers to this same wrapper.
			conn.setExceptionListener(new ExceptionListenerWrapper(sessionWrapper));
			topicConns.put(sessProps.getProviderUrl(), conn);
			cat.info("conection created");
		}
		topic2Conns.put(sessProps.getName(), conn);

		// The cast below works because this class is the only code shown that sets the
		// connection's listener, at connection creation. Handlers go into a HashSet, so one that
		// is equal to a handler already added is kept once.
		if (sessProps.getExHandler() != null) {
			((ExceptionListenerWrapper)conn.getExceptionListener()).addListener(sessProps.getExHandler());
			cat.info("jms exception handler added");
		}
		
		try {
			// A consumer is made only when consuming is set and a listener is given. Otherwise the
			// call only prepares the connection and, if asked, the producer pool.
			if (sessProps.isConsuming() && sessProps.getMsgListener() != null) {
				// The session is not transacted, and acknowledgement follows the configured mode.
				TopicSession session = conn.createTopicSession(false, sessProps.getConsumingAck());
				cat.info("jms session is created");
				Topic topic = session.createTopic(sessProps.getName());
				cat.info("jms topic is created");
				TopicSubscriber subscriber = null;
				// A durable subscription with a selector is named after the topic alone. Without a
				// selector the host name is added, so topic "orders" on host "h1" subscribes as
				// "orders_h1".
				if (sessProps.isDurable()) {
					if (sessProps.getMsgSelector() != null) {
						subscriber = session.createDurableSubscriber(topic, sessProps.getName(), sessProps.getMsgSelector(), sessProps.isNoLocal());
					} else {	
						subscriber = session.createDurableSubscriber(topic, sessProps.getName() + '_' + NetUtil.getMyHostName());
					}
				} else {
					if (sessProps.getMsgSelector() != null) {
						subscriber = session.createSubscriber(topic, sessProps.getMsgSelector(), sessProps.isNoLocal());
					} else {
						subscriber = session.createSubscriber(topic);
					}
				}
				cat.info("jms subscriber is created");
				// An executor supplied by the caller is used as it is. Otherwise a single-thread
				// executor is made here, and the flag passed to addConsumer records which case
				// applied.
				boolean useInternalExecutor = sessProps.getConsumerExecutor() == null;
				ExecutorService executor = !useInternalExecutor ? sessProps.getConsumerExecutor() : Executors.newSingleThreadExecutor();
				MessageListenerWrapper listener =  new MessageListenerWrapper(sessionWrapper, sessProps.getMsgListener(), executor);
				// Messages reach the listener only once the connection is started by start,
				// startAll or restartAll.
				subscriber.setMessageListener(listener);
				sessionWrapper.addConsumer(session, subscriber, executor, useInternalExecutor);
				cat.info("jms listeners added");
			}
			// Only the first setup for a topic name makes its pool. A later one only logs, and its
			// wrapper gets no producer executor.
			if (sessProps.isProducing()) {
				if (topicExecutors.containsKey(sessProps.getName())) {
					cat.info("outbound queue already created for topic : " + sessProps.getName());
				} else {
					// At least one thread is used, so a configured count of 0 or -3 gives one
					// thread and 4 gives four.
					ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, sessProps.getNumOfProducingThread()));
					topicExecutors.put(sessProps.getName(), executor);
					sessionWrapper.setProducerExecutor(executor);
				}
			}
		} catch (JMSException e) {
			// The wrapper is not added to existingSess, so restartAll will not recreate it. The
			// connection and topic2Conns entries made above stay in place.
			cat.error("failed jms with jms exception", e);
			throw e;
		}
		existingSess.add(sessionWrapper);
	}
	 
	/**
	 * Set up jms
	 * @param sessProps
	 * @throws NamingException 
	 * @throws JMSException 
	 */
	public synchronized void setupQueue(JmsConfig sessProps) throws JMSException, NamingException  {
		
		// Mirrors setupTopic step for step, with queue connections and the queue maps.
		QueueConnection conn = null;
		JmsSessionWrapper sessionWrapper = new JmsSessionWrapper(sessProps);
		
		if (queueConns.containsKey(sessProps.getProviderUrl())) {
			conn = queueConns.get(sessProps.getProviderUrl());
		} else {
			Properties props = new Properties();
			props.setProperty(Context.INITIAL_CONTEXT_FACTORY, AllaLiaRuntimeConfigs.jmsIntialContextFactory);
			props.setProperty(Context.PROVIDER_URL, sessProps.getProviderUrl());
			Context ctx = new InitialContext(props);
			QueueConnectionFactory factory =(QueueConnectionFactory)
			ctx.lookup(AllaLiaRuntimeConfigs.jmsConnectionFactory);
			cat.info("jms connection factory found");
			if (!StringUtil.isNullOrEmptyAfterTrim(sessProps.getUsername()) && !StringUtil.isNullOrEmptyAfterTrim(sessProps.getPassword())) {
				conn = factory.createQueueConnection(sessProps.getUsername(), sessProps.getPassword());
			} else {
				conn = factory.createQueueConnection();
			}
			conn.setExceptionListener(new ExceptionListenerWrapper(sessionWrapper));
			queueConns.put(sessProps.getProviderUrl(), conn);
			cat.info("conection created");
		}
		queue2Conns.put(sessProps.getName(), conn);
		if (sessProps.getExHandler() != null) {
			((ExceptionListenerWrapper)conn.getExceptionListener()).addListener(sessProps.getExHandler());
			cat.info("jms exception handler added");
		}
		try {
			if (sessProps.isConsuming() && sessProps.getMsgListener() != null) {
				QueueSession session = conn.createQueueSession(false, sessProps.getConsumingAck());
				cat.info("jms session is created");
				Queue queue = session.createQueue(sessProps.getName());
				cat.info("jms queue is created");
				QueueReceiver receiver = null;
				// Queues have no durable or no-local choice. Only the selector picks the receiver
				// form.
				if (sessProps.getMsgSelector() != null) {
					receiver = session.createReceiver(queue, sessProps.getMsgSelector());
				} else {
					receiver = session.createReceiver(queue);
				}
				cat.info("jms receiver is created");
				boolean useInternalExecutor = sessProps.getConsumerExecutor() == null;
				ExecutorService executor = !useInternalExecutor ? sessProps.getConsumerExecutor() : Executors.newSingleThreadExecutor();
				MessageListenerWrapper listener =  new MessageListenerWrapper(sessionWrapper, sessProps.getMsgListener(), executor);
				receiver.setMessageListener(listener);
				sessionWrapper.addConsumer(session, receiver, executor, useInternalExecutor);
				cat.info("jms listeners added");
			}
			if (sessProps.isProducing()) {
				if (queueExecutors.containsKey(sessProps.getName())) {
					cat.info("outbound queue already created for queue : " + sessProps.getName());
				} else {
					// Same sizing rule as the topic pool: at least one thread.
					ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, sessProps.getNumOfProducingThread()));
					queueExecutors.put(sessProps.getName(), executor);
					sessionWrapper.setProducerExecutor(executor);
				}
			}
		} catch (JMSException e) {
			cat.error("failed jms with jms exception", e);
			throw e;
		}
		existingSess.add(sessionWrapper);
	}
	
	/**
	 * start the topic and queue connections of a provider
	 * @param providerUrl
	 * @throws JMSException
	 */
	public synchronized void start(String providerUrl) throws JMSException {
		// A URL can have both a topic and a queue connection, and each one found is started. An
		// unknown URL does nothing.
		if (topicConns.containsKey(providerUrl)) {
			topicConns.get(providerUrl).start();
		}
		if (queueConns.containsKey(providerUrl)) {
			queueConns.get(providerUrl).start();
		}
	}
	
	/**
	 * start all connections
	 * @throws JMSException if any connection failed to start
	 */
	public synchronized void startAll() throws JMSException {
		// Every connection is tried, even after a failure. Failed URLs are collected and thrown
		// together once, for example "u1 failed to start\nu2 failed to start\n". A URL whose topic
		// and queue connections both fail appears twice.
		StringBuffer buf = new StringBuffer();
		for (String url : topicConns.keySet()) {
			TopicConnection conn = topicConns.get(url);
			try {
				conn.start();
			} catch (JMSException e) {
				cat.error("topic failed to start", e);
				buf.append(url).append(" failed to start\n");
			}
		}
		for (String url : queueConns.keySet()) {
			QueueConnection conn = queueConns.get(url);
			try {
				conn.start();
			} catch (JMSException e) {
				cat.error("queue failed to start", e);
				buf.append(url).append(" failed to start\n");
			}
		}
		if (buf.length() > 0)
			throw new JMSException(buf.toString());
	}
		
	/**
	 * Shutdown a consumer
	 * @param sp
	 */
	final public synchronized void shutdownConsumer(JmsConfig sp) throws JMSException {
		// Stops every consumer whose provider URL and name match without regard to case and whose
		// listener has the same class, not only the first. A JMSException ends the loop, and the
		// connections stay open.
		for (JmsSessionWrapper w : existingSess) {
			JmsConfig cfg = w.sessProp;
			if (StringUtil.equalIgnoreCase(cfg.getProviderUrl(), sp.getProviderUrl()) && StringUtil.equalIgnoreCase(cfg.getName(), sp.getName()) &&
				cfg.isConsuming() && cfg.getMsgListener().getClass() == sp.getMsgListener().getClass()) {
				w.jmsConsumer.shutdown();
			}
		}
	}
	
	/**
	 * shutdown all connections
	 * 
	 */
	final public synchronized void shutdown() {
		
		// shutdown all consumers, as shutdownConsumer does
		for (JmsSessionWrapper w : existingSess) {
			// Errors are logged one consumer at a time, so one failing consumer does not stop the
			// others.
			if (w.jmsConsumer != null) {
				try {
					w.jmsConsumer.shutdown();
				} catch (JMSException e) {
					cat.error("failed to shutdown jms consumer", e);
				}
			}
		}
		// shutdown all threads/executors
		for (final ExecutorService queueExecutor : queueExecutors.values()) {
		    // Each pool drains on a thread of its own, so this method does not wait up to ten
		    // seconds per pool. The connections below are closed while those threads may still be
		    // running tasks.
		    new Thread(new Runnable() {
		        public void run() {
		            queueExecutor.shutdown(); // Disable new tasks from being submitted
		            try {
		              // Wait a while for existing tasks to terminate
		              if (!queueExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
		                queueExecutor.shutdownNow(); // Cancel currently executing tasks
		              }
		            } catch (InterruptedException ie) {
		              // (Re-)Cancel if current thread also interrupted
		              queueExecutor.shutdownNow();
		              // Preserve interrupt status
		              Thread.currentThread().interrupt();
		            }
		        }
		    }).start();
		}
		for (final ExecutorService topicExecutor : topicExecutors.values()) {
		    new Thread(new Runnable() {
		        public void run() {
		            topicExecutor.shutdown(); // Disable new tasks from being submitted
		            try {
		              // Wait a while for existing tasks to terminate
		              if (!topicExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
		                topicExecutor.shutdownNow(); // Cancel currently executing tasks
		              }
		            } catch (InterruptedException ie) {
		              // (Re-)Cancel if current thread also interrupted
		              topicExecutor.shutdownNow();
		              // Preserve interrupt status
		              Thread.currentThread().interrupt();
		            }
		        }
		    }).start();
		}
		
		// shutdown all connection
		try {
			// Each connection is stopped and then closed. A JMSException from either step is
			// logged, and the loop moves on to the next connection.
			for (TopicConnection conn : topicConns.values()) {
				try {
					try {
						conn.stop();
					} finally {
						// closed even when stop fails
						conn.close();
					}
				} catch (JMSException e) {
					cat.error("failed to shutdown jms connection", e);
				}
			}
		} catch (Throwable t) {
			// The finally below clears the topic maps even if the loop throws. existingSess is not
			// cleared, and restartAll depends on that.
			cat.error(t);
		} finally {
			topicConns.clear();
			topic2Conns.clear();
			topicExecutors.clear();
		}
		try {
			for (QueueConnection conn : queueConns.values()) {
				try {
					try {
						conn.stop();
					} finally {
						// closed even when stop fails
						conn.close();
					}
				} catch (JMSException e) {
					cat.error("failed to shutdown jms connection", e);
				}
			}
		} catch (Throwable t) {
			cat.error(t);
		} finally {
			// Clearing queueExecutors here makes produce throw for queue names until setup runs
			// again.
			queueConns.clear();
			queue2Conns.clear();
			queueExecutors.clear();
		}
	}
	
	
	/**
	 * restart all connection
	 * 
	 */
	final synchronized void restartAll() {
		
		// shutdown everything
		shutdown();
		
		// and restart everything
		Set<JmsSessionWrapper> tobeRestarted = new HashSet<JmsSessionWrapper>(existingSess);
		// The copy is taken first because setup adds to existingSess while the loop runs. Sessions
		// whose setup fails are logged and are no longer in the set afterwards.
		existingSess.clear();
		for (JmsSessionWrapper sess : tobeRestarted) {
			try {
				setup(sess.sessProp);
			} catch (NamingException e) {
				cat.error("Restart failed for " + sess.sessProp.getName(), e);
			} catch (JMSException e) {
				cat.error("Restart failed for " + sess.sessProp.getName(), e);
			}
		}
		try {
			// Starts every connection the setups above created. Failures are only logged here.
			startAll();
		} catch (JMSException e) {
			cat.error("Restart connections failed ", e);
		}
	}
	
	/**
	 * set message expiration time
	 * @param expiration
	 */
	public void setJmsDefaultExpiration(long expiration) {
		// Affects only messages built from strings after this call. Messages already built keep
		// their value.
		this.defExpiration = expiration;
	}
	
	/**
	 * Async produce to a topic or queue.
	 * 
	 * @param destination
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public OutboundMessage produce(String destination, String msg) throws Exception {
		// Passes no handler, so a send failure is only logged.
		return produce(destination, msg, null);
	}

	/**
	 * Async produce to a topic or queue
	 * 
	 * @param destination
	 * @param msg
	 * @param handler
	 * @return
	 * @throws Exception
	 */
	public OutboundMessage produce(String destination, String msg, ExceptionListener handler) throws Exception {
		// The message is built here with a null first argument, NON_PERSISTENT delivery, the
		// default expiration and priority, the current time and a generated id. It is returned
		// before it is sent.
		OutboundMessage message = OutboundMessageImpl.newInstance(null, DeliveryMode.NON_PERSISTENT, this.defExpiration, Message.DEFAULT_PRIORITY,
								System.currentTimeMillis(), genMessageId(), msg);
		return produce(destination, message, handler);
	}
	
	/**
	 * Async produce to a topic or queue
	 * 
	 * @param destination
	 * @param message
	 * @return
	 * @throws Exception
	 */
	public OutboundMessage produce(String destination, OutboundMessage message) throws Exception {
		return produce(destination, message, null);
	}
	
	/**
	 * Async produce to a topic or queue
	 * 
	 * @param destination
	 * @param message
	 * @param handler
	 * @return
	 * @throws Exception
	 */
	public synchronized OutboundMessage produce(String destination, OutboundMessage message, ExceptionListener handler) throws Exception {
		// The message is only queued on the pool. Failures happen later on the worker thread and
		// reach the caller only through handler. A name set up only for consuming, or not set up
		// at all, throws here.
		if (topicExecutors.containsKey(destination)) {
			topicExecutors.get(destination).submit(new TopicWorker(destination, message, handler));
		} else if (queueExecutors.containsKey(destination)) {
			queueExecutors.get(destination).submit(new QueueWorker(destination, message, handler));
		} else {
			throw new Exception("JMS destination " + destination + " doesn't exist or cannot be published to");
		}
		return message;
	}

	/**
	 * Publish to a topic
	 * 
	 * @param topicName
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public OutboundMessage publish2Topic(String topicName, String msg) throws Exception {
		// Builds the message the same way as produce(String, String, ExceptionListener), but with
		// no handler.
		OutboundMessage message = OutboundMessageImpl.newInstance(null, DeliveryMode.NON_PERSISTENT, this.defExpiration, Message.DEFAULT_PRIORITY,
				System.currentTimeMillis(), genMessageId(), msg);
		return publish2Topic(topicName, message);
	}

	/**
	 * Publish to a topic
	 * 
	 * @param topicName
	 * @param message
	 * @return
	 * @throws Exception
	 */
	public OutboundMessage publish2Topic(String topicName, OutboundMessage message) throws Exception {
		// Goes through produce, so the name is not checked to be a topic. A name found only among
		// queue pools is sent to that queue.
		return produce(topicName, message);
	}

	/**
	 * Send to a queue
	 * 
	 * @param queueName
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public OutboundMessage send2Queue(String queueName, String msg) throws Exception {
		// Builds the message the same way as produce, with no handler.
		OutboundMessage message = OutboundMessageImpl.newInstance(null, DeliveryMode.NON_PERSISTENT, this.defExpiration, Message.DEFAULT_PRIORITY,
				System.currentTimeMillis(), genMessageId(), msg);
		return send2Queue(queueName, message);
	}

	/**
	 * Send to a queue
	 * 
	 * @param queueName
	 * @param message
	 * @return
	 * @throws Exception
	 */
	public OutboundMessage send2Queue(String queueName, OutboundMessage message) throws Exception {
		// Goes through produce, so a name that also has a topic pool is published to the topic
		// instead.
		return produce(queueName, message);
	}

	/**
	 * constructing topic publisher
	 * @param topicName
	 * @param expiration
	 * @param deliveryMode
	 * @return
	 * @throws JMSException
	 */
	static TopicWrapper createTopicPublisher(String topicName, long expiration, int deliveryMode) throws JMSException {
		try {
			// A name missing from topic2Conns, as after shutdown cleared it, throws a JMSException,
			// which the worker hands to its handler. Callers hold the manager's lock.
			TopicConnection conn = getInstance().topic2Conns.get(topicName);
			if (conn == null)
				throw new JMSException("JMS topic " + topicName + " is not set up");
			// Each pool thread gets its own auto-acknowledge, non-transacted session, because a
			// JMS session must not be used by several threads at once.
			TopicSession session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic topic = session.createTopic(topicName);
			TopicPublisher publisher = session.createPublisher(topic);
			// These are only the publisher's defaults. TopicWorker passes each message's own
			// delivery mode, priority and expiration to publish.
			publisher.setTimeToLive(expiration);
			publisher.setDeliveryMode(deliveryMode);
			cat.info("jms publisher is created");
			// If no producing topic wrapper matches, for example after its setup threw, counts go
			// to this fresh object, which no wrapper holds. The first case-insensitive match wins.
			ConnectionStats stats = new ConnectionStats();
			for (JmsSessionWrapper sw : existingSess) {
				JmsConfig cfg = sw.sessProp;
				if (StringUtil.equalIgnoreCase(cfg.getName(), topicName) &&
						cfg.isProducing() && !cfg.isQueue()) {
					stats = sw.getStats();
					break;
				}
			}
			return new TopicWrapper(session, publisher, stats);
		} catch (JMSException e) {
			cat.error(e);
			throw e;
		}
	}

	/**
	 * Wrapper class of jms topic publisher
	 * 
	 */
	static class TopicWrapper {
		/**
		 * Holds one thread's session, publisher and stats together, because the session is needed
		 * to create each TextMessage.
		 */
		TopicSession sess;
		TopicPublisher pub;
		ConnectionStats stats;
		TopicWrapper(TopicSession sess, TopicPublisher pub, ConnectionStats stats) {
			this.sess =sess ;
			this.pub = pub;
			this.stats = stats;
		}
	}
	
	/**
	 * Class that publishes to topic
	 *
	 */
	static class TopicWorker implements Runnable {
		/**
		 * Caches one publisher per pool thread. This works because each topic has its own pool and
		 * only that topic's workers run on it. The cache is never cleared, and pools made after a
		 * restart have new threads, which build new publishers.
		 */
		private static ThreadLocal<TopicWrapper> publishers = new ThreadLocal<TopicWrapper>(){};
		private String topicName;
		private OutboundMessage msg;
		private ExceptionListener handler;

		TopicWorker(String topicName, OutboundMessage msg) {
			this(topicName, msg, null);
		}
		
		TopicWorker(String topicName, OutboundMessage msg, ExceptionListener handler) {
			this.topicName = topicName;
			this.msg = msg;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			// If creation throws, nothing is cached, and the next task on this thread tries again.
			TopicWrapper publisher = publishers.get();
			try {
				if (publisher == null) {
					// under the lock that setup, shutdown and restartAll take to change what it reads
					synchronized (MessageManager.getInstance()) {
						publisher = MessageManager.createTopicPublisher(topicName, Message.DEFAULT_TIME_TO_LIVE, DeliveryMode.NON_PERSISTENT);
					}
					publishers.set(publisher);
				}
				// Copies the stored header values onto a new TextMessage built from the message
				// content.
				final TextMessage tmsg = publisher.sess.createTextMessage(msg.getM_JMSContent());
				tmsg.setJMSCorrelationID(msg.getM_JMSCorrelationID());
				tmsg.setJMSDeliveryMode(msg.getM_JMSDeliveryMode());
				tmsg.setJMSPriority(msg.getM_JMSPriority());
				tmsg.setJMSExpiration(msg.getM_JMSExpiration());
				tmsg.setJMSTimestamp(msg.getM_JMSTimestamp());
				// Each custom property goes through setObjectProperty. A value of a type JMS does
				// not accept throws a JMSException, which is handled like a failed publish.
				Map<String, Object> customHeaders = msg.getReadOnlyJMSProperties();
				if (customHeaders != null) {
					Iterator<String> iter = customHeaders.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						Object value = customHeaders.get(key);
						tmsg.setObjectProperty(key, value);
					}
				}
				// The message's delivery mode, priority and expiration are passed explicitly as
				// delivery mode, priority and time-to-live.
				publisher.pub.publish(tmsg, msg.getM_JMSDeliveryMode(), msg.getM_JMSPriority(), msg.getM_JMSExpiration());
				// Counted only after publish returns, so failed sends are not counted as outgoing.
				publisher.stats.onOutgoingMessage(msg);
			} catch (final JMSException e) {
				cat.error(e);
				if (handler != null) {
					PriorityRoundRobinThreadPoolExecutor.getInstance().execute(new JmsQueueTask(new Runnable() {
						public void run() { TopicWorker.this.handler.onException(new AsyncJmsException(e, msg)); }}));
				}
			}
		}
	}
	
	/**
	 * constructing queue sender
	 * @param queueName
	 * @return
	 * @throws JMSException
	 */
	static QueueWrapper createQueueSender(String queueName) throws JMSException {
		try {
			// Same as createTopicPublisher.
			QueueConnection conn = getInstance().queue2Conns.get(queueName);
			if (conn == null)
				throw new JMSException("JMS queue " + queueName + " is not set up");
			// One auto-acknowledge session per pool thread, as for topics.
			QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = session.createQueue(queueName);
			QueueSender sender = session.createSender(queue);
			cat.info("jms sender is created");
			// Same fallback as createTopicPublisher, but only wrappers set up as producing queues
			// match.
			ConnectionStats stats = new ConnectionStats();
			for (JmsSessionWrapper sw : existingSess) {
				JmsConfig cfg = sw.sessProp;
				if (StringUtil.equalIgnoreCase(cfg.getName(), queueName) &&
						cfg.isProducing() && cfg.isQueue()) {
					stats = sw.getStats();
					break;
				}
			}
			return new QueueWrapper(session, sender, stats);
		} catch (JMSException e) {
			cat.error(e);
			throw e;
		}
	}
	
	/**
	 * Wrapper class of jms queue sender 
	 */
	static class QueueWrapper {
		/**
		 * One thread's session, sender and stats, kept together like TopicWrapper.
		 */
		QueueSession sess;
		QueueSender sender;
		ConnectionStats stats;
		QueueWrapper(QueueSession sess, QueueSender sender, ConnectionStats stats) {
			this.sess = sess;
			this.sender = sender;
			this.stats = stats;
		}
	}
	
	/**
	 * send message to a queue
	 *
	 */
	static class QueueWorker implements Runnable {
		/**
		 * One sender per pool thread, kept under the same rules as TopicWorker's publishers.
		 */
		private static ThreadLocal<QueueWrapper> senders = new ThreadLocal<QueueWrapper>(){};
		private String queueName;
		private OutboundMessage msg;
		private ExceptionListener handler;

		QueueWorker(String queueName, OutboundMessage msg) {
			this(queueName, msg, null);
		}
		
		QueueWorker(String queueName, OutboundMessage msg, ExceptionListener handler) {
			this.queueName = queueName;
			this.msg = msg;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			QueueWrapper sender = senders.get();
			try {
				if (sender == null) {
					// Takes the same lock that setup, shutdown and restartAll hold, so the maps
					// and existingSess do not change while the sender is built.
					synchronized (MessageManager.getInstance()) {
						sender = MessageManager.createQueueSender(queueName);
					}
					senders.set(sender);
				}
				final TextMessage tmsg = sender.sess.createTextMessage(msg.getM_JMSContent());
				tmsg.setJMSCorrelationID(msg.getM_JMSCorrelationID());
				tmsg.setJMSDeliveryMode(msg.getM_JMSDeliveryMode());
				tmsg.setJMSPriority(msg.getM_JMSPriority());
				tmsg.setJMSExpiration(msg.getM_JMSExpiration());
				tmsg.setJMSTimestamp(msg.getM_JMSTimestamp());
				Map<String, Object> customHeaders = msg.getReadOnlyJMSProperties();
				if (customHeaders != null) {
					Iterator<String> iter = customHeaders.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						Object value = customHeaders.get(key);
						tmsg.setObjectProperty(key, value);
					}
				}
				// No defaults were set on the sender, so the message's delivery mode, priority and
				// expiration passed here are the only ones used.
				sender.sender.send(tmsg, msg.getM_JMSDeliveryMode(), msg.getM_JMSPriority(), msg.getM_JMSExpiration());
				sender.stats.onOutgoingMessage(msg);
			} catch (final JMSException e) {
				cat.error(e);
				if (handler != null) {
					PriorityRoundRobinThreadPoolExecutor.getInstance().execute(new JmsQueueTask(new Runnable() {
						// As with topics, the handler gets the failed message together with the
						// exception.
						public void run() { QueueWorker.this.handler.onException(new AsyncJmsException(e, msg)); }}));
				}
			}
		}
	}

	/**
	 * wrapped jms message listener invoking the real call back
	 *
	 */
	static class MessageListenerWrapper implements MessageListener{
		/**
		 * The application's own listener, which runs on the executor rather than on the provider's
		 * delivery thread.
		 */
		private MessageListener listener;
		private JmsSessionWrapper sessWrapper;
		private ExecutorService executor;
	
		/**
		 * Makes its own single-thread executor, so messages are handled one at a time in arrival
		 * order.
		 */
		MessageListenerWrapper(JmsSessionWrapper sessWrapper, MessageListener listener) {
			this.listener = listener;
			this.sessWrapper = sessWrapper;
			this.executor = Executors.newSingleThreadExecutor();
		}
	
		MessageListenerWrapper(JmsSessionWrapper sessWrapper, MessageListener listener, ExecutorService executor) {
			this.listener = listener;
			this.sessWrapper = sessWrapper;
			this.executor = executor;
		}
		
		/**
		 * Returns as soon as the task is queued. Under AUTO_ACKNOWLEDGE, the JMS provider
		 * acknowledges when onMessage returns, which is before the real listener runs.
		 */
		public void onMessage(final Message msg) {
			executor.submit(new Runnable() {
				public void run() {
					sessWrapper.getStats().onIncomingMessage(msg);
					// The time measured covers only the listener call, not the time the task
					// waited in the queue. If the listener throws, no duration is recorded.
					long start = System.nanoTime();
					listener.onMessage(msg);
					sessWrapper.getStats().adjustExecutionDuration(System.nanoTime() - start);
				}
			});
		}
		
	}
	
	/**
	 * Wrapper for exception listener
	 *
	 */
	static class ExceptionListenerWrapper implements ExceptionListener {
		/**
		 * Handlers run in HashSet order, which is not defined, and equal handlers are stored once.
		 */
		HashSet<ExceptionListener> listeners = new HashSet<ExceptionListener>();
		JmsSessionWrapper sessWrapper;
		
		ExceptionListenerWrapper(JmsSessionWrapper sessWrapper) {
			this.sessWrapper = sessWrapper;
		}
		
		@Override
		public void onException(JMSException e) {
			// The finally records the exception in the stats and logs it even when a handler
			// throws, and that handler's exception still propagates afterwards.
			try {
				for (ExceptionListener listener : listeners) {
					listener.onException(e);
				}
			} finally {
				sessWrapper.getStats().onException(e);
				cat.error("JMSException on jms conn with ErrorCdoe " + e.getErrorCode(), e);
			}
		}
		
		void addListener(ExceptionListener listener) {
			listeners.add(listener);
		}
	
	}

	/**
	 * @return the defExpiration
	 */
	public long getDefExpiration() {
		return defExpiration;
	}

	/**
	 * @return the queue2Conns
	 */
	Map<String, QueueConnection> getQueue2Conns() {
		// Returns a read-only view, not a copy, so it shows later setups and is empty after
		// shutdown.
		return Collections.unmodifiableMap(queue2Conns);
	}

	/**
	 * @return the queueConns
	 */
	Map<String, QueueConnection> getQueueConns() {
		return Collections.unmodifiableMap(queueConns);
	}

	/**
	 * @return the topic2Conns
	 */
	Map<String, TopicConnection> getTopic2Conns() {
		return Collections.unmodifiableMap(topic2Conns);
	}

	/**
	 * @return the topicConns
	 */
	Map<String, TopicConnection> getTopicConns() {
		return Collections.unmodifiableMap(topicConns);
	}

	/**
	 * @return the existingSess
	 */
	Set<JmsSessionWrapper> getExistingSess() {
		// Returns the static set itself, not a view, so callers share the manager's set.
		return existingSess;
	}
	
}
