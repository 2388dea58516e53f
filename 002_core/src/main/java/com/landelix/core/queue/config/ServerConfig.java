package com.landelix.core.queue.config;

import java.util.HashMap;

/**
 * Holds the queue-name map and the routing map, both created empty; nothing in this class reads or
 * writes them.
 */
public class ServerConfig
{
    // hashmap of name -> topic or queue name
    private HashMap<String, String> queues = new HashMap<String, String>();

    // Map to set of routings key:values for the tag (first key)
    private HashMap<String, HashMap<String, String>> routes =
        new HashMap<String, HashMap<String, String>>();
}
