package com.landelix.core.util;

/**
 * Each method forwards to biz.teldeno.loggly.Loggly; enable only prints a notice and then routes
 * through Log.useLoggly.
 */
public class Loggly {
    public static void enable(String inputUrl) {
        System.out.println("This Loggly class is deprecated. Please use the Log class directly to enable Loggly");
        Log.useLoggly(inputUrl);
    }

    public static synchronized void addGlobal(String key, Object o) {
        biz.teldeno.loggly.Loggly.addGlobal(key, o);
    }
    
    public static void add(String key, Object o) {
        biz.teldeno.loggly.Loggly.add(key, o);
    }
    
    public static void clear() {
        biz.teldeno.loggly.Loggly.clear();
    }
}
