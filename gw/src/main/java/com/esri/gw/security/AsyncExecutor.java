/*
 * A scheduled pool whose threads are all daemons named gw-async; the given thread count is the
 * pool's core size.
 */
package com.esri.gw.security;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/** Runs scheduled background work on daemon threads, so it never keeps the JVM alive. */
public class AsyncExecutor extends ScheduledThreadPoolExecutor {

    public AsyncExecutor(int threads) {
        super(threads, r -> {
            Thread t = new Thread(r, "gw-async");
            t.setDaemon(true);
            return t;
        });
    }
}
