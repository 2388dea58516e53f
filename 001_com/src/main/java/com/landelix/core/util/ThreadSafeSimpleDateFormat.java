package com.landelix.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * A pool of SimpleDateFormat for one pattern and zone, so threads can format and parse at once.
 * The pool starts with initialSize formats and keeps at most maxSize; a thread that finds it empty
 * makes one of its own.
 */
public class ThreadSafeSimpleDateFormat {
    private final String pattern;
    private final TimeZone zone;
    private final boolean lenient;
    private final BlockingQueue<SimpleDateFormat> pool;

    public ThreadSafeSimpleDateFormat(String pattern, TimeZone zone, int initialSize, int maxSize, boolean lenient) {
        this.pattern = pattern;
        this.zone = zone;
        this.lenient = lenient;
        // maxSize bounds the pool and must be at least 1.
        pool = new ArrayBlockingQueue<SimpleDateFormat>(maxSize);
        // An initialSize above maxSize is capped at maxSize.
        for (int i = 0; i < initialSize && i < maxSize; i++) {
            pool.offer(newFormat());
        }
    }

    public String format(Date date) {
        SimpleDateFormat f = take();
        try {
            return f.format(date);
        } finally {
            // offer drops the format when the pool is full, so extras made under load are
            // discarded instead of growing the pool.
            pool.offer(f);
        }
    }

    public Date parse(String s) throws ParseException {
        SimpleDateFormat f = take();
        try {
            return f.parse(s);
        } finally {
            pool.offer(f);
        }
    }

    private SimpleDateFormat take() {
        // poll never blocks: an empty pool makes a new format instead of waiting.
        SimpleDateFormat f = pool.poll();
        return f != null ? f : newFormat();
    }

    private SimpleDateFormat newFormat() {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(zone);
        f.setLenient(lenient);
        return f;
    }
}
