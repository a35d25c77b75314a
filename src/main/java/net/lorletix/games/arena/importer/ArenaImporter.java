package net.lorletix.games.arena.importer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.games.GamesCore;

/**
 * Converts the arenas of another plugin into arenas of this one.
 *
 * Compatible plugins do not share a schema: they share a concept. Each
 * concrete class reads one format and reuses the core helpers to write
 * the arena. The result is ALWAYS saved disabled.
 */
public abstract class ArenaImporter {

    public record Imported(String id, boolean ok, List<String> warnings) {
        public static Imported failed(String id, String reason) {
            return new Imported(id, false, List.of(reason));
        }
    }

    public record Report(String format, int found, int written, List<Imported> arenas) {}

    protected final GamesCore core;

    protected ArenaImporter(GamesCore core) {
        this.core = core;
    }

    /** Short id: "bedwars1058". */
    public abstract String id();

    /** Game the generated arenas belong to. */
    public abstract String game();

    /** One human-readable line describing the format. */
    public abstract String describe();

    /** Does the given folder look like the format this parser reads ? */
    public abstract boolean looksLike(File folder);

    /** Runs the import of a directory. Blocking: call it OFF the main thread. */
    public abstract Report run(File folder);

    /** Target file of an arena id. */
    protected File targetFile(String arenaId) {
        File folder = new File(core.configs().folder("arenas"), game());
        // Returns null when the game folder is missing and cannot be created. Callers must handle
        // null: exists() treats it as "not there", and the import fails with a message.
        if (!folder.exists() && !folder.mkdirs()) return null;
        // Lowercases the id and turns every character outside a-z, 0-9, '_' and '-' into '_'. For
        // example, "My Arena!" becomes "my_arena_.yml". MappedImporter sanitizes ids the same way,
        // so its exists() check and the saved file name agree.
        return new File(folder, arenaId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_") + ".yml");
    }

    protected boolean exists(String arenaId) {
        File file = targetFile(arenaId);
        return file != null && file.exists();
    }

    // ---------- parsing comune dei formati "x,y,z,yaw,pitch" ----------

    /** Mondo di una stringa "world,x,y,z,yaw,pitch" or "world:x:y:z". */
    protected static String parseWorld(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // Colons become commas so both separators split alike: "world:1:2:3" gives world, 1, 2, 3.
        String[] parts = raw.replace(':', ',').split(",");
        return parts.length == 0 ? null : parts[0].trim();
    }

    /** x,y,z,yaw,pitch da una stringa "world,x,y,z,yaw,pitch" or "world:x:y:z". */
    protected static double[] parseLocation(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String[] parts = raw.replace(':', ',').split(",");
        // The world plus x, y and z are required. Yaw and pitch are optional and default to 0.
        if (parts.length < 4) return null;
        try {
            return new double[]{
                    Double.parseDouble(parts[1].trim()),
                    Double.parseDouble(parts[2].trim()),
                    Double.parseDouble(parts[3].trim()),
                    parts.length > 4 ? Double.parseDouble(parts[4].trim()) : 0,
                    parts.length > 5 ? Double.parseDouble(parts[5].trim()) : 0
            };
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    protected static List<Integer> block(double[] location) {
        if (location == null) return null;
        List<Integer> out = new ArrayList<>(3);
        // Uses floor rather than a cast so negative coordinates land in the right block: -0.5
        // gives block -1, not 0.
        out.add((int) Math.floor(location[0]));
        out.add((int) Math.floor(location[1]));
        out.add((int) Math.floor(location[2]));
        return out;
    }
}
