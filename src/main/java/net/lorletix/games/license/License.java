package net.lorletix.games.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A signed licence payload.
 * <p>
 * The signature is over the exact bytes produced by {@link #encode()} and read back by
 * {@link #decode(byte[])}, so the format has to stay stable.
 */
public record License(
    int version,
    String id,
    Platform platform,
    String buyer,
    String owner,
    /** Issue date as days since the epoch. */
    long issued,
    /** Expiry date as days since the epoch, or {@code <= 0} for a perpetual licence. */
    long expires,
    Bind bind,
    /** Host patterns with {@code *} wildcards. Honoured only when {@link #bind} is {@link Bind#SERVER}. */
    List<String> hosts,
    Set<String> flags
) {

    /**
     * Highest payload version decode accepts. Encode writes the record's own version field.
     */
    public static final int VERSION = 1;

    /** Feature flag marking a universal licence. */
    public static final String FLAG_UNIVERSAL = "universal";

    /**
     * Encoded by ordinal. Only append new constants, because reordering changes what existing keys
     * decode to.
     */
    public enum Platform { SPIGOT, MONOLITH, PATREON, DIRECT, CREATOR }

    /**
     * Encoded by ordinal. Only append new constants, because reordering changes what existing keys
     * decode to.
     */
    public enum Bind { NONE, SERVER, ONLINE }

    public boolean isUniversal() {
        return flags.contains(FLAG_UNIVERSAL);
    }

    public boolean isPerpetual() {
        return expires <= 0;
    }

    public boolean isExpired() {
        // The expiry day itself still counts as valid. Today is taken in the system default time
        // zone.
        return !isPerpetual() && LocalDate.now().toEpochDay() > expires;
    }

    /** Days left on the licence, {@code -1} for perpetual, {@code 0} for expired. */
    public long daysLeft() {
        if (isPerpetual()) return -1;
        // Example: expires 19000 and today 18990 gives 10. Today 19005 gives 0, not a negative
        // number.
        return Math.max(0, expires - LocalDate.now().toEpochDay());
    }

    /**
     * Whether this licence may run on a server with the given addresses.
     * <p>
     * Only server-bound licences with hosts are checked here; every other licence is allowed.
     */
    public boolean allows(List<String> addresses) {
        // An empty hosts list means no restriction, not that no host is allowed.
        if (bind != Bind.SERVER || hosts.isEmpty()) return true;
        for (final String slot : addresses) {
            // Null and blank addresses are skipped. If every address is blank, the result is
            // false.
            if (slot == null || slot.isBlank()) continue;
            final String candidate = slot.trim().toLowerCase(Locale.ROOT);
            for (final String pattern : hosts) {
                // Both sides are trimmed and lowercased, so matching ignores case and surrounding
                // spaces.
                if (matches(pattern.trim().toLowerCase(Locale.ROOT), candidate)) return true;
            }
        }
        return false;
    }

    /** Matches {@code *} wildcards. A bare {@code *} allows everything; nothing else is a regex. */
    static boolean matches(String pattern, String candidate) {
        // An empty pattern matches nothing, not even an empty candidate.
        if (pattern.isEmpty()) return false;
        if (pattern.equals("*")) return true;
        // Without a wildcard the comparison is exact.
        if (pattern.indexOf('*') < 0) return pattern.equals(candidate);
        // Regex metacharacters are escaped so only '*' is special. For example, 'mc*.example.org'
        // becomes 'mc.*\.example\.org'.
        final StringBuilder regex = new StringBuilder(pattern.length() + 8);
        for (int i = 0; i < pattern.length(); i++) {
            final char c = pattern.charAt(i);
            if (c == '*') regex.append(".*");
            else if ("\\.[]{}()+-?^$|".indexOf(c) >= 0) regex.append('\\').append(c);
            else regex.append(c);
        }
        // String.matches must match the whole candidate, so patterns are anchored at both ends.
        return candidate.matches(regex.toString());
    }

    /** One line summary for a log. */
    public String describe() {
        final StringBuilder out = new StringBuilder();
        out.append(id).append(" - ").append(platform.name());
        if (!owner.isBlank()) out.append(" - ").append(owner);
        if (isPerpetual()) out.append(" - perpetua");
        else out.append(" - expires on ").append(expiryDate());
        return out.toString();
    }

    public LocalDate issuedDate() {
        return LocalDate.ofEpochDay(issued);
    }

    public LocalDate expiryDate() {
        // Null for perpetual licences, so callers must handle that case.
        return isPerpetual() ? null : LocalDate.ofEpochDay(expires);
    }

    // --- Serialisation -----------------------------------------------------------------------

    public byte[] encode() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
            final DataOutputStream out = new DataOutputStream(bytes);
            // Field order and widths must mirror decode exactly, since the signature covers these
            // bytes. Only the low 8 bits of version are written.
            out.writeByte(version);
            // writeUTF fails for strings over 65535 encoded bytes. That IOException surfaces as
            // IllegalStateException below.
            out.writeUTF(id);
            out.writeByte(platform.ordinal());
            out.writeUTF(buyer);
            out.writeUTF(owner);
            // Days are stored as 32-bit ints. Decode widens them back to long.
            out.writeInt((int) issued);
            out.writeInt((int) expires);
            out.writeByte(bind.ordinal());
            // The count is one unsigned byte, read back with readUnsignedByte.
            out.writeByte(Math.min(255, hosts.size()));
            for (final String host : hosts) out.writeUTF(host);
            out.writeByte(Math.min(255, flags.size()));
            // Flags are written as given. Decode lowercases them, so a decoded licence holds only
            // lowercase flags.
            for (final String flag : flags) out.writeUTF(flag);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException impossible) {
            // ByteArrayOutputStream does not fail on write, so only an over-long string in
            // writeUTF reaches here.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Parses a payload, or {@code null} when it matches no format this build understands.
     * <p>
     * An unsupported version, an unknown enum constant or a truncated payload all give {@code null}.
     */
    public static License decode(byte[] payload) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            final int version = in.readUnsignedByte();
            // Version 0 and anything newer than VERSION are refused before reading further.
            if (version < 1 || version > VERSION) return null;
            final String id = in.readUTF();
            final Platform platform = constant(Platform.values(), in.readUnsignedByte());
            final String buyer = in.readUTF();
            final String owner = in.readUTF();
            final long issued = in.readInt();
            final long expires = in.readInt();
            final Bind bind = constant(Bind.values(), in.readUnsignedByte());
            // Checked after both fixed fields are read. An unknown ordinal gives null rather than
            // an exception.
            if (platform == null || bind == null) return null;
            final List<String> hosts = new ArrayList<>();
            // Each count is one unsigned byte, from 0 to 255.
            for (int n = in.readUnsignedByte(); n > 0; n--) hosts.add(in.readUTF());
            final Set<String> flags = new LinkedHashSet<>();
            for (int n = in.readUnsignedByte(); n > 0; n--) flags.add(in.readUTF().toLowerCase(Locale.ROOT));
            // List.copyOf and Set.copyOf make the collections unmodifiable. Set.copyOf does not
            // keep insertion order. Bytes after the flags are ignored.
            return new License(version, id, platform, buyer, owner, issued, expires,
                    bind, List.copyOf(hosts), Set.copyOf(flags));
        } catch (Exception malformed) {
            // A truncated payload (EOFException) or bad modified UTF-8 lands here and gives null.
            return null;
        }
    }

    private static <E> E constant(E[] values, int ordinal) {
        // Out-of-range ordinals, such as ones from constants added later, map to null.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
