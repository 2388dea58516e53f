package com.landelix.core.queue.rabbitmq;

import com.landelix.core.queue.QueueShoveler;
import com.landelix.core.util.Log;
import com.rabbitmq.client.Channel;

/**
 * Used for transitioning from one work queue to another
 */
public class QueueRedirector {
	private static final Log LOG = new Log();
	private final String DEFAULT_EXCHANGE = "";
	private final String REDIRECT_EXCHANGE = "Redirects";
	private final String REDIRECT_EXCHANGE_TYPE = "direct";
	private MQMessageQueue source = null;
	private MQMessageQueue target = null;
	private QueueShoveler shoveler = null;

	/**
	 * Custom constructor
	 * @param source MQMessageQueue
	 * @param target MQMessageQueue
	 */
	public QueueRedirector(MQMessageQueue source, MQMessageQueue target) {
		this.source = source;
		this.target = target;
	}

	/**
	 * Redirect incoming messages in source to target
	 */
	public void redirectIncomingMessages() {
		try {
			Channel channel = source.getChannel();
			// Declared durable so that the exchange outlives a broker restart; declaring it again
			// with the same arguments has no effect.
			channel.exchangeDeclare(REDIRECT_EXCHANGE, REDIRECT_EXCHANGE_TYPE, true);
			// A passive declare makes the redirect fail when the source queue does not exist,
			// before any binding is changed.
			channel.queueDeclarePassive(source.getName());
			// The target is bound to the redirect exchange before the source is unbound from the
			// default exchange, so there is never a moment when source-keyed messages have no
			// queue.
			channel.queueBind(target.getName(), REDIRECT_EXCHANGE, source.getName());
			// Unbinding from the default exchange "" is used here to stop new messages reaching
			// the source.
			channel.queueUnbind(source.getName(), DEFAULT_EXCHANGE, source.getName());
		} catch (Exception ioe) {
			LOG.severe(
				"Unable to redirect queues: " + source.getName() + " -> " +
					target.getName(), ioe);
		}
	}

	/**
	 * Stop redirecting messages from the source to the target
	 */
	public void stopRedirectingMessage() {
		try {
			Channel channel = source.getChannel();
			// The target binding is removed first: a broker that refuses the rebind on the default
			// exchange closes the channel, and the unbind must not be lost with it.
			channel.queueUnbind(target.getName(), REDIRECT_EXCHANGE, source.getName());
			channel.queueBind(source.getName(), DEFAULT_EXCHANGE, source.getName());
		} catch (Exception ioe) {
			LOG.severe(
				"Unable to stop redirecting queues: " + source.getName() + " -> " +
					target.getName(), ioe);
		}
	}

	/**
	 * Start the shovel thread using the default spillover size
	 */
	public void startShoveler() {
		// A spillover size of 0 is handed to QueueShoveler as the default.
		startShoveler(0);
	}

	/**
	 * Start the shovel thread
	 */
	public void startShoveler(int spilloverSize) {
		shoveler = new QueueShoveler(source, target);
		shoveler.setSpilloverSize(spilloverSize);
		shoveler.runShovelThread();
	}

	/**
	 * Stop the shovel thread
	 */
	public void stopShoveler() {
		// Calling this before startShoveler throws a NullPointerException, because the shoveler
		// field is still null.
		shoveler.stopShovelThread();
	}

	/**
	 * Redirect messages in the source
	 */
	public void redirect() {
		redirectIncomingMessages();
		startShoveler();
	}

	/**
	 * Stop redirecting messages
	 */
	public void stopRedirect() {
		// The shoveler is stopped before the bindings are restored.
		stopShoveler();
		stopRedirectingMessage();
	}
}
