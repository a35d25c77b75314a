/*
 * Enables the games plugin on server start and tears it down on stop. onEnable builds the service
 * core and registers games before loading configs. It then starts the license, tries to open
 * storage and starts services in dependency order. After that it hooks optional PlaceholderAPI
 * support, registers listeners, commands and the public API, and prints a status banner. onDisable
 * stops matches first, then other services, then final saves and worlds, each group guarded so one
 * failure does not skip the next; the scheduler and database close last.
 */
package net.lorletix.games;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.Map;

import net.lorletix.games.api.ShadowGamesAPI;
import net.lorletix.games.api.ShadowGamesAPIImpl;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.command.CommandCatalogue;
import net.lorletix.games.core.storage.Database;
import net.lorletix.games.core.util.ItemSpec;
import net.lorletix.games.game.listener.GameListener;
import net.lorletix.games.games.GameCatalogue;
import net.lorletix.games.integration.GamesPlaceholders;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugin multi-game. */
@SuppressWarnings({"UnstableApiUsage", "deprecation"})
public final class ShadowGamesPlugin extends JavaPlugin {

    // Null until onEnable runs; onDisable checks it before touching any service.
    private GamesCore core;

    @Override
    public void onEnable() {
        // Start time for the elapsed figure that is stored in the core and shown in the banner.
        long started = System.currentTimeMillis();
        core = new GamesCore(this);

        // Games must be registered before configs load, because load receives the registered game
        // ids.
        GameCatalogue.registerAll(core);
        core.configs().load(core.games().ids());
        // Config problems are only logged; enabling carries on with whatever was loaded.
        List<String> problems = core.configs().problems();
        if (!problems.isEmpty()) {
            getLogger().warning(problems.size() + " problemi di configurazione:");
            for (String problem : problems) {
                getLogger().warning("  " + problem);
            }
        }

        // Messages load before the license, whose banner prints the reason text.
        core.messages().load();
        core.license().start();

        // Records whether the database opened, so the banner can report storage without calling
        // into a null database.
        boolean storageOk = false;
        try {
            // Connection settings come from the main config and a MySQL limit from the license, so
            // both must already be loaded. If this constructor throws, the core keeps a null
            // database and the plugin continues without storage.
            core.database(new Database(this, core.configs().main(),
                    core.license().limits().mysql()));
            storageOk = true;
        } catch (Exception failure) {
            getLogger().severe("Storage unavailable: " + failure.getMessage());
            getLogger().warning("Matches still work, stats are not saved.");
        }

        // Only locales with at least one missing key are reported. For example, 3 missing keys in
        // one locale logs a single line that names the default locale used in their place.
        for (String locale : core.messages().languages()) {
            int missing = core.messages().missingKeys(locale);
            if (missing > 0) {
                getLogger().info("Language " + locale + ": " + missing
                        + " keys missing (falling back to "
                        + core.messages().defaultLocale() + ").");
            }
        }

        // Bridges start first because ItemSpec.install below is handed item resolution and enchant
        // application from the item and enchant bridges.
        core.suite().start();
        core.economy().start();
        core.holograms().start();
        core.items().start();
        core.enchants().start();
        core.mobs().start();
        ItemSpec.install(core.items()::resolve, core.enchants()::applyAll);
        core.schematics().start();
        core.worlds().start();
        core.arenas().loadAll();
        core.setup().start();
        core.imports().start();
        core.profiles().start();
        core.stats().start();
        core.rewards().start();
        core.kits().start();
        core.cosmetics().start();
        core.ranked().start();
        core.achievements().start();
        core.tournaments().start();
        core.shops().start();
        core.parties().start();
        core.queues().start();
        core.hud().start();
        core.menus().start();
        core.music().start();
        core.matches().start();
        core.proxy().start();
        core.network().start();

        // Placeholders are installed only when PlaceholderAPI is present. Throwable is caught, so
        // a linkage error from that hook is logged instead of aborting the whole enable.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                GamesPlaceholders.install(core);
            } catch (Throwable failure) {
                getLogger().warning("PlaceholderAPI is installed but the placeholders did not register: "
                        + failure);
            }
        } else {
            getLogger().info("PlaceholderAPI not installed: %shadowgames_...% placeholders are not replaced.");
        }

        core.lobby().start();
        core.boards().start();
        core.npcs().start();
        core.parkour().start();

        getServer().getPluginManager().registerEvents(new GameListener(core), this);
        // The menu manager is itself a listener, registered alongside the game listener.
        getServer().getPluginManager().registerEvents(core.menus(), this);

        // Commands are first collected into the core's registry. The lifecycle handler below
        // pushes them into Paper's registrar each time the COMMANDS event fires and logs every
        // conflict the registry reports.
        CommandCatalogue.registerAll(core);
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            core.commands().flush(
                    ((ReloadableRegistrarEvent<Commands>) event).registrar());
            for (String conflict : core.commands().conflicts()) {
                getLogger().warning(conflict);
            }
        });

        // Publishes the API through the services manager at normal priority so other plugins can
        // look it up.
        getServer().getServicesManager().register(ShadowGamesAPI.class,
                new ShadowGamesAPIImpl(core), this, ServicePriority.Normal);

        // Players already online when the plugin enables, such as after a reload, have their
        // profile and kit unlocks loaded here because no join happens for them.
        for (Player player : getServer().getOnlinePlayers()) {
            core.profiles().load(player);
            core.kits().loadUnlocks(player);
        }

        // For example, a start at 1000 and a current time of 1450 give 450 ms, which is stored in
        // the core and printed in the banner.
        long elapsed = System.currentTimeMillis() - started;
        core.startupMillis(elapsed);
        banner(storageOk, elapsed);
    }

    @Override
    public void onDisable() {
        // core is null if the core constructor threw, since the assignment then never completed.
        if (core == null) {
            return;
        }
        // Each shutdown group sits in its own try, so a failure is logged and the later groups
        // still run. Within a group, an exception skips the calls that follow it.
        try {
            core.matches().stopAll("server restart");
        } catch (Exception e) {
            getLogger().warning("Shutting down matches: " + e.getMessage());
        }
        try {
            core.setup().stop();
            core.menus().closeAll();
            core.hud().stop();
            core.spectators().clear();
            core.tournaments().stop();
            core.network().stop();
            core.proxy().stop();
            core.music().stop();
            core.parkour().stop();
            core.npcs().stop();
            core.boards().stop();
            core.holograms().removeAll();
        } catch (Exception e) {
            getLogger().warning("Shutting down services: " + e.getMessage());
        }
        try {
            // Final saves run after matches and services have stopped, and before worlds, the
            // scheduler and the database shut down.
            core.stats().stop();
            core.profiles().stop();
        } catch (Exception e) {
            getLogger().warning("Salvataggio finale: " + e.getMessage());
        }
        try {
            core.worlds().stop();
        } catch (Exception e) {
            getLogger().warning("Shutting down worlds: " + e.getMessage());
        }
        // These last steps are outside any try. The database closes last, so it stays open during
        // every earlier stop call, and closing is skipped when storage never opened.
        core.scheduler().shutdown();
        if (core.db() != null) {
            core.db().close();
        }
    }

    public GamesCore core() {
        return core;
    }

    // Prints a boxed status summary to the log, reading each count from the services after
    // enabling.
    private void banner(boolean storageOk, long elapsed) {
        int arenas = core.arenas().count();
        int ready = core.arenas().countBy(Arena.State.READY);
        int broken = core.arenas().countBy(Arena.State.BROKEN);
        int schematics = core.schematics().list(null).size();

        getLogger().info("");
        getLogger().info("+- ShadowGames " + getPluginMeta().getVersion() + " -----------------------");
        getLogger().info("| Paper " + Bukkit.getMinecraftVersion()
                + "   Java " + Runtime.version().feature()
                + "   started in " + elapsed + " ms");
        // Describes the database only when storageOk is true, since db() is null after a failed
        // open.
        getLogger().info("| Storage      " + (storageOk ? core.db().description() : "UNAVAILABLE"));
        getLogger().info("| Languages    " + core.messages().languages().size()
                + "  (default " + core.messages().defaultLocale() + ")");
        getLogger().info("| Games        " + core.games().count() + " registered, "
                + core.games().enabledCount() + " enabled");
        // The incomplete count and its check hint are appended only when at least one arena is
        // BROKEN.
        getLogger().info("| Arenas       " + arenas + " loaded, " + ready + " ready"
                + (broken > 0 ? ", " + broken + " incomplete  (/sg check)" : ""));
        getLogger().info("| Schematics   " + schematics + " files in schematics/");
        getLogger().info("| Kits         " + core.kits().count()
                + "   Shops " + core.shops().count()
                + "   Cosmetics " + (core.cosmetics().isEnabled()
                        ? core.cosmetics().count() : "off"));
        int content = core.items().count() + core.enchants().count() + core.mobs().count();
        // The content line is printed only if items, enchants and mobs total more than zero.
        if (content > 0) {
            getLogger().info("| Content      items " + core.items().count()
                    + ", enchants " + core.enchants().count()
                    + ", mobs " + core.mobs().count());
        }

        // Joins only the integrations marked true, two spaces apart: {A=true, B=false, C=true}
        // prints "A  C", and if none is true the line says none.
        StringBuilder suite = new StringBuilder();
        for (Map.Entry<String, Boolean> entry : core.suite().detected().entrySet()) {
            if (!entry.getValue()) {
                continue;
            }
            if (!suite.isEmpty()) {
                suite.append("  ");
            }
            suite.append(entry.getKey());
        }
        getLogger().info("| Integrations " + (suite.isEmpty() ? "none" : suite));
        if (!core.suite().degradations().isEmpty()) {
            for (Map.Entry<String, String> entry : core.suite().degradations().entrySet()) {
                getLogger().info("|   " + entry.getKey() + " missing: " + entry.getValue());
            }
        }

        // Setup hints appear only when the lobby is unconfigured or when no arenas loaded.
        if (!core.lobby().isConfigured()) {
            getLogger().info("| LOBBY NOT SET: nobody can join a match.");
            getLogger().info("| Stand where you want the lobby and type /sg lobby set");
        }
        if (arenas == 0) {
            getLogger().info("| No arenas yet: /sg create <game> <id> to make the first one,");
            getLogger().info("| or read docs/24-PRIMO-AVVIO.md");
        }
        getLogger().info("+----------------------------------------------------");
        getLogger().info("");
    }
}
