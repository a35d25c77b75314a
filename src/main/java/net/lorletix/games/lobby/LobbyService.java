package net.lorletix.games.lobby;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.ArenaSpec;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchState;
import net.lorletix.games.lobby.menu.GameSelectorMenu;
import net.lorletix.games.lobby.menu.KitMenu;
import net.lorletix.games.lobby.menu.TeamMenu;
import net.lorletix.games.lobby.menu.VoteMenu;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The lobby: where non-matched players wait, plus the hotbar items that open
 * the menus and the join signs that show the status of the matches.
 */
public final class LobbyService {

    private final GamesCore core;

    public LobbyService(GamesCore core) {
        this.core = core;
    }

    public void start() {
        loadLobby();
        loadSigns();
        ConfigFile main = core.configs().main();
        // With no main config, signs default to enabled.
        signsEnabled = main == null || main.getBool("signs.enabled", true);
        // Signs still load when disabled, so signAt keeps resolving clicks; only repainting stops.
        if (!signsEnabled) return; // disabled signs schedule no refresh task
        Duration refresh = main == null ? Duration.ofSeconds(1)
                : main.getDuration("signs.update", Duration.ofSeconds(1));
        // A refresh shorter than one tick converts to 0 ticks; the floor of 1 keeps the repeating
        // period positive.
        core.scheduler().repeating(Math.max(1, TimeUtil.ticks(refresh)), this::updateSigns);
    }

    private boolean signsEnabled = true;

    public boolean signsEnabled() {
        return signsEnabled;
    }

    // ---------------------------------------------------------------- lobby

    private Location lobby;
    /** Named lobbies. "main" is the one the plain lobby refers to. */
    private final Map<String, Location> lobbies = new LinkedHashMap<>();
    /**
     * This is true only for a lobby from config, the suite spawn, or setLobby.
     */
    private boolean configured;

    private void loadLobby() {
        lobbies.clear();
        ConfigFile cfg = core.configs().main();
        if (cfg == null) return;

        // Named lobbies: lobby.locations.<name>.
        ConfigurationSection named = cfg.section("lobby.locations");
        if (named != null) {
            for (String key : named.getKeys(false)) {
                Location loc = parse(named.getString(key, ""));
                if (loc != null) lobbies.put(key.toLowerCase(Locale.ROOT), loc);
                else core.log().warning("lobby.locations." + key + " is not a valid location.");
            }
        }
        // The classic single lobby is the "main" entry.
        String raw = cfg.getString("lobby.location", "");
        if (raw != null && !raw.isBlank()) {
            Location loc = parse(raw);
            // putIfAbsent lets a "main" entry under lobby.locations win over the older
            // lobby.location key.
            if (loc != null) lobbies.putIfAbsent(MAIN_LOBBY, loc);
            else core.log().warning("lobby.location is not valid (" + raw + ").");
        }
        if (!lobbies.isEmpty()) {
            // This prefers "main", otherwise the first named lobby in config order, which the
            // LinkedHashMap keeps.
            lobby = lobbies.getOrDefault(MAIN_LOBBY, lobbies.values().iterator().next());
            configured = true;
            return;
        }
        // Fall back to the suite's spawn when enabled.
        if (cfg.getBool("lobby.use-shadowbasics-spawn", true)) {
            Location suite = core.suite().spawnLocation();
            if (suite != null) {
                lobby = suite;
                lobbies.put(MAIN_LOBBY, suite);
                configured = true;
                return;
            }
        }
        // This is the last resort, the first world's spawn. configured stays false, so
        // isConfigured() tells this fallback apart from a real lobby.
        if (!Bukkit.getWorlds().isEmpty()) {
            lobby = Bukkit.getWorlds().get(0).getSpawnLocation();
            lobbies.put(MAIN_LOBBY, lobby);
        }
    }

    public boolean isConfigured() {
        return configured;
    }

    public Location lobbyLocation() {
        // This fills lobby lazily when no worlds were loaded at start or every lobby was removed.
        // The map of named lobbies is left unchanged.
        if (lobby == null && !Bukkit.getWorlds().isEmpty()) {
            lobby = Bukkit.getWorlds().get(0).getSpawnLocation();
        }
        // A copy is returned so callers cannot move the stored lobby.
        return lobby == null ? null : lobby.clone();
    }

    /** The named lobby, the main lobby for a null name, or null when the name is unknown. */
    public Location lobbyLocation(String name) {
        if (name == null) return lobbyLocation();
        Location loc = lobbies.get(name.toLowerCase(Locale.ROOT));
        return loc == null ? null : loc.clone();
    }

    public Set<String> lobbyNames() {
        // This returns the map's live key view, so it reflects later adds and removals.
        return lobbies.keySet();
    }

    public int lobbyCount() {
        return lobbies.size();
    }

    /** The lobby a player leaving {@code gameId} should go to. */
    public Location lobbyFor(String gameId) {
        ConfigFile cfg = core.configs().main();
        if (cfg != null && gameId != null) {
            // An absent per-game entry gives a null name, which resolves to the main lobby. An
            // unknown name resolves to null and also falls through to the main lobby.
            String named = cfg.getString("lobby.per-game." + gameId, null);
            Location loc = lobbyLocation(named);
            if (loc != null) return loc;
        }
        return lobbyLocation();
    }

    public void setLobby(Location location) {
        setLobby(MAIN_LOBBY, location);
    }

    /** Defines a named lobby. The main lobby is the default. */
    public void setLobby(String name, Location location) {
        this.configured = true;
        String key = name.toLowerCase(Locale.ROOT);
        lobbies.put(key, location.clone());
        // A named lobby that is not "main" becomes the current lobby only when none exists yet.
        if (key.equals(MAIN_LOBBY)) this.lobby = location.clone();
        else if (lobby == null) this.lobby = location.clone();

        ConfigFile cfg = core.configs().main();
        if (cfg == null) return;
        // Every lobby, "main" included, is saved under lobby.locations, never under
        // lobby.location.
        cfg.set("lobby.locations." + key, formatLocation(location));
        cfg.save();
    }

    public boolean removeLobby(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (lobbies.remove(key) == null) return false;
        ConfigFile cfg = core.configs().main();
        if (cfg != null) {
            cfg.set("lobby.locations." + key, null);
            cfg.save();
        }
        // With no lobby left, lobbyLocation() falls back to the first world's spawn.
        if (lobbies.isEmpty()) {
            lobby = null;
            configured = false;
        } else {
            // Never leave `lobby` pointing at a deleted lobby; fall back to whatever remains.
            lobby = lobbies.getOrDefault(MAIN_LOBBY, lobbies.values().iterator().next());
        }
        return true;
    }

    public void sendToLobby(Player player) {
        sendToLobby(player, null);
    }

    /** Sends a player to the lobby routed for {@code gameId}. */
    public void sendToLobby(Player player, String gameId) {
        Location dest = lobbyFor(gameId);
        // The destination is null only when no lobby exists and no world is loaded; the player
        // then stays put.
        if (dest != null) player.teleport(dest);
    }

    /**
     * The accepted form is world,x,y,z[,yaw[,pitch]]. "world,0.5,64,0.5" gives yaw and pitch 0.
     * Fewer than four parts, a world that is not loaded, or a bad number give null. Parts after
     * the sixth are ignored.
     */
    public static Location parse(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String[] parts = raw.split(",");
        if (parts.length < 4) return null;
        World world = Bukkit.getWorld(parts[0].trim());
        if (world == null) return null;
        try {
            double x = Double.parseDouble(parts[1].trim());
            double y = Double.parseDouble(parts[2].trim());
            double z = Double.parseDouble(parts[3].trim());
            float yaw = parts.length > 4 ? Float.parseFloat(parts[4].trim()) : 0f;
            float pitch = parts.length > 5 ? Float.parseFloat(parts[5].trim()) : 0f;
            return new Location(world, x, y, z, yaw, pitch);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Location parseLocation(String raw) {
        return parse(raw); // single source of truth (see {@link #parse})
    }

    /** Formats a location as {@code world,x,y,z,yaw,pitch} (round-trips with {@link #parse}). */
    public static String formatLocation(Location loc) {
        // The world must be non-null. Double and float text keeps full precision, for example
        // "world,0.5,64.0,0.5,90.0,0.0".
        return loc.getWorld().getName() + ',' + loc.getX() + ',' + loc.getY() + ','
                + loc.getZ() + ',' + loc.getYaw() + ',' + loc.getPitch();
    }

    // --------------------------------------------------------- waiting items

    /** Hands the hotbar items a waiting (or spectating) player carries. */
    public void giveWaitingItems(Match match, Player player) {
        // The inventory is cleared first, so nothing from before remains beside the waiting items.
        player.getInventory().clear();
        ConfigFile cfg = core.configs().main();
        ConfigurationSection items = cfg == null ? null : cfg.section("lobby.waiting-items");

        // Config-driven: every declared numbered slot gets the configured
        // material, name and lore. An empty section gives an empty inventory.
        if (items == null) {
            // Missing section: seed the team compass, the kit chest and the leave bed.
            player.getInventory().setItem(0,
                    ItemBuilder.of(Material.COMPASS)
                            .name(core.messages().string(player, "lobby.item.team")).build());
            if (match.mode().usesKits()) {
                player.getInventory().setItem(1,
                        ItemBuilder.of(Material.CHEST)
                                .name(core.messages().string(player, "lobby.item.kit")).build());
            }
            player.getInventory().setItem(8,
                    ItemBuilder.of(Material.RED_BED)
                            .name(core.messages().string(player, "lobby.item.leave")).build());
            return;
        }
        for (String key : items.getKeys(false)) {
            int slot;
            try {
                slot = Integer.parseInt(key);
            } catch (NumberFormatException e) {
                // Non-numeric keys under the section are not slots and are skipped.
                continue; // only numbered slots
            }
            ConfigurationSection entry = items.getConfigurationSection(key);
            if (entry == null) continue;
            Material material = Effects.material(entry.getString("material", "STONE"));
            // An unknown material skips the slot rather than failing the whole item set.
            if (material == null) continue;
            player.getInventory().setItem(slot, ItemBuilder.of(material)
                    .name(entry.getString("name", " "))
                    .lore(entry.getStringList("lore"))
                    .build());
        }
    }

    /** Dispatches a right-click with a lobby/waiting item. Returns true if handled. */
    public boolean handleLobbyItem(Match match, Player player, Material material) {
        if (material == null) return false;
        // The hotbar slots are configurable, but the action follows the item's
        // material, so any slot opens the right menu.
        switch (material) {
            case COMPASS -> { core.lobby().openTeamMenu(match, player); return true; }
            case CHEST -> {
                // Returning false leaves the click unhandled when the mode has no kits, matching
                // the missing chest in the default items.
                if (!match.mode().usesKits()) return false;
                core.lobby().openKitMenu(match, player); return true;
            }
            case PAPER -> { core.lobby().openVoteMenu(match, player); return true; }
            case RED_BED -> { core.matches().leave(player); return true; }
            default -> { return false; }
        }
    }

    public void openTeamMenu(Match match, Player player) {
        new TeamMenu(core, match).open(player);
    }

    public void openKitMenu(Match match, Player player) {
        new KitMenu(core, match.gameId(), match).open(player);
    }

    public void openVoteMenu(Match match, Player player) {
        new VoteMenu(core, match).open(player);
    }

    public void openSelector(Player player) {
        new GameSelectorMenu(core).open(player);
    }

    // ------------------------------------------------------------------ signs

    /** A join sign: the block where it stands + which game/arena it opens. */
    private record JoinSign(Location location, String game, String arena) {}

    private final List<JoinSign> signs = new ArrayList<>();
    /** Block -> sign, so a click on any of them opens the right game. */
    private final Map<String, JoinSign> byBlock = new HashMap<>();
    /**
     * This holds the last text painted per block. It is cleared on load so the first refresh
     * repaints every sign.
     */
    private final Map<String, String> painted = new HashMap<>();

    private void loadSigns() {
        signs.clear();
        byBlock.clear();
        painted.clear();
        ConfigFile file = core.configs().open("data/signs.yml");
        for (Object raw : file.getMapList("signs")) {
            // Non-map entries are skipped. A missing "at" becomes the text "null", which has too
            // few parts and is dropped by parse.
            if (!(raw instanceof Map<?, ?> map)) continue;
            Location at = parseLocation(String.valueOf(map.get("at")));
            if (at == null) continue;
            JoinSign sign = new JoinSign(at, String.valueOf(map.get("game")),
                    map.get("arena") == null ? null : String.valueOf(map.get("arena")));
            signs.add(sign);
            byBlock.put(blockKey(at), sign);
        }
    }

    public void addSign(Location location, String game, String arena) {
        JoinSign sign = new JoinSign(location, game, arena);
        signs.add(sign);
        byBlock.put(blockKey(location), sign);
        saveSigns();
    }

    public void removeSign(Location location) {
        String key = blockKey(location);
        // This removes every sign recorded for that block, not only the first.
        signs.removeIf(s -> blockKey(s.location()).equals(key));
        byBlock.remove(key);
        painted.remove(key);
        saveSigns();
    }

    /**
     * Block coordinates are used so positions within one block share a key, for example
     * "world:10:64:-3". A null world maps to "?".
     */
    private static String blockKey(Location l) {
        return (l.getWorld() == null ? "?" : l.getWorld().getName())
                + ':' + l.getBlockX() + ':' + l.getBlockY() + ':' + l.getBlockZ();
    }

    private void saveSigns() {
        ConfigFile file = core.configs().open("data/signs.yml");
        List<Map<String, Object>> out = new ArrayList<>();
        for (JoinSign sign : signs) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("at", formatLocation(sign.location()));
            entry.put("game", sign.game());
            if (sign.arena() != null) entry.put("arena", sign.arena());
            out.add(entry);
        }
        // The whole list is rewritten each time; single entries are never patched.
        file.set("signs", out);
        file.save();
    }

    /** The game/arena behind a clicked sign block, or {@code null} if it is not one. */
    public JoinTarget signAt(Block block) {
        JoinSign sign = byBlock.get(blockKey(block.getLocation()));
        return sign == null ? null : new JoinTarget(sign.game(), sign.arena());
    }

    /** What a join sign opens. */
    public record JoinTarget(String game, String arena) {}

    /**
     * Repaints every loaded sign with the status of the match behind it: state,
     * timer, players and map. The tokens are the real data of the match; the
     * rest of the lines (titles, separators, colours) is static formatting
     * under {@code signs.lines.<STATE>}.
     */
    private void updateSigns() {
        if (signs.isEmpty()) return;
        ConfigFile main = core.configs().main();
        for (JoinSign sign : signs) {
            Location at = sign.location();
            // Block coordinates shift right by 4 to give chunk coordinates, flooring negatives too
            // (x = -17 gives chunk -2). Signs in unloaded chunks are skipped, so a refresh never
            // loads a chunk.
            if (at.getWorld() == null || !at.getWorld().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
                continue; // never load chunks for a cosmetic update
            }
            if (!(at.getBlock().getState() instanceof Sign state)) continue;

            Match match = bestMatch(sign);
            // A sign with no match behind it renders as WAITING.
            MatchState status = match == null ? MatchState.WAITING : match.state();
            GameMode mode = core.games().get(sign.game());

            // The template for the state comes from the config; a missing one
            // falls back to the standard render below.
            List<String> template = main == null ? List.of()
                    : main.getStringList("signs.lines." + status.name());
            if (template.isEmpty()) {
                template = List.of(
                        "&8[&bSG&8]",
                        "&f" + (mode == null ? sign.game() : core.games().displayName(mode)),
                        "&7" + (sign.arena() == null ? "qualsiasi" : sign.arena()),
                        statusLine(match, status));
            }

            String[] lines = new String[4];
            for (int i = 0; i < 4; i++) {
                // Template lines beyond four are ignored, and missing ones are left blank.
                lines[i] = i < template.size() ? fillSign(template.get(i), match, sign) : "";
            }

            // The lines are joined with newlines so that four lines compare as one string.
            String print = String.join("\n", lines);
            String lastKey = blockKey(at);
            // The joined four lines are compared with the last text painted on this block, so an
            // unchanged sign gets no block update on each refresh.
            if (!print.equals(painted.get(lastKey))) {
                painted.put(lastKey, print);
                for (int i = 0; i < 4; i++) {
                    Component component = Text.of(lines[i]);
                    state.getSide(Side.FRONT).line(i, component);
                    state.getSide(Side.BACK).line(i, component);
                }
                // update(true, false) forces the write without applying physics.
                state.update(true, false);
            }

            // Optional block behind the sign that follows the status.
            if (main != null) {
                // The block behind is checked on every refresh, independent of the painted cache.
                // paintBehind skips it when the material already matches.
                String blockMaterial = main.getString("signs.block-behind." + status.name(), null);
                if (blockMaterial != null) paintBehind(state, blockMaterial);
            }
        }
    }

    /** The dynamic status line, by state (used when the template is absent). */
    private String statusLine(Match match, MatchState status) {
        // A null match always arrives together with WAITING, so the other branches can read the
        // match directly.
        return switch (status) {
            case WAITING -> match == null ? "&aLIBERA"
                    : "&a" + match.playerCount() + "&7/&a" + match.maxPlayers() + " &fATTESA";
            case COUNTDOWN -> "&e" + match.countdownSeconds() + "s &fVIA";
            case PREPARING, RUNNING -> "&c" + match.aliveCount() + " &fVIVI";
            case ENDING, RESETTING -> "&8RESET";
        };
    }

    /** All the dynamic tokens of a sign line. */
    private String fillSign(String line, Match match, JoinSign sign) {
        // Lines without '%' hold no tokens, so the lookups below are skipped.
        if (line.indexOf('%') < 0) return line; // fast path for the static lines
        GameMode mode = core.games().get(sign.game());
        MatchState status = match == null ? MatchState.WAITING : match.state();
        ArenaSpec spec = match != null ? match.arena().spec() : specOf(sign);
        int players = match == null ? 0 : match.playerCount();
        // Limits come from the match, otherwise from the arena spec, otherwise 0.
        int max = match != null ? match.maxPlayers() : (spec == null ? 0 : spec.maxPlayers());
        int min = match != null ? match.minPlayers() : (spec == null ? 0 : spec.minPlayers());
        int alive = match == null ? 0 : match.aliveCount();
        String clock = switch (status) {
            // During the countdown the clock shows the seconds left to the start.
            case COUNTDOWN -> match.countdownSeconds() + "s";
            case PREPARING, RUNNING -> TimeUtil.clock(match.elapsed());
            default -> "-";
        };
        String state = core.messages().string(
                "state." + status.name().toLowerCase(Locale.ROOT));
        return line
                .replace("%game_name%", mode == null ? sign.game() : core.games().displayName(mode))
                .replace("%game_short%", mode == null ? sign.game() : mode.shortName())
                .replace("%game_id%", sign.game())
                .replace("%arena_name%", sign.arena() == null
                        ? core.messages().string("sign.any-arena")
                        : (match != null ? match.arena().id() : sign.arena()))
                .replace("%players%", String.valueOf(players))
                .replace("%max%", String.valueOf(max))
                .replace("%min%", String.valueOf(min))
                .replace("%free%", String.valueOf(Math.max(0, max - players)))
                .replace("%alive%", String.valueOf(alive))
                .replace("%spectators%", match == null ? "0" : String.valueOf(match.spectators().size()))
                .replace("%countdown%", match == null ? "0" : String.valueOf(match.countdownSeconds()))
                .replace("%time%", clock)
                .replace("%time_left%", match == null ? "-" : TimeUtil.clock(match.remaining()))
                .replace("%state_name%", state)
                .replace("%state%", match == null ? "LIBERA" : status.name());
    }

    /** The spec of the arena behind a sign: the named one, or the first ready arena of the game. */
    private ArenaSpec specOf(JoinSign sign) {
        if (sign.arena() != null) {
            Arena arena = core.arenas().get(sign.game(), sign.arena());
            return arena == null ? null : arena.spec();
        }
        // This picks the first READY arena in the order arenas().of returns them.
        for (Arena arena : core.arenas().of(sign.game())) {
            if (arena.state() == Arena.State.READY) return arena.spec();
        }
        return null;
    }

    /** Paints the block behind a wall sign with the status material. */
    private void paintBehind(Sign state, String materialName) {
        Material material = Effects.material(materialName);
        if (material == null) return;
        try {
            BlockData data = state.getBlockData();
            // Only wall signs have a block behind them; standing signs are left alone.
            if (!(data instanceof WallSign wall)) return;
            Block behind = state.getBlock().getRelative(wall.getFacing().getOppositeFace());
            // Physics is off, and the block is only set when its type differs, to avoid needless
            // block updates.
            if (behind.getType() != material) behind.setType(material, false);
        } catch (Exception ignored) {
            // best-effort cosmetic update
        }
    }

    /** The match behind a sign: the fullest match, restricted to the sign's arena if set. */
    private Match bestMatch(JoinSign sign) {
        Match best = null;
        for (Match match : core.matches().of(sign.game())) {
            // Arena ids are matched ignoring case.
            if (sign.arena() != null && !match.arena().id().equalsIgnoreCase(sign.arena())) continue;
            // The strict comparison keeps the earlier match on a tie in player count.
            if (best == null || match.playerCount() > best.playerCount()) best = match;
        }
        return best;
    }

    private static final String MAIN_LOBBY = "main";

    public int signCount() {
        return signs.size();
    }
}
