package com.dalvaza.convert.papifilter.utils.logging;

import java.util.function.Consumer;

/**
 * Times a block of code: on close, hands the message followed by the elapsed time to the
 * consumer when the block took more than the threshold.
 */
public class Profiler implements AutoCloseable {
    private final String message;
    private final Consumer<String> consumer;
    private final long thresholdMs;
    private final long start = System.nanoTime();

    private Profiler(String message, Consumer<String> consumer, long thresholdMs) {
        this.message = message;
        this.consumer = consumer;
        this.thresholdMs = thresholdMs;
    }

    public static Profiler start(String message, Consumer<String> consumer, long thresholdMs) {
        return new Profiler(message, consumer, thresholdMs);
    }

    @Override
    public void close() {
        long elapsedMs = (System.nanoTime() - start) / 1000000L;
        if (elapsedMs > thresholdMs) {
            consumer.accept(message + elapsedMs + " ms");
        }
    }
}
