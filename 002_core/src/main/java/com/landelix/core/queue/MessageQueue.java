/*
 * A named queue that moves text bodies with put and get or whole Message objects with putMessage
 * and getMessage, acknowledges them, and reports its size and connection.
 */
package com.landelix.core.queue;

public interface MessageQueue {

	public String getName();
	
	public int getSize() throws Exception;
	
	public boolean put(String msg) throws Exception;
	
	public String get() throws Exception;
	
	public boolean ack() throws Exception;
	
	public boolean putMessage(Message msg) throws Exception;
	
	public Message getMessage() throws Exception;
	
	public boolean ack(Message msg) throws Exception;
	
	public QueueServerConnection getConnection();
	
	public void close();

}
