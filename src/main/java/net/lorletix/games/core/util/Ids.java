package net.lorletix.games.core.util;

import java.util.Locale;

/**
 * Conservative checks and normalisers for strings that flow from input or config into a
 * file name, a table prefix, a stat key, a path segment or a command argument.
 */
public final class Ids {

    /** Maximum length of a stat key. */
    public static final int MAX_STAT_KEY = 64;

    private Ids() {
    }

    /**
     * True when {@code raw} is safe to use as a single path segment or file-name part:
     * non-blank and free of separators, traversal, {@code :} and NUL.
     *
     * <p>No upper bound is enforced here; callers impose their own length where needed.
     */
    public static boolean safeSegment(String raw) {
        // Each check rejects on its own. The colon is refused because it can mark a drive or a
        // stream on Windows.
        if (raw == null || raw.isBlank()) return false;
        if (raw.indexOf('/') >= 0 || raw.indexOf('\\') >= 0) return false;
        if (raw.indexOf(':') >= 0 || raw.indexOf('\0') >= 0) return false;
        // With separators already excluded, "." and ".." on their own are the only traversal forms
        // left. "..." is allowed.
        return !raw.equals(".") && !raw.equals("..");
    }

    /**
     * True when {@code raw} is a safe <em>relative</em> path that may legitimately contain
     * {@code /}. Still forbids {@code ..} traversal segments, absolute paths, colons and
     * NUL, so it cannot escape whatever directory the caller joins it to.
     *
     * <p>Use this instead of {@link #safeSegment(String)} only where a nested relative path
     * is genuinely needed.
     */
    public static boolean safeRelative(String raw) {
        if (raw == null || raw.isBlank()) return false;
        // Normalise: treat '\' as '/' so Windows-style separators can't smuggle a '..' past
        // a split below.
        String path = raw.replace('\\', '/');
        if (path.startsWith("/")) return false;                 // absolute
        if (path.contains(":")) return false;                  // drive colon / scheme
        if (path.indexOf('\0') >= 0) return false;             // NUL
        // Reject any traversal segment. Splitting on '/' visits the literal segments, so
        // names like "a..b" are still allowed.
        for (String segment : path.split("/"))
            if (segment.equals("..")) return false;
        return true;
    }

    /**
     * Normalises {@code raw} to a file-name-safe id: {@code [a-z0-9_-]}, lower-cased, bounded
     * to 48 chars. Returns null when nothing usable remains, so the caller can fall back to
     * an explicit default instead of writing a file with a missing name.
     */
    public static String file(String raw) {
        if (raw == null) return null;
        // Each disallowed character becomes "_" rather than being dropped, so "My Map!" gives
        // "my_map_".
        String cleaned = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        // A result made only of '_' and '-' counts as nothing usable: "!!!" gives "___", which
        // returns null.
        if (cleaned.isBlank() || cleaned.chars().allMatch(c -> c == '_' || c == '-')) return null;
        // Truncation happens after the usability check. The result is never longer than 48
        // characters.
        return cleaned.length() > 48 ? cleaned.substring(0, 48) : cleaned;
    }

    /** True when {@link #file(String)} would leave {@code raw} unchanged apart from case. */
    public static boolean isCleanFile(String raw) {
        String cleaned = file(raw);
        // This is false for null input, for text over 48 characters and for any character that
        // file() would replace.
        return cleaned != null && cleaned.equals(raw == null ? null : raw.toLowerCase(Locale.ROOT));
    }

    /**
     * Fits a stat key into {@link #MAX_STAT_KEY} characters.
     * A short key is returned as-is; a long one keeps a prefix plus {@code ~} and the hex hash
     * of the full name, so two long names sharing a prefix stay distinct while short ones stay readable.
     */
    public static String stat(String raw) {
        if (raw == null) return null;
        if (raw.length() <= MAX_STAT_KEY) return raw;
        // The hex of hashCode is 1 to 8 characters, and negative hashes print as 8 unsigned
        // digits. keep = 64 - 8 - 1 = 55, so the result is always exactly 64 characters.
        String hash = Integer.toHexString(raw.hashCode());
        int keep = MAX_STAT_KEY - hash.length() - 1;
        return raw.substring(0, keep) + '~' + hash;
    }

    /**
     * Character allowlist for a database table-prefix segment:
     * {@code [a-z0-9_]} only, lower-cased, non-digit-leading, at most 16 chars.
     * Returns {@code "sg_"} when nothing usable remains, so a misconfigured prefix never
     * produces an empty identifier prefix.
     */
    public static String tablePrefix(String raw) {
        if (raw == null || raw.isBlank()) return "sg_";
        // Unlike file(), disallowed characters are removed, not replaced: "My-Prefix" gives
        // "myprefix".
        String cleaned = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        if (cleaned.isBlank()) return "sg_";
        // The "t" is added before truncation, so "1abc" gives "t1abc" and the 16-character cap
        // still holds.
        if (Character.isDigit(cleaned.charAt(0))) cleaned = "t" + cleaned;
        return cleaned.length() > 16 ? cleaned.substring(0, 16) : cleaned;
    }

    /**
     * Strips anything but letters, digits, {@code _}, {@code .} and {@code -} from a command
     * argument and bounds it to 32 chars.
     */
    public static String commandArgument(String raw) {
        if (raw == null) return "";
        // Characters are removed, so the result may be empty. Null input gives "", never null.
        String cleaned = raw.replaceAll("[^A-Za-z0-9_.\\-]", "");
        return cleaned.length() > 32 ? cleaned.substring(0, 32) : cleaned;
    }
}
