/*
 * Accumulates, per section name, the call count, total nanoseconds and longest single call in
 * three concurrent maps. time() measures a Runnable and passes the elapsed time to record();
 * snapshot() combines the three counters per name into Entry records, and slowest() ranks them by
 * average. The enabled flag only gates new recording, while reset() empties every counter.
 */
package net.lorletix.games.core.diag;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Internal timers per named section: call count, total and maximum time.
 *
 * Thread-safe: counters are atomics kept in concurrent maps.
 */
public final class Profiler {

    public record Entry(String name, long calls, long totalNanos, long maxNanos) {

        public double averageMillis() {
            // With 4 calls and 10,000,000 total nanoseconds this gives 2,500,000 ns, which is 2.5
            // ms; zero calls gives 0.0 instead of dividing by zero.
            return calls == 0 ? 0.0 : (totalNanos / (double) calls) / 1_000_000d;
        }

        public double maxMillis() {
            return maxNanos / 1_000_000d;
        }

        public double totalMillis() {
            return totalNanos / 1_000_000d;
        }
    }

    private final Map<String, AtomicLong> calls = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> total = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> max = new ConcurrentHashMap<>();

    private boolean enabled = true;

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean enabled() {
        return enabled;
    }

    /** Record the duration, in nanoseconds, of one call of the section. */
    public void record(String name, long nanos) {
        // Calls made while disabled are not counted at all.
        if (!enabled) return;
        calls.computeIfAbsent(name, k -> new AtomicLong()).incrementAndGet();
        total.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(nanos);
        // The maximum starts at 0, so the first recorded duration becomes the maximum.
        max.computeIfAbsent(name, k -> new AtomicLong()).updateAndGet(current -> Math.max(current, nanos));
    }

    /** Time a block of code. */
    public void time(String name, Runnable action) {
        if (!enabled) {
            action.run();
            return;
        }
        // The action still runs when disabled, but without being timed.
        long started = System.nanoTime();
        try {
            action.run();
        } finally {
            // In a finally block, so a call that throws is still counted.
            record(name, System.nanoTime() - started);
        }
    }

    public Map<String, Entry> snapshot() {
        Map<String, Entry> out = new LinkedHashMap<>();
        // Names come from the calls map; getOrDefault covers a name whose total or max has not
        // been created yet.
        for (String name : calls.keySet()) {
            out.put(name, new Entry(name,
                    calls.getOrDefault(name, new AtomicLong()).get(),
                    total.getOrDefault(name, new AtomicLong()).get(),
                    max.getOrDefault(name, new AtomicLong()).get()));
        }
        return out;
    }

    /** The sections with the highest average time, slowest first. */
    public List<Entry> slowest(int limit) {
        // Sorted by descending average; the returned list cannot be modified, and a negative limit
        // makes the stream throw.
        return snapshot().values().stream()
                .sorted((a, b) -> Double.compare(b.averageMillis(), a.averageMillis()))
                .limit(limit)
                .toList();
    }

    public void reset() {
        calls.clear();
        total.clear();
        max.clear();
    }
}
