package com.google.firebase.perf.metrics;

/** Stand-in for a Firebase Performance trace (not served here): it measures its own duration and reports it nowhere. */
public class Trace {

    private final String name;
    private long startNanos;
    private long durationNanos;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void stop() {
        durationNanos = System.nanoTime() - startNanos;
    }
}
