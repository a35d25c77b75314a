package net.lorletix.games.game.kit;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.storage.Database;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchState;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Catalogue, access and assignment engine for kits.
 *
 * <p>Kits live as YAML files under the {@code kits} folder, one folder
 * per game plus a {@code common} folder whose kits can fit any minigame.
 * The unlocked ids are cached per player; only the unlock records are persisted.</p>
 */
public final class KitService {

    private final GamesCore core;

    /** game folder (lowercase) → kit id (lowercase) → kit. */
    private final Map<String, Map<String, Kit>> kits = new LinkedHashMap<>();
    /** Unlocked records per player, "game:kit". */
    private final Map<UUID, Set<String>> unlocked = new ConcurrentHashMap<>();
    /** Player-chosen kit per game, session scoped. */
    private final Map<UUID, Map<String, String>> lastChoice = new ConcurrentHashMap<>();

    public KitService(GamesCore core) {
        this.core = core;
    }

    public void start() {
        load();
    }

    /** Copies the bundled examples and (re)loads every kit. */
    public void load() {
        // Clearing first drops kits whose files were removed since the last load.
        kits.clear();
        core.configs().ensureFolder("kits");
        core.configs().ensureFolder("kits/common");
        core.configs().saveDefaults(EXAMPLES);

        File root = core.configs().folder("kits");
        File[] folders = root.listFiles(File::isDirectory);
        // listFiles returns null if the folder is not a directory or cannot be read.
        if (folders == null) return;

        for (File folder : folders) {
            // Folder names and kit ids are keyed in lowercase, so lookups must lowercase too.
            String game = folder.getName().toLowerCase(Locale.ROOT);
            File[] files = folder.listFiles((dir, name) ->
                    name.toLowerCase(Locale.ROOT).endsWith(".yml"));
            if (files == null) continue;
            // A folder with no readable kits still gets an empty map.
            Map<String, Kit> byId = kits.computeIfAbsent(game, g -> new LinkedHashMap<>());
            for (File file : files) {
                try {
                    ConfigFile cfg = core.configs().open("kits/" + game + "/" + file.getName());
                    Kit kit = Kit.load(cfg, game);
                    // A later file with the same id in one folder replaces the earlier one, and
                    // listFiles gives no fixed order.
                    byId.put(kit.id().toLowerCase(Locale.ROOT), kit);
                } catch (Exception e) {
                    // One bad file is logged and skipped without stopping the rest.
                    core.log().warning("Kit " + game + "/" + file.getName() + " not loaded: " + e.getMessage());
                }
            }
        }
    }

    public int count() {
        // This counts every loaded folder, including ones no game offers.
        return kits.values().stream().mapToInt(Map::size).sum();
    }

    /** Kits a given game may offer: its own plus, if enabled, the common ones. */
    public List<Kit> availableFor(String game) {
        List<Kit> out = new ArrayList<>();
        ConfigFile gameCfg = core.configs().game(game);
        // With no game config, kits count as enabled and common kits are included. With a config,
        // kits.enabled defaults to false and returns an empty list.
        if (gameCfg != null && !gameCfg.getBool("kits.enabled", false)) return out;

        // kits.folder lets a game offer another folder's kits.
        String folder = gameCfg == null ? game : gameCfg.getString("kits.folder", game);
        Map<String, Kit> own = kits.get(folder.toLowerCase(Locale.ROOT));
        if (own != null) out.addAll(own.values());

        if (gameCfg == null || gameCfg.getBool("kits.include-common", true)) {
            Map<String, Kit> common = kits.get("common");
            if (common != null) out.addAll(common.values());
        }
        return out;
    }

    public Kit get(String game, String id) {
        if (id == null) return null;
        for (Kit kit : availableFor(game)) {
            if (kit.id().equalsIgnoreCase(id)) return kit;
        }
        return null;
    }

    /** The configured default kit of a game, falling back to the first one. */
    public Kit defaultKit(String game) {
        ConfigFile cfg = core.configs().game(game);
        String def = cfg == null ? null : cfg.getString("kits.default", null);
        // The default goes through get, so one not offered by this game is ignored. The fallback
        // is the first own kit, then common.
        Kit kit = def == null ? null : get(game, def);
        if (kit != null) return kit;
        List<Kit> available = availableFor(game);
        return available.isEmpty() ? null : available.get(0);
    }

    // --- Unlocks -------------------------------------------------------------

    /** Loads a player's unlock records from storage, asynchronously. */
    public void loadUnlocks(Player player) {
        UUID uuid = player.getUniqueId();
        // An empty set is stored before the asynchronous query, so isUnlocked answers false rather
        // than missing until the rows arrive.
        unlocked.put(uuid, ConcurrentHashMap.newKeySet());
        if (!core.hasStorage()) return;
        Database db = core.db();
        core.scheduler().async(() -> db.query(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("SELECT game, kit FROM "
                    + db.tKitUnlocks + " WHERE uuid = ?")) {
                ps.setBytes(1, Database.toBytes(uuid));
                try (ResultSet rs = ps.executeQuery()) {
                    // This reuses the set stored above, so rows land in the set readers already
                    // hold; if the entry is gone by then, the rows are dropped.
                    Set<String> set = unlocked.get(uuid);
                    if (set == null) return null;
                    while (rs.next()) {
                        // Records are built as "game:kit" exactly as stored, and the match in
                        // isUnlocked is case-sensitive.
                        set.add(rs.getString(1) + ":" + rs.getString(2));
                    }
                }
            }
            return null;
        }, null));
    }

    public void unloadUnlocks(UUID uuid) {
        unlocked.remove(uuid);
    }

    /**
     * Whether a player may currently use a kit, and if not, why — as a message
     * key + placeholders ready for {@code Messages}.
     */
    public Access access(Player player, Kit kit) {
        // Order matters: free, held permission, stored unlock, a reached stat minimum and a reached
        // level all allow the kit before any refusal is built. Only the first configured
        // requirement is reported.
        Kit.Unlock u = kit.unlock();
        if (u.isFree()) return Access.yes();
        if (u.permission() != null && player.hasPermission(u.permission())) return Access.yes();
        if (isUnlocked(player.getUniqueId(), kit)) return Access.yes();
        if (u.statKey() != null && core.stats().cached(player.getUniqueId(), kit.game(), u.statKey())
                >= u.statMin()) return Access.yes();

        if (u.level() > 0) {
            int level = core.profiles().level(player.getUniqueId());
            if (level >= u.level()) return Access.yes();
            return Access.no("kit.locked-level", "level", u.level(), "current", level);
        }
        if (u.cost() > 0) return Access.no("kit.locked-cost", "cost", u.cost());
        if (u.economyCost() > 0) return Access.no("kit.locked-money", "cost", u.economyCost());
        if (u.statKey() != null) return Access.no("kit.locked-stat",
                "stat", u.statKey(), "needed", u.statMin());
        if (u.permission() != null) return Access.no("kit.locked-permission");
        // A kit that is not free but sets no requirement is still allowed.
        return Access.yes();
    }

    public boolean isUnlocked(UUID uuid, Kit kit) {
        Set<String> set = unlocked.get(uuid);
        return set != null && set.contains(kit.game() + ":" + kit.id());
    }

    public boolean hasUnlock(UUID uuid, String game, String kit) {
        Set<String> set = unlocked.get(uuid);
        return set != null && set.contains(game + ":" + kit);
    }

    /** Records a permanent unlock (also used as the channel of shop purchases). */
    public void grantUnlock(UUID uuid, String game, String kit, String source) {
        // Memory is updated before storage, so the kit is usable at once; a failed write is only
        // logged.
        unlocked.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet())
                .add(game + ":" + kit);
        if (!core.hasStorage()) return;
        Database db = core.db();
        core.scheduler().async(() -> db.update(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(db.upsert(db.tKitUnlocks,
                    "uuid, game, kit, unlocked, source", "?, ?, ?, ?, ?",
                    "unlocked = VALUES(unlocked)"))) {
                ps.setBytes(1, Database.toBytes(uuid));
                ps.setString(2, game);
                ps.setString(3, kit);
                ps.setLong(4, System.currentTimeMillis());
                ps.setString(5, source);
                ps.executeUpdate();
            } catch (SQLException e) {
                core.log().warning("sblocco: " + e.getMessage());
            }
        }));
    }

    /**
     * Attempts to buy a kit with coins or the economy balance, per the kit's
     * own price. On success the kit stays unlocked; on failure the player is
     * told why. Returns true only when a payment actually went through.
     */
    public boolean purchase(Player player, Kit kit) {
        Kit.Unlock u = kit.unlock();
        UUID uuid = player.getUniqueId();
        // A coin price takes precedence, so a kit with both prices is charged coins only.
        if (u.cost() > 0) {
            if (!core.profiles().takeCoins(uuid, u.cost())) {
                core.messages().send(player, "kit.not-enough-coins", "cost", u.cost());
                return false;
            }
        } else if (u.economyCost() > 0) {
            if (!core.economy().withdraw(uuid, u.economyCost())) {
                core.messages().send(player, "kit.not-enough-money", "cost", u.economyCost());
                return false;
            }
        } else {
            return false; // no price: nothing to buy
        }
        // The unlock follows a successful payment and is never rolled back here.
        grant(uuid, kit, "BUY");
        core.messages().send(player, "kit.purchased", "kit", kit.displayName());
        return true;
    }

    /** Gives a permanent unlock. */
    public void grant(UUID uuid, Kit kit, String source) {
        grantUnlock(uuid, kit.game(), kit.id(), source);
    }

    // --- Selection & match wiring --------------------------------------------

    /** Remembers the player's chosen kit for a given game. */
    public void choose(Player player, String game, Kit kit) {
        lastChoice.computeIfAbsent(player.getUniqueId(), u -> new ConcurrentHashMap<>())
                .put(game.toLowerCase(Locale.ROOT), kit.id());
        // If they are already in a match, it applies immediately.
        Match match = core.matches().of(player);
        if (match != null) {
            MatchPlayer mp = match.of(player);
            // Updating the participant makes a later give use this kit.
            if (mp != null) mp.kitId(kit.id());
        }
        core.messages().send(player, "kit.selected", "kit", kit.displayName());
    }

    public String chosen(UUID uuid, String game) {
        Map<String, String> map = lastChoice.get(uuid);
        return map == null ? null : map.get(game.toLowerCase(Locale.ROOT));
    }

    /**
     * Applies a participant's kit for a match: the configured fixed kit for
     * arena-specific games (kits.enabled false), otherwise the participant's
     * chosen kit (falling back to the default kit) if still accessible.
     */
    public void give(Match match, MatchPlayer mp) {
        Player player = mp.player();
        if (player == null) return;
        String game = match.gameId();
        ConfigFile cfg = core.configs().game(game);

        // Only a present config with kits disabled uses the fixed kit; a missing config takes the
        // normal path.
        if (cfg != null && !cfg.getBool("kits.enabled", false)) {
            giveFixedKit(match, mp, cfg.getString("kit.fixed", null));
            return;
        }

        // Precedence is the id already set on the participant, then the session choice, then the
        // game default.
        String id = mp.kitId();
        if (id == null) id = chosen(mp.uuid(), game);
        Kit kit = id == null ? defaultKit(game) : get(game, id);
        if (kit == null) kit = defaultKit(game);
        if (kit == null) return;

        // The fallback default is not checked for access again.
        if (!access(player, kit).allowed()) {
            kit = defaultKit(game);
            if (kit == null) return;
        }
        mp.kitId(kit.id());
        String teamColor = mp.team() == null ? null : mp.team().color();
        kit.give(player, teamColor, core.suite()::customItem);
        core.stats().record(mp.uuid(), game, "kit_used", 1L);
    }

    /** Fixed kit of arena-only games: explicit "game/id" or one of this game. */
    private void giveFixedKit(Match match, MatchPlayer mp, String fixed) {
        if (fixed == null || fixed.isBlank()) return;
        Player player = mp.player();
        if (player == null) return;
        // A fixed kit skips availableFor and the access check.
        Kit kit = fixedKit(match.gameId(), fixed);
        if (kit == null) return;
        String teamColor = mp.team() == null ? null : mp.team().color();
        kit.give(player, teamColor, core.suite()::customItem);
        mp.kitId(kit.id());
    }

    /**
     * The kit a fixed-kit entry names: "skywars/warrior" gives folder skywars and id warrior;
     * "warrior" alone uses the game's folder.
     */
    private Kit fixedKit(String game, String fixed) {
        int slash = fixed.indexOf('/');
        String folder = slash < 0 ? game : fixed.substring(0, slash);
        String id = slash < 0 ? fixed : fixed.substring(slash + 1);
        Map<String, Kit> byId = kits.get(folder.toLowerCase(Locale.ROOT));
        return byId == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
    }

    /** The configured fixed kit of a game with kits disabled, if its id matches. */
    private Kit configuredFixedKit(String game, String id) {
        ConfigFile cfg = core.configs().game(game);
        if (id == null || cfg == null || cfg.getBool("kits.enabled", false)) return null;
        String fixed = cfg.getString("kit.fixed", null);
        if (fixed == null || fixed.isBlank()) return null;
        Kit kit = fixedKit(game, fixed);
        return kit != null && kit.id().equalsIgnoreCase(id) ? kit : null;
    }

    /** Gives every playing participant of a match their kit. */
    public void giveAll(Match match) {
        for (MatchPlayer mp : match.playing()) give(match, mp);
    }

    /** A PERIODIC ability with no cooldown runs once a second. */
    private static final int PERIODIC_TICKS = 20;

    /**
     * Runs the abilities of a playing participant's kit that the trigger fires (for a click, those
     * bound to the held item), each within its cooldown and uses for the match.
     */
    public void useAbilities(Match match, MatchPlayer mp, Ability.Trigger trigger, Material held, MatchPlayer specific) {
        Kit kit = get(match.gameId(), mp.kitId());
        if (kit == null) kit = configuredFixedKit(match.gameId(), mp.kitId());
        if (kit == null || match.state() != MatchState.RUNNING || !mp.isPlaying()) return;
        for (Ability ability : kit.abilities()) {
            if (ability.trigger() != trigger || (held != null && ability.item() != held)) continue;
            // Kept on the participant: the match tick it may run again and how often it ran.
            String key = "ability." + ability.id();
            if (match.ticks() < mp.number(key + ".ready", 0)
                    || (ability.uses() > 0 && mp.number(key + ".used", 0) >= ability.uses())) continue;
            int cooldown = ability.cooldownTicks() == 0 && trigger == Ability.Trigger.PERIODIC
                    ? PERIODIC_TICKS : ability.cooldownTicks();
            mp.setNumber(key + ".ready", match.ticks() + cooldown);
            mp.increment(key + ".used");
            ability.run(match, mp, specific);
        }
    }

    /** Outcome of an access check. */
    public record Access(boolean allowed, String reasonKey, Object[] placeholders) {
        /**
         * An empty array lets callers pass the placeholders without a null check.
         */
        public static Access yes() { return new Access(true, null, new Object[0]); }
        public static Access no(String key, Object... placeholders) {
            return new Access(false, key, placeholders);
        }
    }

    /** Example kits shipped with the plugin. */
    private static final String[] EXAMPLES = {
            "kits/common/default.yml",
            "kits/skywars/warrior.yml",
            "kits/skywars/archer.yml",
            "kits/skywars/builder.yml",
            "kits/bedwars/default.yml",
            "kits/duels/classic.yml",
            "kits/duels/sumo.yml",
            "kits/bridge/default.yml",
            "kits/sumo/default.yml",
            "kits/infection/survivor.yml",
            "kits/infection/zombie.yml",
            "kits/manhunt/runner.yml",
            "kits/manhunt/hunter.yml",
            "kits/spleef/shovel.yml",
            "kits/spleef/bow.yml",
            "kits/hideandseek/seeker.yml",
            "kits/kitpvp/warrior.yml",
            "kits/kitpvp/archer.yml",
            "kits/ctf/runner.yml",
            "kits/ctf/defender.yml",
            "kits/ctf/support.yml",
            "kits/koth/guardian.yml",
            "kits/koth/sniper.yml",
            "kits/koth/raider.yml",
            "kits/tdm/soldier.yml",
            "kits/tdm/sniper.yml",
            "kits/tdm/assault.yml",
            "kits/woolwars/warrior.yml",
            "kits/woolwars/builder.yml",
            "kits/woolwars/swift.yml",
    };
}
