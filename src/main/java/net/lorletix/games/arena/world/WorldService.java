/*
 * Creates, configures, copies and removes the per-match worlds, all recognised by a configurable
 * name prefix. start must run first: it loads the settings that configure, nextName, loaded and
 * cleanup use, and clears leftover prefixed folders. Worlds are built on the main thread through
 * the create and load methods, each of which passes through configure. Template copies run on an
 * async task and are then loaded back on the main thread. destroy moves players out, unloads with
 * limited retries and, when deleteOnClose is set, deletes the folder off-thread, reporting the
 * outcome through its future.
 */
package net.lorletix.games.arena.world;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Weltmanagement. Instanzen entstehen als Void-, flache oder normale Welt
 * (mit Seed) oder als Kopie einer gespeicherten Vorlage.
 * Kopieren/Löschen auf Disk läuft asynchron, Laden/Entladen synchron.
 * Beendete Instanzen werden je nach Konfiguration gelöscht.
 */
public final class WorldService
{
	private final GamesCore core;
	/**
	 * Shared sequence for nextName. It starts at zero in each service instance, so the first name
	 * ends in _1, and it is not persisted across restarts.
	 */
	private final AtomicInteger counter = new AtomicInteger();
	private String prefix = "sg_";
	private int viewDistance = 8;
	private int simulationDistance = 5;
	private org.bukkit.Difficulty difficulty = org.bukkit.Difficulty.NORMAL;
	private boolean deleteOnClose = true;
	private int maxConcurrent = 20;

	public WorldService(GamesCore core) { this.core = core; }

	public void start()
	{
		ConfigFile config = this.core.configs().main();
		// Without a main config, the field defaults above stay in effect and no orphan cleanup
		// runs.
		if (config == null) return;
		this.prefix = config.getString("worlds.prefix", "sg_");
		// The extra arguments are the bounds handed to the config reader: 2 to 32 chunks for both
		// distances and 1 to 200 matches.
		this.viewDistance = config.getInt("worlds.view-distance", 8, 2, 32);
		this.simulationDistance = config.getInt("worlds.simulation-distance", 5, 2, 32);
		this.difficulty = config.getEnum("worlds.difficulty", org.bukkit.Difficulty.class, org.bukkit.Difficulty.NORMAL);
		this.deleteOnClose = config.getBool("worlds.delete-on-close", true);
		this.maxConcurrent = config.getInt("worlds.max-concurrent-matches", 20, 1, 200);
		// Reste eines Absturzes aus vorigen Läufen entsorgen, bevor welche entstehen
		if (config.getBool("worlds.clean-orphans-on-start", true)) cleanOrphans();
	}

	public String prefix() { return this.prefix; }
	public int maxConcurrent() { return this.maxConcurrent; }

	/** Alle aktuell geladenen Welten mit dem Prefix. */
	public List<World> loaded()
	{
		List<World> out = new ArrayList<>();
		for (World world : Bukkit.getWorlds())
			if (world.getName().startsWith(this.prefix)) out.add(world);
		return out;
	}

	public boolean isMatchWorld(World world)
	{
		return world != null && world.getName().startsWith(this.prefix);
	}

	/** Neuer Weltname mit Laufnummer. */
	public String nextName(String arenaId)
	{
		// Lower-cases the arena id and drops every character outside a-z, 0-9 and underscore. For
		// "Sky-Wars 2", with prefix sg_ and the counter moving to 1, the result is sg_skywars2_1.
		String safe = arenaId.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_]", "");
		return this.prefix + safe + "_" + this.counter.incrementAndGet();
	}

	// ---- Erzeugen ----------------------------------------------------------------

	/** Leere Void-Welt. Muss im Hauptthread laufen. */
	public World createVoid(String name, World.Environment environment, int spawnHeight)
	{
		// Uses a fixed seed of 0 and a generator that produces only empty chunks. A null
		// environment falls back to NORMAL here and in the other create methods.
		WorldCreator creator = new WorldCreator(name)
			.generator(new VoidChunkGenerator(spawnHeight))
			.environment(environment == null ? World.Environment.NORMAL : environment)
			.generateStructures(false)
			.seed(0L);
		World world = Bukkit.createWorld(creator);
		if (world != null) configure(world);
		return world;
	}

	/** Flache Welt. Muss im Hauptthread laufen. */
	public World createFlat(String name, World.Environment environment)
	{
		WorldCreator creator = new WorldCreator(name)
			.type(WorldType.FLAT)
			.environment(environment == null ? World.Environment.NORMAL : environment)
			.generateStructures(false);
		World world = Bukkit.createWorld(creator);
		if (world != null) configure(world);
		return world;
	}

	/** Normale Welt mit eigenem Seed. Hauptthread! */
	public World createNormal(String name, World.Environment environment, long seed)
	{
		WorldCreator creator = new WorldCreator(name)
			.environment(environment == null ? World.Environment.NORMAL : environment)
			.seed(seed);
		World world = Bukkit.createWorld(creator);
		if (world != null) configure(world);
		return world;
	}

	/** Lädt eine vorhandene Welt. Hauptthread. */
	public World load(String name)
	{
		World existing = Bukkit.getWorld(name);
		if (existing != null) return existing;
		World world = Bukkit.createWorld(new WorldCreator(name));
		if (world != null) configure(world);
		return world;
	}

	private void configure(World world)
	{
		world.setAutoSave(false); // Last sparen: keine Chunk-Speicherung zur Laufzeit
		world.setKeepSpawnInMemory(false);
		world.setDifficulty(this.difficulty);
		world.setViewDistance(this.viewDistance);
		world.setSimulationDistance(this.simulationDistance);

		// Gamerules come from worlds.gamerules when that section exists. Otherwise a fixed list of
		// old camelCase names is switched off. In both cases every name goes through findGameRule
		// and applyGameRule.
		ConfigFile config = this.core.configs().main();
		org.bukkit.configuration.ConfigurationSection rules = config == null
			? null : config.section("worlds.gamerules");

		if (rules != null)
		{
			for (String key : rules.getKeys(false)) applyGameRule(world, key, rules.get(key));
		}
		else
		{
			// Standard ohne worlds.gamerules: alte Namen werden über findGameRule aufgelöst
			for (String gr : List.of("doDaylightCycle", "doWeatherCycle", "doMobSpawning",
				"doFireTick", "mobGriefing", "announceAdvancements"))
				applyGameRule(world, gr, false);
		}
	}

	/** Alte camelCase-Gamerule-Namen (normalisiert) -> neue Namen. */
	private static final java.util.Map<String, String> RULE_ALIASES = java.util.Map.ofEntries(
		java.util.Map.entry("dodaylightcycle", "advance_time"),
		java.util.Map.entry("doweathercycle", "advance_weather"),
		java.util.Map.entry("domobspawning", "spawn_mobs"),
		java.util.Map.entry("dofiretick", "fire_spread_radius_around_player"),
		java.util.Map.entry("announceadvancements", "show_advancement_messages"),
		java.util.Map.entry("naturalregeneration", "natural_health_regeneration"),
		java.util.Map.entry("doimmediaterespawn", "immediate_respawn"),
		java.util.Map.entry("domobloot", "mob_drops"),
		java.util.Map.entry("dotiledrops", "block_drops"),
		java.util.Map.entry("doentitydrops", "entity_drops"),
		java.util.Map.entry("doinsomnia", "spawn_phantoms"),
		java.util.Map.entry("dopatrolspawning", "spawn_patrols"),
		java.util.Map.entry("dotraderspawning", "spawn_wandering_traders"),
		java.util.Map.entry("dowardenspawning", "spawn_wardens"),
		java.util.Map.entry("dolimitedcrafting", "limited_crafting"),
		java.util.Map.entry("dovinesspread", "spread_vines"),
		java.util.Map.entry("spawnradius", "respawn_radius"),
		java.util.Map.entry("disableraids", "raids"),
		java.util.Map.entry("commandmodificationblocklimit", "max_block_modifications"),
		java.util.Map.entry("maxcommandchainlength", "max_command_sequence_length"),
		java.util.Map.entry("maxcommandforkcount", "max_command_forks"),
		java.util.Map.entry("snowaccumulationheight", "max_snow_accumulation_height"),
		java.util.Map.entry("minecartmaxspeed", "max_minecart_speed"),
		java.util.Map.entry("doelytramovementcheck", "elytra_movement_check"),
		java.util.Map.entry("disablemobspawner", "spawner_blocks_work"),
		java.util.Map.entry("doexplosiondroprules", "tnt_explodes")
	);

	/** Alte Namen (normalisiert), deren Wert dem der neuen Regel entgegengesetzt ist. */
	private static final java.util.Set<String> INVERTED_ALIASES = java.util.Set.of("disableraids", "disablemobspawner");

	/**
	 * Löst einen Gamerule-Namen auf: exakter Name zuerst, dann eine
	 * normalisierte Suche über alle Regeln, dann ein Alias für alte
	 * camelCase-Namen.
	 */
	private GameRule findGameRule(String name)
	{
		// 1) Exakter Name - schnell und eindeutig, wenn er greift
		GameRule exact = GameRule.getByName(name);
		if (exact != null) return exact;

		// 2) Normalisierte Suche (Namespace weg + Groß/Klein beliebig)
		GameRule byScan = scanRules(name);
		if (byScan != null) return byScan;

		// 3) Alias für alte camelCase-Namen
		String alias = RULE_ALIASES.get(normaliseRule(name));
		if (alias != null)
		{
			// The alias is itself scanned, so it is matched after normalising, for example
			// doFireTick -> dofiretick -> fire_spread_radius_around_player ->
			// firespreadradiusaroundplayer.
			GameRule bySmartName = scanRules(alias);
			if (bySmartName != null) return bySmartName;
		}
		return null;
	}

	/** Alle GameRules durchsuchen und nach normalisiertem Namen vergleichen. */
	private GameRule scanRules(String name)
	{
		String wanted = normaliseRule(name);
		for (GameRule rule : GameRule.values())
			if (normaliseRule(rule.getName()).equals(wanted)) return rule;
		return null;
	}

	/** minecraft:keep_Inventory -> keepinventory (so wird verglichen). */
	private static String normaliseRule(String name)
	{
		if (name == null) return "";
		// Only the text after the first colon is kept; underscores are then removed and the rest
		// is lower-cased. Null becomes an empty string.
		String bare = name.contains(":") ? name.substring(name.indexOf(':') + 1) : name;
		return bare.replace("_", "").toLowerCase(java.util.Locale.ROOT);
	}

	private void applyGameRule(World world, String key, Object rawValue)
	{
		GameRule<?> rule = findGameRule(key);
		if (rule == null) { this.core.log().warning("worlds.gamerules: '" + key + "' is not a known gamerule."); return; }
		try
		{
			// Only Boolean and Integer rules are set. A rule of any other type falls through both
			// branches and is left unchanged without a message.
			if (rule.getType() == Boolean.class)
			{
				// Only the text true, in any case, gives true. Any other value, including a number
				// or a typo, is read as false without a warning.
				boolean value = Boolean.parseBoolean(String.valueOf(rawValue));
				// Alte disable*-Namen, die auf eine neue Regel abgebildet werden, bedeuten das Gegenteil
				if (INVERTED_ALIASES.contains(normaliseRule(key))
					&& !normaliseRule(rule.getName()).equals(normaliseRule(key))) value = !value;
				// Example: disableRaids: true resolves to raids and is set to false. When the old
				// name itself resolves, both normalised names match and no flip happens.
				world.setGameRule((GameRule<Boolean>) rule, value);
			}
			else if (rule.getType() == Integer.class)
			{
				// 'false' = aus (0), 'true' = an (riesiger Wert)
				String text = String.valueOf(rawValue);
				// For example, false gives 0, TRUE gives Integer.MAX_VALUE and 12 gives 12.
				// Non-numeric text throws and ends in the warning below.
				int number = text.equalsIgnoreCase("false") ? 0
					: text.equalsIgnoreCase("true") ? Integer.MAX_VALUE
					: Integer.parseInt(text);
				world.setGameRule((GameRule<Integer>) rule, number);
			}
		}
		catch (Exception exception)
		{
			// Catches parse failures and anything setGameRule throws, so one bad entry does not
			// stop the remaining rules.
			this.core.log().warning("worlds.gamerules." + key + ": invalid value (" + rawValue + ")");
		}
	}

	// ---- Vorlagen ----------------------------------------------------------------

	/** Ordner einer Vorlage unter data/templates/. */
	public File templateFolder(String name)
	{
		return new File(this.core.configs().folder("data/templates"), name);
	}

	public List<String> templates()
	{
		File folder = this.core.configs().folder("data/templates");
		File[] entries = folder.listFiles(File::isDirectory);
		if (entries == null) return List.of();
		List<String> out = new ArrayList<>();
		for (File entry : entries) out.add(entry.getName());
		out.sort(String::compareToIgnoreCase);
		return out;
	}

	/** Speichert eine aufgebaute Welt als Vorlage. Async (Haupt-Save, Kopie off-thread). */
	public CompletableFuture<Boolean> saveTemplate(World world, String templateName)
	{
		if (world == null) return CompletableFuture.completedFuture(false);
		// Runs on the calling thread before the copy is scheduled, so the files on disk are
		// current when the async task reads them.
		world.save();
		File source = world.getWorldFolder();
		File target = templateFolder(templateName);
		return this.core.scheduler().supplyAsync(() ->
		{
			try
			{
				// Any older template of the same name is removed first so no stale files remain;
				// per-file delete errors are ignored inside deleteFolder.
				deleteFolder(target.toPath());
				copyWorldFolder(source.toPath(), target.toPath());
				return true;
			}
			catch (IOException exception)
			{
				this.core.log().warning("Template copy failed: " + exception.getMessage());
				return false;
			}
		});
	}

	/** Kopiert eine Vorlage in eine neue Instanzwelt. Async auf Disk, Laden sync. */
	public CompletableFuture<World> createFromTemplate(String templateName, String targetName)
	{
		File source = templateFolder(templateName);
		if (!source.isDirectory())
			return CompletableFuture.failedFuture(new IllegalStateException("template '" + templateName + "' not found"));
		// The copy goes straight into the server's world container under targetName, which is what
		// lets load(targetName) open it afterwards.
		File target = new File(Bukkit.getWorldContainer(), targetName);

		return this.core.scheduler().supplyAsync(() ->
		{
			try
			{
				deleteFolder(target.toPath());
				copyWorldFolder(source.toPath(), target.toPath());
				return true;
			}
			catch (IOException exception)
			{
				// Rethrowing fails this stage, so the load step in thenCompose is skipped and the
				// returned future completes exceptionally.
				throw new IllegalStateException("world copy failed: " + exception.getMessage(), exception);
			}
		}).thenCompose(ok ->
		{
			CompletableFuture<World> future = new CompletableFuture<>();
			// Loading has to happen on the main thread, so a separate future is completed from a
			// sync task, either with the loaded world (which may be null) or with the load
			// exception.
			this.core.scheduler().sync(() ->
			{
				try { future.complete(load(targetName)); }
				catch (Exception exception) { future.completeExceptionally(exception); }
			});
			return future;
		});
	}

	/**
	 * Only the first path component is compared, so these top-level files and folders, and
	 * everything under them, are left out. Dropping uid.dat means the copy does not carry the
	 * template's world UID.
	 */
	private static final java.util.Set<String> SKIP =
		java.util.Set.of("uid.dat", "session.lock", "playerdata", "stats", "advancements", "datapacks");

	private void copyWorldFolder(Path source, Path target) throws IOException
	{
		try (java.util.stream.Stream<Path> paths = Files.walk(source))
		{
			// The walk is collected first. It lists each directory before its contents, so
			// directories exist before their files are copied.
			for (Path path : paths.toList())
			{
				Path relative = source.relativize(path);
				if (relative.getNameCount() > 0 && SKIP.contains(relative.getName(0).toString())) continue;
				Path out = target.resolve(relative);
				if (Files.isDirectory(path)) Files.createDirectories(out);
				else
				{
					Files.createDirectories(out.getParent());
					Files.copy(path, out, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	// ---- Zerstören ---------------------------------------------------------------

	/**
	 * Entlädt eine Instanzwelt: Spieler raus, Entitäten entfernen,
	 * Welt entladen, Ordner löschen. Das Resultat meldet den Erfolg.
	 */
	public CompletableFuture<Boolean> destroy(World world, Location fallback)
	{
		if (world == null) return CompletableFuture.completedFuture(true);
		CompletableFuture<Boolean> future = new CompletableFuture<>();

		this.core.scheduler().sync(() ->
		{
			for (Player player : new ArrayList<>(world.getPlayers()))
			{
				Location target = fallback != null ? fallback : Bukkit.getWorlds().get(0).getSpawnLocation();
				player.teleport(target);
			}
			// Items/Entitäten vor dem Entladen entfernen
			world.getEntities().forEach(Entity::remove);

			File folder = world.getWorldFolder();
			// Passing false skips saving, so changes made during the match are not written before
			// the folder is deleted.
			boolean unloaded = Bukkit.unloadWorld(world, false);
			// A failed unload gets three retries, each scheduled through later(20L, ...). That
			// gives four unload attempts in total before the future completes with false.
			if (!unloaded)
			{
				// Entladen fehlgeschlagen - später nochmal probieren.
				retryUnload(world, folder, 3, future);
				return;
			}
			finishDelete(folder, future);
		});
		return future;
	}

	/** Probiert das Entladen nur wenige Male - nie endlos neu planen. */
	private void retryUnload(World world, File folder, int attemptsLeft, CompletableFuture<Boolean> future)
	{
		// Trace with 3: retries run with 3, 2 and 1 left. After the third retry fails, the call
		// with 0 logs a warning and keeps the folder.
		if (attemptsLeft <= 0)
		{
			// Welt bleibt geladen -> Ordner NICHT löschen
			this.core.log().warning("Cannot unload world " + world.getName()
				+ ": it stays loaded, the folder is not deleted.");
			future.complete(false);
			return;
		}
		this.core.scheduler().later(20L, () ->
		{
			// Players who entered since the last attempt are moved to the first world's spawn; the
			// original fallback is not used here.
			for (Player player : new ArrayList<>(world.getPlayers()))
				player.teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
			if (Bukkit.unloadWorld(world, false)) finishDelete(folder, future);
			else retryUnload(world, folder, attemptsLeft - 1, future);
		});
	}

	private void finishDelete(File folder, CompletableFuture<Boolean> future)
	{
		// With deletion turned off, the unloaded folder stays on disk and the result is still
		// true.
		if (!this.deleteOnClose) { future.complete(true); return; }
		this.core.scheduler().async(() ->
		{
			try
			{
				// Runs off the main thread. Files that cannot be deleted are skipped inside
				// deleteFolder, so only a failure to walk the tree completes with false.
				deleteFolder(folder.toPath());
				future.complete(true);
			}
			catch (IOException exception)
			{
				this.core.log().warning("Deleting " + folder.getName() + " failed: " + exception.getMessage());
				future.complete(false);
			}
		});
	}

	private void deleteFolder(Path path) throws IOException
	{
		// A missing path does nothing, which the template and copy paths rely on when the target
		// does not exist yet.
		if (!Files.exists(path)) return;
		try (java.util.stream.Stream<Path> walk = Files.walk(path))
		{
			// Reverse order puts each entry before its parent directory, so contents are removed
			// before the folders that hold them. For example, a/b/c.dat sorts before a/b, which
			// sorts before a.
			walk.sorted(Comparator.reverseOrder()).forEach(p ->
			{
				try { Files.deleteIfExists(p); }
				catch (IOException ignored) { /* best effort */ }
			});
		}
	}

	/**
	 * Löscht Instanzwelt-Ordner mit dem Prefix, deren Welt nicht geladen ist
	 * (z.B. nach einem Absturz). Schützt damit Disk-Speicher.
	 */
	public void cleanOrphans()
	{
		File container = Bukkit.getWorldContainer();
		File[] entries = container.listFiles(File::isDirectory);
		if (entries == null) return;

		List<File> orphans = new ArrayList<>();
		long bytes = 0;
		for (File entry : entries)
		{
			if (!entry.getName().startsWith(this.prefix)) continue;
			// Nur Ordner anfassen, deren Welt NICHT geladen ist
			if (Bukkit.getWorld(entry.getName()) != null) continue;
			orphans.add(entry);
			// Sizes are summed on the calling thread before deletion is scheduled, and only feed
			// the log message.
			bytes += sizeOf(entry.toPath());
		}
		if (orphans.isEmpty()) return;

		// Integer division rounds down, so 3,500,000 bytes are logged as 3 MB.
		long megabytes = bytes / (1024 * 1024);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < Math.min(4, orphans.size()); i++)
		{
			if (i > 0) names.append(", ");
			names.append(orphans.get(i).getName());
		}
		if (orphans.size() > 4) names.append(", ...");
		this.core.log().info("Found " + orphans.size() + " match worlds left over from an unclean shutdown: "
			+ names + ". Deleting them (" + megabytes + " MB).");

		this.core.scheduler().async(() ->
		{
			for (File orphan : orphans)
			{
				try { deleteFolder(orphan.toPath()); }
				catch (IOException ignored) { /* best effort */ }
			}
		});
	}

	private long sizeOf(Path path)
	{
		try (java.util.stream.Stream<Path> walk = Files.walk(path))
		{
			// Counts regular files only. A file whose size cannot be read adds 0, and a tree that
			// cannot be walked gives 0 overall.
			return walk.filter(Files::isRegularFile)
				.mapToLong(p ->
				{
					try { return Files.size(p); }
					catch (IOException ignored) { return 0L; }
				})
				.sum();
		}
		catch (IOException ignored) { return 0L; }
	}

	/** Größe der geladenen Match-Welten in Bytes. */
	public long loadedBytes()
	{
		long total = 0;
		for (World world : loaded()) total += sizeOf(world.getWorldFolder().toPath());
		return total;
	}

	/** Entlädt alle noch geladenen Instanzwelten und löscht sie je nach Konfiguration (beim Stopp). */
	public void stop()
	{
		// Runs entirely on the calling thread and deletes folders synchronously, instead of going
		// through the scheduler as destroy does.
		for (World world : loaded())
		{
			// The fallback is the first world's spawn. If no world is loaded, players are left
			// where they are.
			Location fallback = Bukkit.getWorlds().isEmpty()
				? null : Bukkit.getWorlds().get(0).getSpawnLocation();
			for (Player player : new ArrayList<>(world.getPlayers()))
				if (fallback != null) player.teleport(fallback);

			File folder = world.getWorldFolder();
			// Deletion happens only when the unload succeeded and deleteOnClose is set; a world
			// that stays loaded keeps its folder.
			if (Bukkit.unloadWorld(world, false) && this.deleteOnClose)
			{
				try { deleteFolder(folder.toPath()); }
				catch (IOException ignored) { }
			}
		}
	}
}
