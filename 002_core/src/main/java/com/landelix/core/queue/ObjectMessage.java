/*
 * Pairs an object with its JSON text as the message body, built either by writing the object with
 * Jackson or by parsing a body into a given class.
 */
package com.landelix.core.queue;

import org.codehaus.jackson.map.ObjectMapper;

public class ObjectMessage<T> extends Message {
	private static final ObjectMapper OM = new ObjectMapper();
	T object = null;
	
	public ObjectMessage(T object) throws Exception {
		super();
		String myjson = OM.writeValueAsString(object);
		this.init(null, null, myjson, 0l);
		this.object = object;
	}
	
	public ObjectMessage(String body, Class c) throws Exception {
		super();
		this.setBody(body);
		this.object = (T) OM.readValue(body, c);
	}

	public T getObject() {
		return object;
	}
}
