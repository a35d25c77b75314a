/*
 * Loads one MappedImporter per YAML mapping file in the import folder, keyed by lower-case format
 * name, and runs a chosen importer off the main thread. start reads the folder name from the main
 * config before calling load, so it must run first; load can be called again later to rebuild the
 * table. run reloads the arenas and hands back its report on the main thread, so the callback may
 * touch arena state.
 */
package net.lorletix.games.arena.importer;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;

/**
 * Collects the importers and runs them asynchronously off the main thread,
 * then reloads the arenas on the main thread.
 */
public final class ImportService {

    private final GamesCore core;
    /**
     * Insertion-ordered, so formats() lists formats in the order the mapping files were listed.
     */
    private final Map<String, MappedImporter> importers = new LinkedHashMap<>();
    private String folder = "import";

    public ImportService(GamesCore core) {
        this.core = core;
    }

    public void start() {
        ConfigFile config = core.configs().main();
        if (config != null) folder = config.getString("import.folder", "import");
        load();
    }

    public void load() {
        // Cleared first so that a mapping file deleted since the last load disappears from the
        // table.
        importers.clear();
        core.configs().ensureFolder(folder);
        // The examples are saved before the folder is listed, so whatever saveDefaults writes
        // there is loaded in the same pass.
        core.configs().saveDefaults(EXAMPLES);

        for (File file : core.configs().listYaml(folder)) {
            try {
                ConfigFile mapping = core.configs().open(folder + "/" + file.getName());
                // The key is the file's format entry, or the file name without .yml; mbedwars.yml
                // with no format entry gives "mbedwars". A later file with the same key replaces
                // the earlier one.
                String id = mapping.getString("format", file.getName().replace(".yml", "")).toLowerCase(Locale.ROOT);
                importers.put(id, new MappedImporter(core, id, mapping));
            } catch (Exception e) {
                core.log().warning("Import map " + file.getName() + " not loaded: " + e.getMessage());
            }
        }
    }

    private static final String[] EXAMPLES = {"import/bedwars1058.yml", "import/bedwars2023.yml",
            "import/mbedwars.yml", "import/skywarsreloaded.yml"};

    public List<String> formats() {
        return new ArrayList<>(importers.keySet());
    }

    public MappedImporter get(String format) {
        // Keys are stored lower-case, so lookup ignores case; a null format returns null.
        return format == null ? null : importers.get(format.toLowerCase(Locale.ROOT));
    }

    public int count() {
        return importers.size();
    }

    /** The importer that fits the folder, if it is unambiguous. */
    public MappedImporter detect(File folder) {
        MappedImporter found = null;
        for (MappedImporter importer : importers.values()) {
            if (!importer.looksLike(folder)) continue;
            // A second match makes the result ambiguous. An importer with no detect markers
            // matches any directory, so two such importers make this always return null.
            if (found != null) return null;
            found = importer;
        }
        return found;
    }

    /** Launches the import and calls onDone on the main thread. */
    public void run(MappedImporter importer, File source, Consumer<ArenaImporter.Report> onDone) {
        core.scheduler().async(() -> {
            ArenaImporter.Report report;
            try {
                report = importer.run(source);
            } catch (Exception failure) {
                core.errors().report(failure, "import " + importer.id());
                // A crash becomes a report with one failed entry named "-", so onDone is still
                // called with a report.
                report = new ArenaImporter.Report(importer.id(), 0, 0,
                        List.of(ArenaImporter.Imported.failed("-", failure.getMessage())));
            }
            ArenaImporter.Report finished = report;
            core.scheduler().sync(() -> {
                // Reloads even after a failure, since some arenas may already have been written.
                core.arenas().reload();
                onDone.accept(finished);
            });
        });
    }
}
