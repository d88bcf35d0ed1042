package org.allalia.jms;

import java.util.concurrent.ExecutorService;

import javax.jms.ExceptionListener;
import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * Settings of a jms queue or topic, consumed and/or produced
 *
 */
public class JmsConfig {

	private String name;
	private String providerUrl;
	private String username;
	private String password;
	private boolean queue;
	private boolean consuming;
	private boolean producing;
	private MessageListener msgListener;
	private ExceptionListener exHandler;
	private int consumingAck = Session.AUTO_ACKNOWLEDGE;
	private boolean durable;
	private String msgSelector;
	private boolean noLocal;
	private ExecutorService consumerExecutor;
	private int numOfProducingThread = 1;

	/**
	 * @return the queue or topic name
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProviderUrl() {
		return providerUrl;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return true for a queue, false for a topic
	 */
	public boolean isQueue() {
		return queue;
	}

	public void setQueue(boolean queue) {
		this.queue = queue;
	}

	public boolean isConsuming() {
		return consuming;
	}

	public void setConsuming(boolean consuming) {
		this.consuming = consuming;
	}

	public boolean isProducing() {
		return producing;
	}

	public void setProducing(boolean producing) {
		this.producing = producing;
	}

	/**
	 * @return the listener of incoming messages, needed to consume
	 */
	public MessageListener getMsgListener() {
		return msgListener;
	}

	public void setMsgListener(MessageListener msgListener) {
		this.msgListener = msgListener;
	}

	/**
	 * @return the handler of connection errors
	 */
	public ExceptionListener getExHandler() {
		return exHandler;
	}

	public void setExHandler(ExceptionListener exHandler) {
		this.exHandler = exHandler;
	}

	/**
	 * @return acknowledge mode of the consuming session, Session.AUTO_ACKNOWLEDGE by default
	 */
	public int getConsumingAck() {
		return consumingAck;
	}

	public void setConsumingAck(int consumingAck) {
		this.consumingAck = consumingAck;
	}

	public boolean isDurable() {
		return durable;
	}

	public void setDurable(boolean durable) {
		this.durable = durable;
	}

	public String getMsgSelector() {
		return msgSelector;
	}

	public void setMsgSelector(String msgSelector) {
		this.msgSelector = msgSelector;
	}

	public boolean isNoLocal() {
		return noLocal;
	}

	public void setNoLocal(boolean noLocal) {
		this.noLocal = noLocal;
	}

	/**
	 * @return the executor of listener calls, null for a single thread made inside
	 */
	public ExecutorService getConsumerExecutor() {
		return consumerExecutor;
	}

	public void setConsumerExecutor(ExecutorService consumerExecutor) {
		this.consumerExecutor = consumerExecutor;
	}

	/**
	 * @return number of producing threads, 1 by default
	 */
	public int getNumOfProducingThread() {
		return numOfProducingThread;
	}

	public void setNumOfProducingThread(int numOfProducingThread) {
		this.numOfProducingThread = numOfProducingThread;
	}
}
