/*
 * Moves messages from a source queue to a target queue on a background thread whenever the source
 * holds more than a spillover size. runShovelThread starts a thread whose run loop calls shovel,
 * which drains the source down to that size by get, put, then ack, and then sleeps before checking
 * again. The volatile stop flag, set by stopShovelThread or an interrupt, ends both loops.
 */
package com.landelix.core.queue;

import com.landelix.core.util.Log;

public class QueueShoveler implements Runnable {
	private static final Log LOG = new Log();

	private MessageQueue source = null;
	private MessageQueue target = null;

	private Thread shovelerThread = null;
	/**
	 * Volatile, so a stop requested from another thread is seen by the shoveler thread.
	 */
	private volatile boolean stopShoveler = false;
	private boolean createQueues = false;
	
	/**
	 * Messages beyond this count are moved; 0 means the source is drained until empty.
	 */
	private int spilloverSize = 0;
	private long sleepMillis = (30 * 1000);

	protected QueueShoveler() {
	}
	public QueueShoveler(MessageQueue source, MessageQueue target) {
		this.source = source;
		this.target = target;
	}


	public void setSpilloverSize(int size) {
		this.spilloverSize = size;
	}

	public void setSleepMillis(long millis) {
		this.sleepMillis = millis;
	}

	/**
	 * With a spillover size of 100 and 130 messages waiting, the loop moves 30 messages and stops
	 * once getSize() reports 100. Each message is put on the target before the source ack, so a
	 * failure before the ack leaves the source message unacknowledged.
	 */
	public void shovel() {
		try {
			// Run while spillover exists
			while (!this.stopShoveler && this.source.getSize() > this.spilloverSize) {

				// get message
				String message = this.source.get();
				if (message != null) {
					// Add to Destination Queue
					this.target.put(message);

					// Ack from source Queue
					this.source.ack();

				} else {
					Thread.sleep(this.sleepMillis);
				}
			}
		} catch (Exception e) {
			// Exceptions other than an interrupt are only logged, so run() sleeps and tries again
			// on its next pass.
			LOG.severe("Shoveler Thread hit unexpected exception.", e);
			if (e instanceof InterruptedException) {
				// kept, so run() ends the thread
				Thread.currentThread().interrupt();
			}

		}
	}

	@Override
	public void run() {
		LOG.info("Starting shoveler: " + this.source.getName() + " -> " + this.target.getName());
		while (!this.stopShoveler) {
			// check size of Source Queue
			try {
				this.shovel();
				Thread.sleep(this.sleepMillis);
			} catch (InterruptedException ie) {
				LOG.info("Thread interrupted, ending thread.", ie);
				this.stopShoveler = true;
			}
		}
		LOG.info("Shoveler Thread exiting for queues: " + this.source.getName() + " -> " + this.target.getName());
	}


	/**
	 * Clears the stop flag and starts a new thread named after both queues; each call starts
	 * another thread over the same queues.
	 */
	public void runShovelThread() {
		this.stopShoveler = false;
		this.shovelerThread = new Thread(this);
		this.shovelerThread.setName(this.source.getName() + " -> " +  this.target.getName() + " Shoveler Thread");
		this.shovelerThread.start();
	}

	/**
	 * Only sets the flag; the thread sees it at its next loop check, which may come after a sleep
	 * of up to sleepMillis.
	 */
	public void stopShovelThread() {
		this.stopShoveler = true;
	}

	public static QueueShoveler createShoveler(MessageQueue sourceQ, MessageQueue targetQ, int overflowSize) throws Exception {
		QueueShoveler qs = new QueueShoveler(sourceQ, targetQ);
		qs.setSpilloverSize(overflowSize);
		qs.runShovelThread();
		return qs;
	}
	
	public static QueueShoveler createShoveler(QueueServerConnection qconn, String source_queue, String target_queue, int overflowSize) throws Exception {
		return QueueShoveler.createShoveler(qconn, source_queue, target_queue, overflowSize, "");
	}
	
	public static QueueShoveler createShoveler(QueueServerConnection qconn, String source_queue, String target_queue, int overflowSize, String binding_key) throws Exception {
		MessageQueue sourceQ = qconn.getQueue(source_queue);
		MessageQueue targetQ = qconn.getQueue(target_queue);
		QueueShoveler qs = QueueShoveler.createShoveler(sourceQ, targetQ, overflowSize);
		return qs;
	}
	/**
	 * @return the createQueues
	 */
	public boolean isCreateQueues() {
		return createQueues;
	}
	/**
	 * @param createQueues the createQueues to set
	 */
	public void setCreateQueues(boolean createQueues) {
		this.createQueues = createQueues;
	}
}
