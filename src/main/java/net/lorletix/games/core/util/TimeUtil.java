package net.lorletix.games.core.util;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations as config and admins write them ({@code 30s}, {@code 5m}, {@code 1h30m},
 * {@code 1200ms}, a bare number of seconds) and as players read them.
 */
public final class TimeUtil {

    /** Milliseconds in one server tick. */
    private static final long TICK_MILLIS = 50L;

    /** One number and its unit; a whole value is a run of these. */
    private static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(ms|d|h|m|s)");

    private TimeUtil() {
    }

    /**
     * Parses a duration, or null when the text is not one ({@code "null"} included). A bare
     * number counts as seconds; parts add up, so {@code "1h 30m"} is 90 minutes.
     */
    public static Duration parse(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String text = raw.trim().toLowerCase(Locale.ROOT);
        try {
            if (text.matches("\\d+(\\.\\d+)?")) return Duration.ofMillis(Math.round(Double.parseDouble(text) * 1000));
            Matcher m = PART.matcher(text);
            long millis = 0;
            int end = 0;
            // Each part must start where the previous one ended (spaces aside), so stray text
            // such as "5 minutes" or "abc5s" is refused rather than half read.
            while (m.find()) {
                if (!text.substring(end, m.start()).isBlank()) return null;
                millis += Math.round(Double.parseDouble(m.group(1)) * unitMillis(m.group(2)));
                end = m.end();
            }
            if (end == 0 || !text.substring(end).isBlank()) return null;
            return Duration.ofMillis(millis);
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    private static long unitMillis(String unit) {
        return switch (unit) {
            case "ms" -> 1L;
            case "s" -> 1_000L;
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            default -> 86_400_000L;
        };
    }

    /** {@link #parse(String)}, or {@code fallback} when absent or unreadable. */
    public static Duration parseOr(String raw, Duration fallback) {
        Duration parsed = parse(raw);
        return parsed == null ? fallback : parsed;
    }

    /** Whole ticks (50 ms each), rounded down; null counts as zero. */
    public static long ticks(Duration duration) {
        return duration == null ? 0L : duration.toMillis() / TICK_MILLIS;
    }

    /** {@link #ticks(Duration)} capped at {@link Integer#MAX_VALUE}. */
    public static int ticksInt(Duration duration) {
        return (int) Math.min(Integer.MAX_VALUE, ticks(duration));
    }

    /** HUD clock: {@code mm:ss}, or {@code h:mm:ss} from one hour on. Negative shows 00:00. */
    public static String clock(Duration duration) {
        long seconds = duration == null || duration.isNegative() ? 0 : duration.getSeconds();
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%02d:%02d", m, s);
    }

    /**
     * Readable text for messages: {@code "1h 30m"}, {@code "5m 20s"}, {@code "45s"}. Zero parts
     * are left out; under a second it shows milliseconds.
     */
    public static String format(Duration duration) {
        long millis = duration == null || duration.isNegative() ? 0 : duration.toMillis();
        if (millis > 0 && millis < 1000) return millis + "ms";
        long seconds = millis / 1000;
        StringBuilder out = new StringBuilder();
        append(out, seconds / 86_400, "d");
        append(out, seconds / 3600 % 24, "h");
        append(out, seconds / 60 % 60, "m");
        append(out, seconds % 60, "s");
        return out.isEmpty() ? "0s" : out.toString();
    }

    private static void append(StringBuilder out, long value, String unit) {
        if (value == 0) return;
        if (!out.isEmpty()) out.append(' ');
        out.append(value).append(unit);
    }

    /**
     * A run time to the millisecond: {@code "12.345s"} under a minute, then {@code "1:05.120"}
     * and {@code "1:01:05.120"}.
     */
    public static String formatMillis(long millis) {
        long ms = Math.max(0, millis);
        long seconds = ms / 1000, h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        if (seconds < 60) return String.format(Locale.ROOT, "%d.%03ds", s, ms % 1000);
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d.%03d", h, m, s, ms % 1000)
                : String.format(Locale.ROOT, "%d:%02d.%03d", m, s, ms % 1000);
    }
}
