package com.landelix.core.queue.rabbitmq;

import com.landelix.core.queue.Message;
import com.landelix.core.queue.MessageQueue;
import com.landelix.core.queue.QueueServerConnection;
import com.landelix.core.util.Log;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;

import java.util.Date;
import java.util.HashMap;

/**
 *  RabbitMQ implementation of the MessageQueue interface
 */
public class MQMessageQueue implements MessageQueue {
	private static final Log LOG = new Log();
	private QueueServerConnection mqConnection = null;
	private Message lastMessage = null;
	private String name = null;
	private String exchange = "";
	private boolean autoAck = false;
	/**
	 * Set on every get without auto-ack and cleared by any successful ack, so it does not track
	 * which message is still outstanding.
	 */
	private boolean pendingAck = false;
	/**
	 * Keyed by message guid; each entry holds the channel and delivery tag from the get, because
	 * an ack must go to the channel that delivered the message.
	 */
	private HashMap<String, Ack> ackMap = new HashMap<String, Ack>();

	/**
	 * Custom constructor
	 * @param mqConnection QueueServerConnection
	 * @param name String
	 */
	public MQMessageQueue(QueueServerConnection mqConnection, String name) {
		this.mqConnection = mqConnection;
		this.name = name;
	}

	/**
	 * Reset the state after an exception
	 * @param msg String
	 * @throws Exception
	 */
	private void reset(String msg) throws Exception {
		reset(msg, null);
	}

	/**
	 * Reset the state after an exception
	 * @param msg String
	 * @param e Exception
	 * @throws Exception
	 */
	private void reset(String msg, Exception e) throws Exception {
		reset(false, msg, e);
	}

	/**
	 * Reset the state after an exception
	 * @param resetConn boolean
	 * @param msg String
	 * @param e Exception
	 * @throws Exception
	 */
	private void reset(boolean resetConn, String msg, Exception e) throws Exception {
		// The thread name is prefixed so that retries from concurrent consumers can be told apart
		// in the log.
		String emsg = Thread.currentThread().getName() + ": " + msg;
		if (e != null && e.getMessage() != null) {
			emsg += " [" + e.getMessage() + "]";
		}
		// Exceptions classed as ignorable for retry are logged only when debug is enabled, to keep
		// expected reconnect noise out of the severe log.
		if (e != null && !BaseMQConnection.isIgnoreRetryException(e)) {
			LOG.severe(emsg, e);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.info(emsg);
			}
		}
		if (mqConnection != null) {
			mqConnection.reset();
		}
	}

	/**
	 * Get the queue name
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the queue size
	 * @return int
	 * @throws Exception
	 */
	public int getSize() throws Exception {
		int qsize = 0;
		AMQP.Queue.DeclareOk ok = null;
		int attempts = 0;
		Exception te = null;
		do {
			// Cleared on each pass so that only the latest attempt's failure decides whether to
			// loop again or throw.
			te = null;
			attempts++;
			try {
				Channel ch = getChannel();
				if (ch != null) {
					ok = ch.queueDeclarePassive(name);
					if (ok != null) {
						qsize = ok.getMessageCount();
					} else {
						// A null DeclareOk is treated as a failure that is retried and, once
						// retries run out, thrown.
						qsize = -1;
						String msg = "Unable to get queue size for: " + name;
						LOG.severe(msg);
						te = new Exception(msg);
					}
				} else {
					String msg = "Unable to get queue channel for: " + name;
					LOG.warn(msg);
					// A missing channel resets the connection but leaves te null, so the loop
					// exits and 0 is returned instead of an error.
					reset(msg);
				}
			} catch (NullPointerException e) {
				te = e;
			} catch (IllegalStateException e) {
				te = e;
			} catch (Exception e) {
				// Ignorable exceptions reset the connection but leave te null, which ends the loop
				// and returns the current qsize.
				if (e != null && !BaseMQConnection.isIgnoreRetryException(e)) {
					te = e;
				}
				reset((e != null ? e.getMessage() : null), e);
			}
			if (te != null) {
				LOG.severe(
					"Unable to get size of queue: " +
					(name != null ? name : "") +
					" on host: " + (mqConnection != null ? mqConnection.toString() : ""), te);
			}
		} while (te != null && mqConnection != null && attempts < mqConnection.getMaxRetries());
		if (te != null) {
			throw te;
		}
		return qsize;
	}

	/**
	 * Put the message into the queue
	 * @param msg Message
	 * @return boolean
	 * @throws Exception
	 */
	public boolean putMessage(Message msg) throws Exception {
		AMQP.BasicProperties messageProperties = mqConnection.getMessageProperties();
		int attempts = 0;
		Exception te = null;
		do {
			te = null;
			attempts++;
			try {
				// The properties object comes from the connection and is changed in place with
				// this message's id and timestamp on every attempt.
				messageProperties.setMessageId(msg.getGuid());
				messageProperties.setTimestamp(new Date(msg.getTimestamp()));
				Channel ch = getChannel();
				if (ch != null) {
					ch.basicPublish(exchange, name, messageProperties, msg.getBody().getBytes());
					LOG.info(ch.getConnection().getHost() +": Put message into queue " + 
						exchange + ":" + name + ": " + msg);
					return true;
				} else {
					// With no channel the loop ends without an exception and the method returns
					// false.
					LOG.severe("putMessage() No Channel");
				}
			} catch (Exception e) {
				if (e != null && !BaseMQConnection.isIgnoreRetryException(e)) {
					te = e;
				}
				reset("Error while putting data into queue " + exchange + ":" + name + ": " + msg, e);
			}
		} while (te != null && attempts < mqConnection.getMaxRetries());
		if (te != null) {
			throw te;
		}
		return false;
	}

	/**
	 * Put the body into the queue
	 * @param body String
	 * @return boolean
	 * @throws Exception
	 */
	public boolean put(String body) throws Exception {
		return putMessage(new Message(body));
	}

	/**
	 * Get the next message body from the queue if available
	 * @return String
	 * @throws Exception
	 */
	public String get() throws Exception {
		Message msg = getMessage();
		return msg == null ? null : msg.getBody();
	}

	/**
	 * Get the next message from the queue if available
	 * @return Message
	 * @throws Exception
	 */
	public Message getMessage() throws Exception {
		Message msg = null;
		String body = null;
		Exception te = null;
		GetResponse gr = null;
		Envelope env = null;
		AMQP.BasicProperties bp = null;
		int attempts = 0;
		do {
			te = null;
			attempts++;
			try {
				Channel ch = getChannel();
				// getChannel returns null when there is no connection, so that case surfaces here
				// as a NullPointerException and goes to the retry handling.
				gr = ch.basicGet(name, autoAck);
				if (gr != null) {
					body = new String(gr.getBody());
					env = gr.getEnvelope();
					bp = gr.getProps();
					long timestamp = 0;
					// Messages published without a timestamp get 0 rather than failing.
					if (bp.getTimestamp() != null) {
						timestamp = bp.getTimestamp().getTime();
					}
					msg = new Message(this, bp.getMessageId(), body, timestamp);
					if (!autoAck) {
						pendingAck = true;
						Ack ack = new Ack();
						ack.channel = ch;
						ack.tag = env.getDeliveryTag();
						// The ack is recorded under the guid taken from the message id, so two
						// messages sharing an id overwrite each other's entry.
						ackMap.put(msg.getGuid(), ack);
					}
					lastMessage = msg;
				}
			} catch (Exception e) {
				if (e != null && !BaseMQConnection.isIgnoreRetryException(e)) {
					te = e;
				}
				reset("Error while getting data from queue " + exchange + ":" + name, e);
			}
		} while (te != null && attempts < mqConnection.getMaxRetries());
		if (te != null) {
			throw te;
		}
		if (body != null) {
			LOG.info(
				mqConnection.getChannel().getConnection().getHost() +
					": Got message from queue: " + exchange + ":" + name + ": " + body);
		}
		return msg;
	}

	/**
	 * Acknowledge the get of the last message from the queue
	 * @return boolean
	 * @throws Exception
	 */
	public boolean ack() throws Exception {
		boolean ret = ack(lastMessage);
		return ret;
	}

	/**
	 * Acknowledge the get of the message passed in
	 * @param msg Message
	 * @return boolean
	 * @throws Exception
	 */
	public boolean ack(Message msg) throws Exception {
		boolean ret = true;
		boolean retry = false;
		do {
			retry = false;
			try {
				// A message that was never fetched, or was already acked, has no entry, so the
				// lookup yields null and the ack fails.
				Ack ack = ackMap.get(msg.getGuid());
				ack.channel.basicAck(ack.tag, false);
				pendingAck = false;
				ackMap.remove(msg.getGuid());
			} catch (Exception e) {
				if (e != null) {
					// Non-ignorable failures are rethrown, and ignorable ones reset the connection
					// and retry while the delivering channel is open; once it is closed the broker
					// hands the message out again, so the ack is dropped and reported as failed.
					if (!BaseMQConnection.isIgnoreRetryException(e)) {
						ret = false;
						LOG.severe(
							"Unable to ack on queue: " + name + " on host: " + mqConnection.toString(), e);
						throw e;
					} else {
						reset("ack exception", e);
						if (ackMap.get(msg.getGuid()).channel.isOpen()) {
							retry = true;
						} else {
							ackMap.remove(msg.getGuid());
							ret = false;
						}
					}
				} else {
					ret = false;
				}
			}
		} while (retry);
		return ret;
	}

	/**
	 * Get an open channel
	 * @return Channel
	 * @throws Exception
	 */
	protected Channel getChannel() throws Exception {
		Channel channel = null;
		if (mqConnection != null) {
			channel = mqConnection.getOpenChannel();
		}
		return channel;
	}

	/**
	 * Get the QueueServerConnection for this queue
	 * @return QueueServerConnection
	 */
	public QueueServerConnection getConnection() {
		return mqConnection;
	}

	/**
	 * Close the queue without closing the connection
	 */
	public void close() {
		close(false);
	}

	/**
	 * With closeConnection false this does nothing, because the queue holds no resources apart
	 * from the shared connection.
	 */
	public void close(boolean closeConnection) {
		if (closeConnection) {
			if (mqConnection != null) {
				try {
					mqConnection.close();
				} catch (Throwable t) {
					// nothing to do
				} finally {
					// Cleared even when close throws, so later calls treat the queue as detached
					// and do not close again.
					mqConnection = null;
				}
			}
		}
	}

	/**
	 * Ensure that we close the connection before garbage collecting
	 * @throws Throwable
	 */
	protected void finalize() throws Throwable {
		try {
			close(true);
		} catch (Throwable t) {
			try {
				// super.finalize is called on both paths so that a failing close does not skip it.
				super.finalize();
			} catch (Throwable t2) {
				// nothing to do
			}
			return;
		}
		try {
			super.finalize();
		} catch (Throwable t2) {
			// nothing to do
		}
	}

	public String toString() {
		return name;
	}

	/**
	 * Wraps the channel and delivery tag needed to ack a received message
	 */
	private class Ack {
		protected Channel channel = null;
		protected long tag = 0;
	}
}
