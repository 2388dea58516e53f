/*
 * Stand-in for the Loggly client library's log handler (biz.teldeno.loggly), which can't be had
 * here. It POSTs each java.util.logging record as one JSON object to a Loggly-style HTTP input.
 */
package biz.teldeno.loggly;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Records are sent on at most maxThreads daemon threads; at most backlog records wait for a
 * thread, and records past that are dropped rather than holding up the logging thread.
 */
public class LogglyHandler extends Handler {
    private final String inputUrl;
    private final ThreadPoolExecutor senders;

    public LogglyHandler(String inputUrl) {
        this(inputUrl, 2, 1000);
    }

    public LogglyHandler(String inputUrl, int maxThreads, int backlog) {
        this.inputUrl = inputUrl;
        senders = new ThreadPoolExecutor(maxThreads, maxThreads, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(backlog), new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "loggly-sender");
                        t.setDaemon(true);
                        return t;
                    }
                }, new ThreadPoolExecutor.DiscardPolicy());
        senders.allowCoreThreadTimeOut(true);
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        // The fields are read here, on the logging thread, since they belong to it.
        Map<String, Object> event = new LinkedHashMap<String, Object>();
        event.put("timestamp", record.getMillis());
        event.put("level", record.getLevel().getName());
        event.put("logger", record.getLoggerName());
        event.put("thread", Thread.currentThread().getName());
        event.put("message", getFormatter().formatMessage(record));
        if (record.getThrown() != null) {
            event.put("exception", String.valueOf(record.getThrown()));
        }
        event.putAll(Loggly.fields());
        final String json = toJson(event);
        senders.execute(new Runnable() {
            public void run() {
                post(json);
            }
        });
    }

    private void post(String json) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(inputUrl).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            reportError("Unable to send to " + inputUrl, e, 0);
        }
    }

    static String toJson(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            quote(sb, e.getKey());
            sb.append(':');
            Object v = e.getValue();
            if (v == null || v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                quote(sb, v.toString());
            }
        }
        return sb.append('}').toString();
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        senders.shutdown();
    }
}
