package net.lorletix.games.game.achievement;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.api.event.GameAchievementEvent;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Ids;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Gli obiettivi a scaglioni.
 *
 * <p>I traguardi riscattati si salvano come sblocchi nel gruppo riservato
 * {@value #GROUP}.
 *
 * <p>Struttura della cartella:
 * <pre>
 * achievements/
 *   global/       → achievement che valgono in ogni gioco
 *   &lt;gioco&gt;/      → achievement di quel gioco soltanto
 * </pre>
 */
public final class AchievementService {

    /** Gruppo riservato nella tabella degli sblocchi. */
    public static final String GROUP = "$achv";

    private final GamesCore core;
    private final Map<String, Achievement> byId = new LinkedHashMap<>();
    /** statistica → achievement che la guardano. */
    private final Map<String, List<Achievement>> watchers = new LinkedHashMap<>();

    private boolean enabled = true;
    private String folder = "achievements";
    private boolean announce = true;

    public AchievementService(GamesCore core) {
        this.core = core;
    }

    public void start() {
        ConfigFile main = core.configs().main();
        if (main != null) {
            enabled = main.getBool("achievements.enabled", true);
            folder = main.getString("achievements.folder", "achievements");
            announce = main.getBool("achievements.broadcast", true);
        }
        // The license can only switch the feature off, never on against the config.
        enabled = enabled && core.license().feature("Achievements", core.license().limits().achievements());
        load();
    }

    /** Ricarica gli achievement dalla cartella. */
    public void load() {
        // Cleared before the enabled check, so reloading while disabled leaves nothing registered.
        byId.clear();
        watchers.clear();
        if (!enabled) return;

        core.configs().ensureFolder(folder);
        // Una cartella apposita per gli achievement globali.
        core.configs().ensureFolder(folder + "/global");
        // Defaults are written before the scan, so the examples load on the first run.
        core.configs().saveDefaults(EXAMPLES);

        File root = core.configs().folder(folder);
        File[] subfolders = root.listFiles(File::isDirectory);
        if (subfolders == null) return;

        for (File subfolder : subfolders) {
            String game = subfolder.getName().toLowerCase(Locale.ROOT);
            // The global folder maps to game "*", which onStat consults for every stat of every
            // game.
            if (game.equals("global")) game = "*";
            File[] files = subfolder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
            if (files == null) continue;
            for (File file : files) {
                // Each file has its own try, so one bad file only skips itself.
                try {
                    ConfigFile config = core.configs().open(
                            folder + "/" + subfolder.getName() + "/" + file.getName());
                    Achievement a = Achievement.load(config, game);
                    if (a == null) {
                        core.log().warning("Achievement " + file.getName()
                                + " skipped: missing 'stat' or missing a threshold.");
                        continue;
                    }
                    register(a);
                } catch (Exception ex) {
                    core.log().warning("Achievement " + file.getName() + " not loaded: " + ex.getMessage());
                }
            }
        }
    }

    private void register(Achievement a) {
        // Ids are stored lowercased, which is why get() lowercases its argument.
        byId.put(a.id().toLowerCase(Locale.ROOT), a);
        List<Achievement> same = watchers.computeIfAbsent(key(a.game(), a.stat()), k -> new ArrayList<>());
        // Due achievement che guardano la stessa statistica alle stesse
        // soglie pagano la stessa azione due volte.
        for (Achievement other : same) {
            // Duplicate thresholds only produce a warning. Both achievements are still registered
            // and both pay.
            if (sameThresholds(other, a)) {
                core.log().warning("Achievements '" + other.id() + "' and '" + a.id()
                        + "' both watch " + a.game() + "/" + a.stat()
                        + " with the same thresholds: the same action pays twice."
                        + " Delete one of them from achievements/.");
                break;
            }
        }
        same.add(a);
    }

    private static boolean sameThresholds(Achievement a, Achievement b) {
        // Targets are compared position by position, which is meaningful because load() sorted
        // them.
        if (a.tiers().size() != b.tiers().size()) return false;
        for (int i = 0; i < a.tiers().size(); i++) {
            if (a.tiers().get(i).target() != b.tiers().get(i).target()) return false;
        }
        return true;
    }

    private static String key(String game, String stat) {
        // Only the game is lowercased, so "SkyWars" and "kills" give "skywars:kills", while the
        // stat keeps its case.
        return game.toLowerCase(Locale.ROOT) + ":" + stat;
    }

    /** Gli achievement d'esempio salvati come predefiniti. */
    private static final String[] EXAMPLES = {
            "achievements/global/veteran.yml",
            "achievements/global/slayer.yml",
            "achievements/global/champion.yml",
            "achievements/global/rich.yml",
            "achievements/global/persistent.yml",
            "achievements/global/streaker.yml",
            "achievements/global/marksman.yml",
            "achievements/skywars/island-hopper.yml",
            "achievements/skywars/void-hunter.yml",
            "achievements/bedwars/bed-breaker.yml",
            "achievements/bedwars/finisher.yml",
            "achievements/bridge/scorer.yml",
            "achievements/parkour/runner.yml",
            "achievements/tntrun/survivor.yml",
            "achievements/murdermystery/detective.yml"
    };

    public boolean isEnabled() { return enabled; }

    public int count() { return byId.size(); }

    public Achievement get(String id) {
        return id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns a copy, so callers cannot change the registry.
     */
    public List<Achievement> all() { return new ArrayList<>(byId.values()); }

    /**
     * Gli achievement che {@code player} può vedere in questo contesto. I
     * globali sono sempre visibili; quelli di gioco solo per il gioco indicato
     * (o per tutti se {@code game} è {@code null}); quelli protetti da permesso
     * solo con il permesso; quelli nascosti solo con la statistica sopra zero.
     */
    public List<Achievement> visibleFor(Player player, String game) {
        List<Achievement> out = new ArrayList<>();
        for (Achievement a : byId.values()) {
            // With a null game every achievement passes this filter; "*" passes for any game.
            if (game != null && !a.game().equals("*") && !a.game().equalsIgnoreCase(game)) continue;
            if (a.permission() != null && !player.hasPermission(a.permission())) continue;
            // A hidden achievement appears once its stat is above zero.
            if (a.hidden() && amount(player.getUniqueId(), a) <= 0) continue;
            out.add(a);
        }
        return out;
    }

    /** Valore attuale della statistica, letto dalla cache. */
    public long amount(UUID uuid, Achievement a) {
        return core.stats().cached(uuid, a.game(), a.stat());
    }

    // ---- Riscatti ------------------------------------------------------------

    public boolean hasClaimed(UUID uuid, Achievement a, int tier) {
        // The unlock key is id#index, for example "slayer#2", using the index as renumbered at
        // load.
        return core.kits().hasUnlock(uuid, GROUP, a.id() + "#" + tier);
    }

    /** Quanti traguardi ha riscattato in tutto, in qualunque achievement. */
    public int totalClaimed(UUID uuid) {
        int n = 0;
        for (Achievement a : byId.values()) {
            for (Achievement.Tier t : a.tiers()) {
                if (hasClaimed(uuid, a, t.index())) n++;
            }
        }
        return n;
    }

    public int totalTiers() {
        int n = 0;
        for (Achievement a : byId.values()) n += a.tiers().size();
        return n;
    }

    // ---- Avanzamento -------------------------------------------------------

    /** Chiamato quando una statistica del giocatore è cambiata. */
    public void onStat(UUID uuid, String game, String stat) {
        if (!enabled) return;
        Player player = Bukkit.getPlayer(uuid);
        // Offline players are skipped here. sweep can assign what they reached later.
        if (player == null) return;
        check(player, watchers.get(key(game, stat)));
        // I globali ricevono ogni statistica, qualunque sia il gioco che l'ha prodotta.
        if (!game.equals("*")) check(player, watchers.get(key("*", stat)));
    }

    private void check(Player player, List<Achievement> candidates) {
        if (candidates == null) return;
        for (Achievement a : candidates) {
            if (a.permission() != null && !player.hasPermission(a.permission())) continue;
            long amount = amount(player.getUniqueId(), a);
            for (Achievement.Tier tier : a.tiers()) {
                // The break relies on ascending targets. The loop continues past claimed tiers, so
                // a jump from 0 to 60 with targets 10 and 50 awards both in one call.
                if (amount < tier.target()) break;
                if (hasClaimed(player.getUniqueId(), a, tier.index())) continue;
                award(player, a, tier);
            }
        }
    }

    /**
     * Controlla tutti gli achievement di un colpo solo e assegna i traguardi
     * già raggiunti e non ancora riscattati.
     */
    public void sweep(Player player) {
        if (!enabled) return;
        // Each achievement is wrapped in a list to reuse check, covering every game regardless of
        // which stat changed.
        for (Achievement a : byId.values()) check(player, List.of(a));
    }

    private void award(Player player, Achievement a, Achievement.Tier tier) {
        UUID uuid = player.getUniqueId();
        // Prima si registra il riscatto, poi le ricompense, così la stessa
        // soglia non viene pagata due volte.
        core.kits().grantUnlock(uuid, GROUP, a.id() + "#" + tier.index(), "EARNED");

        if (tier.coins() > 0) core.profiles().addCoins(uuid, tier.coins());
        if (tier.xp() > 0) core.profiles().addXp(uuid, tier.xp());

        for (String command : tier.commands()) {
            // The player name passes through Ids.commandArgument before substitution. The uuid is
            // inserted as is.
            String parsed = command.replace("%player%", Ids.commandArgument(player.getName()))
                    .replace("%uuid%", uuid.toString());
            // Commands are handed to the scheduler's sync runner rather than dispatched inline.
            core.scheduler().sync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed));
        }

        core.messages().send(player, "achievement.earned",
                "achievement", tier.displayName(), "coins", tier.coins(), "xp", tier.xp());

        // Un annuncio solo, al traguardo più alto.
        boolean finalTier = tier.index() == a.tiers().size() - 1;
        // Needs both the global broadcast setting and the achievement's own flag.
        if (announce && a.broadcast() && finalTier) {
            core.messages().sendAll(Bukkit.getOnlinePlayers(), "achievement.broadcast",
                    "player", player.getName(), "achievement", tier.displayName());
        }

        Bukkit.getPluginManager().callEvent(
                new GameAchievementEvent(uuid, a.id(), tier.index(), tier.displayName()));
    }

    /**
     * Assegna un traguardo a un giocatore, anche fuori soglia: per gli amministratori.
     *
     * @return {@code false} se il traguardo non esiste
     */
    public boolean grant(UUID uuid, Achievement a, int tier) {
        // An out-of-range index returns false without recording anything.
        Achievement.Tier t = a.tier(tier);
        if (t == null) return false;
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            // award does not check hasClaimed, so an online player is paid, messaged and evented
            // each time this is called.
            award(player, a, t);
        } else {
            // Giocatore offline: si registra solo lo sblocco, senza ricompense.
            core.kits().grantUnlock(uuid, GROUP, a.id() + "#" + tier, "ADMIN");
        }
        return true;
    }
}
