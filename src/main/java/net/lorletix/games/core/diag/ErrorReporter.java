package net.lorletix.games.core.diag;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.plugin.Plugin;

/**
 * Records errors under a short id. The full stack trace is appended
 * to logs/errors.log and can be looked up by id.
 *
 * The stacks are kept in memory up to a limit: it is a diagnostic
 * tool, not a log service.
 */
public final class ErrorReporter {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Plugin plugin;
    /**
     * Keeps the 64 newest entries; adding the 65th drops the oldest.
     */
    private final Map<String, String> recent = new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 64;
        }
    };
    private int counter = 0;
    private int last24h = 0;

    public ErrorReporter(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Record the error and return the id to show to whoever triggered it.
     * Synchronized, so it can also be called from other threads.
     */
    public synchronized String report(Throwable error, String context) {
        // The low 16 bits of counter × 7919 as four hex digits. Counter 1 gives 7919 = "1EEF".
        // Because 7919 is odd, 65536 consecutive counters give distinct ids before they repeat.
        String id = String.format("%04X", (++counter * 7919) & 0xFFFF);
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        String trace = writer.toString();
        String entry = "[" + LocalDateTime.now().format(STAMP) + "] id=" + id
                + " context=" + context + "\n" + trace;
        recent.put(id, entry);
        last24h++;
        plugin.getLogger().warning("Errore " + id + " in " + context + ": "
                + error.getClass().getSimpleName() + ": " + error.getMessage()
                + "  (/sg error " + id + " per i dettagli)");
        // Written after the in-memory entry and the log line. A write failure still returns the
        // id.
        writeToFile(entry);
        return id;
    }

    /** Append the entry to logs/errors.log; write failures are ignored. */
    private void writeToFile(String entry) {
        try {
            File folder = new File(plugin.getDataFolder(), "logs");
            // If the folder cannot be created, the entry exists only in memory.
            if (!folder.exists() && !folder.mkdirs()) {
                return;
            }
            File file = new File(folder, "errors.log");
            Files.writeString(file.toPath(), entry + "\n\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    /** The saved stack for {@code /sg error id}, or null if the id is unknown. */
    public synchronized String lookup(String id) {
        // Ids are upper-case hex, so a typed lower-case id still matches. Evicted ids give null.
        return recent.get(id.toUpperCase(Locale.ROOT));
    }

    /**
     * Counts every report since this object was created.
     */
    public int count() {
        return last24h;
    }

    public synchronized Set<String> ids() {
        // A copy of the map's keys, taken under the lock that report() holds.
        return new LinkedHashSet<>(recent.keySet());
    }
}
