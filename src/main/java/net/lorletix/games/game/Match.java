package net.lorletix.games.game;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.ArenaSpec;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.Sections;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.core.util.Vec3i;
import net.lorletix.games.game.kit.Ability;
import net.lorletix.games.game.mob.ArenaMobs;
import net.lorletix.games.game.snapshot.PlayerSnapshot;
import net.lorletix.games.game.team.MatchTeam;
import net.lorletix.games.game.team.TeamAssigner;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The context of a single game.
 *
 * <p>Subclasses override the {@code on*} hooks for anything beyond the standard
 * rules. Every hook runs through {@link #safely} / {@link #safelyGet}: a failing
 * hook is reported and the match ends as aborted instead of the error escaping.
 */
public abstract class Match {

    /** Why a player left the match. */
    public enum QuitReason {
        /** Chose to leave. */
        COMMAND,
        /** Connection lost. */
        DISCONNECT,
        /** Kicked from the server. */
        KICKED,
        /** The match reached its end. */
        MATCH_ENDED,
        /** The server is stopping. */
        SERVER_STOP
    }

    /** What happens when a player dies. */
    public enum DeathPolicy {
        /** Respawn after a delay. */
        RESPAWN,
        /** Eliminated for the rest of the match. */
        ELIMINATE,
        /** Lose a life; respawn while lives remain. */
        LIVES,
        /** The mode handles it itself in {@link #onDeath}, which is called before this. */
        CUSTOM
    }

    /** One scheduled match event, due at a number of seconds elapsed. */
    protected record ScheduledEvent(int atSeconds, String type, ConfigurationSection options) {
    }

    /** Health (three hearts) at or below which a hit fires a kit's ON_LOW_HEALTH abilities. */
    private static final double LOW_HEALTH = 6.0;

    protected final GamesCore core;
    private final long id;
    private final GameMode mode;
    private final Arena arena;
    private final MatchWorld world;

    private MatchState state = MatchState.WAITING;
    private final List<MatchPlayer> participants = new ArrayList<>();
    private final Map<String, MatchTeam> teams = new LinkedHashMap<>();

    /**
     * ticks counts every tick since creation; stateTicks restarts at each state change and drives
     * the per-state cadences.
     */
    private int ticks;
    private int stateTicks;
    private int countdownSeconds;
    /**
     * Zero means not started, and elapsed() returns zero until then.
     */
    private long startedAt;
    private long endedAt;
    private MatchResult result;
    private boolean winCheckDirty;
    private boolean graceActive;

    private final List<ScheduledEvent> scheduledEvents = new ArrayList<>();
    private int nextEventIndex;

    /** The arena's mobs. */
    private final ArenaMobs mobs;

    protected Match(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        this.core = core;
        this.mode = mode;
        this.arena = arena;
        this.world = world;
        this.id = id;
        this.mobs = new ArenaMobs(core, this);
    }

    // --- access -------------------------------------------------------------

    /** The mobs of this match. */
    public ArenaMobs mobs() {
        return mobs;
    }

    public GamesCore core() {
        return core;
    }

    public long id() {
        return id;
    }

    public GameMode mode() {
        return mode;
    }

    public Arena arena() {
        return arena;
    }

    public MatchWorld world() {
        return world;
    }

    public MatchState state() {
        return state;
    }

    public MatchResult result() {
        return result;
    }

    public int ticks() {
        return ticks;
    }

    /** Seconds left on the countdown, 0 outside the countdown. */
    public int countdownSeconds() {
        // Clamped, because countdownSeconds only resets when the countdown restarts.
        return state == MatchState.COUNTDOWN ? Math.max(0, countdownSeconds) : 0;
    }

    public long startedAt() {
        return startedAt;
    }

    public String gameId() {
        return mode.id();
    }

    public World bukkitWorld() {
        return world == null ? null : world.world();
    }

    /** Time since the match started, frozen once it ended. */
    public Duration elapsed() {
        if (startedAt == 0L) {
            return Duration.ZERO;
        }
        long end = endedAt > 0L ? endedAt : System.currentTimeMillis();
        return Duration.ofMillis(end - startedAt);
    }

    /** Time left before the match times out. */
    public Duration remaining() {
        Duration max = settingDuration("max-duration", Duration.ofMinutes(20));
        Duration used = elapsed();
        // Never negative; past the limit the result is zero.
        return used.compareTo(max) >= 0 ? Duration.ZERO : max.minus(used);
    }

    /**
     * Resolves a setting, arena first then game file.
     */
    protected int settingInt(String key, int fallback) {
        return core.configs().resolveInt(arena.spec().file().raw(), mode.id(), key, fallback);
    }

    protected boolean settingBool(String key, boolean fallback) {
        return core.configs().resolveBool(arena.spec().file().raw(), mode.id(), key, fallback);
    }

    protected String settingString(String key, String fallback) {
        return core.configs().resolveString(arena.spec().file().raw(), mode.id(), key, fallback);
    }

    protected Duration settingDuration(String key, Duration fallback) {
        return core.configs().resolveDuration(arena.spec().file().raw(), mode.id(), key, fallback);
    }

    /**
     * Resolves a numeric setting. Defaults when absent or malformed.
     */
    protected double settingDouble(String key, double fallback) {
        // Blank or unparseable values give the fallback. For example "1.5" gives 1.5 and "abc"
        // gives the fallback.
        String raw = settingString(key, null);
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** Resolves a list setting as raw strings: the arena file first, then the game file, then the main file. */
    protected List<String> settingList(String key) {
        ConfigFile arenaFile = arena.spec().file();
        // An empty arena list counts as absent and falls through to the game file, so an arena
        // cannot clear an inherited list.
        if (arenaFile != null && arenaFile.contains(key)) {
            List<String> own = arenaFile.getStringList(key);
            if (!own.isEmpty()) {
                return own;
            }
        }
        ConfigFile gameFile = core.configs().game(mode.id());
        if (gameFile != null) {
            List<String> own = gameFile.getStringList(key);
            if (!own.isEmpty()) {
                return own;
            }
        }
        ConfigFile main = core.configs().main();
        return main == null ? List.of() : main.getStringList(key);
    }

    /**
     * The online players of this match, as a new list. A player who
     * disconnected is not included.
     */
    public List<Player> players() {
        // A fresh list, so callers may change it freely.
        List<Player> out = new ArrayList<>(participants.size());
        for (MatchPlayer participant : participants) {
            Player player = participant.player();
            if (player != null && player.isOnline()) {
                out.add(player);
            }
        }
        return out;
    }

    /** Raw access to a section of the game file, for setups that are hard to express as flat keys. */
    protected ConfigurationSection gameSection(String path) {
        ConfigFile file = core.configs().game(mode.id());
        return file == null ? null : file.section(path);
    }

    public List<MatchPlayer> participants() {
        // This is the live list, not a copy. leave() removes from it, so loops that may call
        // leave() go over a copy, as reset() does.
        return participants;
    }

    public List<MatchPlayer> alive() {
        List<MatchPlayer> out = new ArrayList<>();
        for (MatchPlayer player : participants) {
            if (player.isAlive()) {
                out.add(player);
            }
        }
        return out;
    }

    public List<MatchPlayer> playing() {
        List<MatchPlayer> out = new ArrayList<>();
        for (MatchPlayer player : participants) {
            if (player.isPlaying()) {
                out.add(player);
            }
        }
        return out;
    }

    public List<MatchPlayer> spectators() {
        List<MatchPlayer> out = new ArrayList<>();
        for (MatchPlayer player : participants) {
            if (player.isSpectating()) {
                out.add(player);
            }
        }
        return out;
    }

    public int aliveCount() {
        return alive().size();
    }

    /**
     * Counts everyone not spectating, whether online, alive or not.
     */
    public int playerCount() {
        int count = 0;
        for (MatchPlayer player : participants) {
            if (!player.isSpectating()) {
                count++;
            }
        }
        return count;
    }

    public MatchPlayer of(Player player) {
        return of(player.getUniqueId());
    }

    public MatchPlayer of(UUID uuid) {
        for (MatchPlayer participant : participants) {
            if (participant.uuid().equals(uuid)) {
                return participant;
            }
        }
        return null;
    }

    public boolean contains(Player player) {
        return of(player) != null;
    }

    public int minPlayers() {
        // Never below 1, so an empty match never starts a countdown.
        return Math.max(1, arena.spec().minPlayers());
    }

    public int maxPlayers() {
        return arena.spec().maxPlayers();
    }

    public boolean isFull() {
        return playerCount() >= maxPlayers();
    }

    public boolean canJoin() {
        return state.joinable() && !isFull();
    }

    public Map<String, MatchTeam> teams() {
        return teams;
    }

    public MatchTeam team(String id) {
        // Team ids are stored upper-cased, so lookups ignore case.
        return id == null ? null : teams.get(id.toUpperCase(Locale.ROOT));
    }

    public List<MatchTeam> aliveTeams() {
        List<MatchTeam> out = new ArrayList<>();
        for (MatchTeam team : teams.values()) {
            if (!team.eliminated() && team.hasAlive()) {
                out.add(team);
            }
        }
        return out;
    }

    public boolean isSolo() {
        return arena.spec().teamSize() <= 1;
    }

    // --- joining and leaving --------------------------------------------------

    /**
     * Brings a player into this match.
     *
     * @param asSpectator true to watch instead of playing,
     *                    false to take a seat
     * @return false when the match refused them
     */
    public boolean join(Player player, boolean asSpectator) {
        MatchPlayer existing = of(player);
        if (existing != null) {
            // Reconnecting after a disconnect.
            if (existing.status() == MatchPlayer.Status.OFFLINE) {
                return rejoin(player, existing);
            }
            return false;
        }

        // Spectators skip the capacity and joinable-state checks, so they can enter a full or
        // running match.
        if (!asSpectator && !canJoin()) {
            return false;
        }

        MatchPlayer participant = new MatchPlayer(player.getUniqueId(), player.getName());
        participants.add(participant);

        // Anyone joining once the match is in progress becomes a spectator, even if they asked to
        // play.
        if (!asSpectator && !state.inProgress()) {
            participant.status(MatchPlayer.Status.WAITING);
            // Taken before the waiting lobby clears the player, as for spectators below.
            participant.snapshot(PlayerSnapshot.take(player));
            sendToWaitingLobby(player);
            core.lobby().giveWaitingItems(this, player);
            broadcast("match.player-joined", "player", player.getName(),
                    "players", playerCount(), "max", maxPlayers());
            playSound(settingString("sounds.join", "entity.experience_orb.pickup"), 1f, 1.2f);
        } else {
            participant.status(MatchPlayer.Status.SPECTATOR);
            // The snapshot is taken before clearing, so leave() can restore the player's own state
            // afterwards.
            participant.snapshot(PlayerSnapshot.take(player));
            PlayerSnapshot.clear(player);
            core.spectators().enter(this, participant);
        }

        safely("join", () -> onPlayerJoin(participant));
        core.hud().attach(this, player);
        // The new player already counts here, so their join can start the countdown.
        checkCountdown();
        return true;
    }

    /** Re-attaches a disconnected player to their match. */
    private boolean rejoin(Player player, MatchPlayer participant) {
        // This is the same "allow-rejoin" window that handleDisconnect uses to decide whether to
        // keep the seat.
        Duration window = settingDuration("allow-rejoin", Duration.ofSeconds(60));
        if (!participant.canRejoin(window.toMillis())) {
            return false;
        }
        participant.markReconnected(state.inProgress() ? MatchPlayer.Status.ALIVE : MatchPlayer.Status.WAITING);
        core.hud().attach(this, player);
        // A rejoining player without a team is sent to the waiting lobby even while the match
        // runs.
        if (state.inProgress() && participant.team() != null) {
            // Back alive as after a respawn, also for one who left while waiting to respawn.
            player.setGameMode(org.bukkit.GameMode.SURVIVAL);
            Location spawn = participant.team().nextSpawn(bukkitWorld());
            if (spawn != null) {
                player.teleport(spawn);
            }
            core.kits().give(this, participant);
        } else {
            sendToWaitingLobby(player);
        }
        broadcast("match.player-rejoined", "player", player.getName());
        return true;
    }

    /**
     * Removes a player from the match - the one cleanup path all exits go through.
     */
    public void leave(MatchPlayer participant, QuitReason reason) {
        if (participant == null) {
            return;
        }
        Player player = participant.player();
        // Captured before removal, because the broadcasts at the end depend on whether they were
        // playing.
        boolean wasPlaying = participant.isPlaying();

        // Removed first, so the counts in the broadcasts below exclude the leaver and the leaver
        // does not receive them.
        participants.remove(participant);
        if (participant.team() != null) {
            participant.team().remove(participant);
        }

        if (player != null && player.isOnline()) {
            core.hud().detach(player);
            core.spectators().leave(player);
            // The snapshot is restored before the teleport. Without a lobby for the mode, the
            // player goes back to where the snapshot was taken.
            if (participant.snapshot() != null) {
                participant.snapshot().restore(player);
            }
            if (reason != QuitReason.SERVER_STOP) {
                Location back = core.lobby().lobbyFor(mode.id());
                if (back != null) {
                    player.teleport(back);
                } else if (participant.snapshot() != null) {
                    player.teleport(participant.snapshot().location());
                }
            }
        }

        safely("quit", () -> onPlayerQuit(participant, reason));

        // The MATCH_ENDED and SERVER_STOP exits come from reset or shutdown, which remove
        // everyone. There are no per-player broadcasts, stats or win checks for them.
        if (reason == QuitReason.MATCH_ENDED || reason == QuitReason.SERVER_STOP) {
            return;
        }
        if (state == MatchState.WAITING || state == MatchState.COUNTDOWN) {
            broadcast("match.player-left", "player", participant.name(),
                    "players", playerCount(), "max", maxPlayers());
            checkCountdown();
        } else if (wasPlaying) {
            broadcast("match.player-quit", "player", participant.name());
            core.stats().record(participant.uuid(), mode.id(), "quits", 1);
            markWinCheckDirty();
        }
    }

    public void leave(Player player, QuitReason reason) {
        leave(of(player), reason);
    }

    /**
     * Handles a disconnect, keeping the seat when the mode allows it.
     */
    public void handleDisconnect(Player player) {
        MatchPlayer participant = of(player);
        if (participant == null) {
            return;
        }
        Duration window = settingDuration("allow-rejoin", Duration.ofSeconds(60));
        // The seat is kept only mid-match, for a playing participant with auto-rejoin on, and when
        // the rejoin window is non-zero. All other cases go through a full leave.
        if (state.inProgress() && participant.isPlaying() && !window.isZero()
                && core.profiles().setting(player.getUniqueId(), "auto-rejoin", true)) {
            participant.markDisconnected();
            broadcast("match.player-disconnected", "player", participant.name(),
                    "time", TimeUtil.format(window));
            // A disconnected player may change who is left, so the win condition is checked again.
            markWinCheckDirty();
        } else {
            leave(participant, QuitReason.DISCONNECT);
        }
    }

    private void sendToWaitingLobby(Player player) {
        Location lobby = waitingLobby();
        if (lobby != null) {
            player.teleport(lobby);
        }
        player.setGameMode(org.bukkit.GameMode.ADVENTURE);
        PlayerSnapshot.clear(player);
    }

    /** The place waiting players stand: the LOBBY_SPAWN marker, else the main lobby. */
    public Location waitingLobby() {
        if (world != null && world.world() != null) {
            Marker marker = world.markers().first(MarkerType.LOBBY_SPAWN);
            if (marker != null) {
                return marker.toStandLocation(world.world());
            }
        }
        return core.lobby().lobbyLocation();
    }

    // --- lifecycle ------------------------------------------------------------

    private void checkCountdown() {
        if (state == MatchState.WAITING && playerCount() >= minPlayers()) {
            beginCountdown();
        } else if (state == MatchState.COUNTDOWN && playerCount() < minPlayers()) {
            state(MatchState.WAITING);
            countdownSeconds = 0;
            broadcast("match.countdown-cancelled",
                    "missing", minPlayers() - playerCount());
        }
    }

    private void beginCountdown() {
        state(MatchState.COUNTDOWN);
        countdownSeconds = (int) settingDuration("countdown", Duration.ofSeconds(30)).getSeconds();
        broadcast("match.countdown-started", "time", countdownSeconds);
    }

    /** Cuts the countdown to a single second. */
    public void forceStart() {
        // Setting 1 makes the next one-second step of tickCountdown reach zero and prepare.
        // Calling state() restarts stateTicks and fires a state change even when already counting
        // down.
        if (state == MatchState.WAITING || state == MatchState.COUNTDOWN) {
            countdownSeconds = 1;
            state(MatchState.COUNTDOWN);
        }
    }

    /**
     * Every transition goes through here, so stateTicks and the state listeners always agree with
     * the state.
     */
    private void state(MatchState next) {
        MatchState previous = state;
        state = next;
        stateTicks = 0;
        core.matches().fireStateChange(this, previous, next);
    }

    /**
     * Prepare: fix the teams, snapshot and teleport everyone, hand out kits, and
     * begin the match a second later.
     */
    private void prepare() {
        state(MatchState.PREPARING);
        startedAt = System.currentTimeMillis();
        arena.recordPlay();
        buildTeams();
        TeamAssigner.assign(core, this);
        core.hud().refreshTeams(this);

        for (MatchPlayer participant : new ArrayList<>(participants)) {
            Player player = participant.player();
            if (player == null || participant.isSpectating()) {
                continue;
            }
            // An existing snapshot is kept, so the state captured earlier is the one restored on
            // leave.
            if (participant.snapshot() == null) {
                participant.snapshot(PlayerSnapshot.take(player));
            }
            PlayerSnapshot.clear(player);
            player.setGameMode(org.bukkit.GameMode.SURVIVAL);
            participant.status(MatchPlayer.Status.ALIVE);
            participant.lives(settingInt("lives", 1));
            Location spawn = spawnFor(participant);
            if (spawn != null) {
                player.teleport(spawn);
            }
            // Frozen and invulnerable until the match begins.
            player.setWalkSpeed(0f);
            player.setInvulnerable(true);
        }

        loadScheduledEvents();
        safely("mobs", mobs::load);
        safely("prepare", this::onPrepare);
        // Kits are handed out after onPrepare, so teams and spawns set up by the mode are already
        // in place.
        core.kits().giveAll(this);

        core.scheduler().later(20L, this::begin);
    }

    private void begin() {
        // The match may have ended or aborted during the one-second delay, for example through a
        // failing prepare hook. In that case the delayed start does nothing.
        if (state != MatchState.PREPARING) {
            return;
        }
        state(MatchState.RUNNING);
        // startedAt is set again here, so elapsed(), max-duration, the grace period and scheduled
        // events all count from the start of RUNNING. The one-second prepare delay is not
        // included.
        startedAt = System.currentTimeMillis();
        Duration grace = settingDuration("grace-period", Duration.ofSeconds(10));
        graceActive = !grace.isZero();

        for (MatchPlayer participant : playing()) {
            Player player = participant.player();
            if (player == null) {
                continue;
            }
            // 0.2 is Bukkit's default walk speed.
            player.setWalkSpeed(0.2f);
            player.setInvulnerable(false);
        }

        broadcast("match.start");
        playSound(settingString("sounds.start", "entity.ender_dragon.growl"), 1f, 1f);
        safely("mobs", mobs::spawnAll);
        safely("start", this::onStart);
        // A first check catches matches that are already decided at the start, such as a single
        // team.
        markWinCheckDirty();
    }

    /**
     * Ends the match. Ranking, rewards and records are done here, once.
     */
    public void end(MatchResult outcome) {
        // end() runs once. A second call, including one from a hook failing during ending, is
        // ignored and the first result stands.
        if (state == MatchState.ENDING || state == MatchState.RESETTING) {
            return;
        }
        result = outcome == null ? MatchResult.draw("no outcome") : outcome;
        // A free-for-all mode goes by player: its palette team of one names no winner.
        if (mode.freeForAll() && result.winningTeam() != null && result.winningTeam().size() == 1) {
            result = MatchResult.playersWin(result.winners());
        }
        // A non-zero endedAt freezes elapsed() at this moment for the HUD and for rewards.
        endedAt = System.currentTimeMillis();
        // The state is set to ENDING before any hook runs, so failures inside the hooks below are
        // reported but do not call end() again.
        state(MatchState.ENDING);

        // Ranking runs before rewards and stats so they see final placements. Only players still
        // playing are ranked here; eliminated players keep the place they got when they went out.
        rankPlayers();
        safely("mobs", mobs::clear);
        safely("end", () -> onEnd(result));

        for (MatchPlayer participant : participants) {
            Player player = participant.player();
            if (player == null) {
                continue;
            }
            boolean won = result.won(participant);
            core.messages().send(player, won ? "match.victory" : "match.defeat",
                    "winner", result.winnerName());
            // Spectators until the match resets.
            player.setGameMode(org.bukkit.GameMode.SPECTATOR);
            if (won) {
                safely("cosmetic", () -> core.cosmetics().onWin(this, participant));
            }
        }

        core.rewards().award(this, result);
        core.stats().finish(this, result);
        safely("ranked", () -> core.ranked().apply(this, result));
        core.matches().fireEnd(this, result);
    }

    /**
     * Ends a match that could not run properly, as aborted.
     */
    public void abort(String reason) {
        end(MatchResult.aborted(reason));
    }

    /**
     * Everyone leaves over a copy of the list, since leave() removes from participants.
     */
    private void reset() {
        state(MatchState.RESETTING);
        for (MatchPlayer participant : new ArrayList<>(participants)) {
            leave(participant, QuitReason.MATCH_ENDED);
        }
        core.matches().close(this);
    }

    /**
     * The per-tick driver. Called by the match manager; not for game code.
     */
    public final void tick() {
        ticks++;
        stateTicks++;
        switch (state) {
            case WAITING -> tickWaiting();
            case COUNTDOWN -> tickCountdown();
            case RUNNING -> tickRunning();
            case ENDING -> tickEnding();
            default -> { }
        }
        // The HUD refreshes every 10 ticks counted within the current state, so a state change
        // restarts that cadence.
        if (stateTicks % 10 == 0) {
            core.hud().update(this);
        }
    }

    private void tickWaiting() {
        // 100 ticks, every five seconds while anyone is waiting.
        if (stateTicks % 100 == 0 && !participants.isEmpty()) {
            broadcastActionBar("match.waiting-for-players",
                    "missing", Math.max(0, minPlayers() - playerCount()));
        }
    }

    private void tickCountdown() {
        if (stateTicks % 20 != 0) {
            return;
        }
        // A full match shortens the countdown.
        if (isFull()) {
            int shortened = (int) settingDuration("countdown-full", Duration.ofSeconds(10)).getSeconds();
            if (countdownSeconds > shortened) {
                countdownSeconds = shortened;
            }
        }
        countdownSeconds--;
        if (countdownSeconds <= 0) {
            prepare();
            return;
        }
        // From a 30-second countdown, messages appear at 20, 15, 10 and 5 down to 1. The start
        // value itself is announced by beginCountdown.
        if (countdownSeconds <= 5 || countdownSeconds % 10 == 0 || countdownSeconds == 15) {
            broadcast("match.countdown", "time", countdownSeconds);
        }
        if (countdownSeconds <= 5) {
            for (MatchPlayer participant : participants) {
                Player player = participant.player();
                if (player != null) {
                    core.messages().send(player, "match.countdown-title",
                            "time", countdownSeconds);
                }
            }
        }
    }

    private void tickRunning() {
        // The time limit ends the match.
        if (elapsed().compareTo(settingDuration("max-duration", Duration.ofMinutes(20))) >= 0) {
            // The timeout is checked first and returns at once, so nothing else runs on the tick
            // the limit is reached. A null from onTimeout, whether returned or caused by a
            // failure, becomes a plain timeout.
            MatchResult onClock = safelyGet("timeout", this::onTimeout);
            end(onClock == null ? MatchResult.timeout() : onClock);
            return;
        }

        if (graceActive) {
            Duration grace = settingDuration("grace-period", Duration.ofSeconds(10));
            if (elapsed().compareTo(grace) >= 0) {
                graceActive = false;
                broadcast("match.grace-over");
            }
        }

        tickScheduledEvents();
        safely("mobs", mobs::tick);
        safely("cosmetic", () -> {
            core.cosmetics().tickTrails(this, ticks);
            if (ticks % 2 == 0) {
                core.cosmetics().tickProjectiles(this);
            }
        });
        safely("tick", () -> onTick(ticks));
        safely("abilities", () -> {
            for (MatchPlayer participant : alive()) {
                core.kits().useAbilities(this, participant, Ability.Trigger.PERIODIC, null, null);
            }
        });

        // The flag is cleared before the check, so a hook that marks it dirty again during
        // checkWin gets a fresh check on the next tick. Several deaths in one tick are coalesced
        // into one check.
        if (winCheckDirty) {
            winCheckDirty = false;
            MatchResult outcome = safelyGet("checkWin", this::checkWin);
            if (outcome != null) {
                end(outcome);
            } else if (playing().isEmpty()) {
                // Nobody left to win and nothing decided it: abort rather than
                // leave the world running forever.
                end(MatchResult.aborted("no player left"));
            }
        }
    }

    private void tickEnding() {
        // The winners' victory dance, once a second.
        if (stateTicks % 20 == 0 && result != null) {
            safely("cosmetic", () -> {
                for (MatchPlayer participant : participants) {
                    if (result.won(participant)) {
                        core.cosmetics().tickVictoryDance(this, participant);
                    }
                }
            });
        }
        Duration length = settingDuration("end-duration", Duration.ofSeconds(10));
        // end-duration is turned into ticks. For example, 10 seconds is 200 ticks after ENDING
        // began.
        if (stateTicks >= TimeUtil.ticks(length)) {
            reset();
        }
    }

    /**
     * Re-evaluates the win condition on the next tick. Cheap to call, so hooks
     * can do it freely.
     */
    public void markWinCheckDirty() {
        winCheckDirty = true;
    }

    // --- scheduled events -----------------------------------------------------

    private void loadScheduledEvents() {
        scheduledEvents.clear();
        nextEventIndex = 0;
        // The arena's "rules.events" list replaces the game's "events" list as a whole. The game
        // list is used only when the arena list is empty, and the two are never merged.
        List<?> arenaEvents = arena.spec().file().getMapList("rules.events");
        List<?> source = arenaEvents.isEmpty()
                ? (core.configs().game(mode.id()) == null ? List.of() : core.configs().game(mode.id()).getMapList("events"))
                : arenaEvents;
        for (Object raw : source) {
            if (!(raw instanceof Map<?, ?> map)) {
                continue;
            }
            Duration at = TimeUtil.parse(String.valueOf(map.get("at")));
            String type = map.get("type") == null ? null : String.valueOf(map.get("type"));
            if (at == null || type == null) {
                continue;
            }
            // The time is truncated to whole seconds, and the type is upper-cased so that
            // runScheduledEvent matches it regardless of case.
            scheduledEvents.add(new ScheduledEvent((int) at.getSeconds(),
                    type.toUpperCase(Locale.ROOT), Sections.of(map)));
        }
        // The sort keeps the configured order of events that share the same second.
        scheduledEvents.sort(Comparator.comparingInt(ScheduledEvent::atSeconds));
    }

    private void tickScheduledEvents() {
        if (nextEventIndex >= scheduledEvents.size()) {
            return;
        }
        // This uses the match-wide tick counter, not stateTicks, so the check falls on every
        // twentieth tick since creation.
        if (ticks % 20 != 0) {
            return; // one check a second
        }
        long seconds = elapsed().getSeconds();
        // Every event already due fires in the same pass. Events sharing a second, or ones that
        // came due between checks, all run at once.
        while (nextEventIndex < scheduledEvents.size()
                && scheduledEvents.get(nextEventIndex).atSeconds() <= seconds) {
            // The index advances before the event runs, so a failing event is never retried.
            ScheduledEvent event = scheduledEvents.get(nextEventIndex++);
            safely("event:" + event.type(), () -> runScheduledEvent(event));
        }
    }

    /** Runs one scheduled event - the built-ins first, the game's own keys second. */
    protected void runScheduledEvent(ScheduledEvent event) {
        switch (event.type()) {
            case "BROADCAST" -> broadcastRaw(event.options().getString("message", ""));
            case "SOUND" -> playSound(event.options().getString("sound", ""), 1f, 1f);
            case "END" -> {
                String outcome = event.options().getString("outcome", "DRAW");
                // Any outcome other than DRAW, in any case, ends the match as a timeout.
                end("DRAW".equalsIgnoreCase(outcome)
                        ? MatchResult.draw("evento programmato") : MatchResult.timeout());
            }
            case "BORDER_SHRINK" -> {
                World w = bukkitWorld();
                if (w == null) {
                    return;
                }
                double target = event.options().getDouble("to", 100);
                Duration over = TimeUtil.parseOr(event.options().getString("over", "60s"), Duration.ofSeconds(60));
                w.getWorldBorder().setSize(target, over.getSeconds());
                broadcast("match.event.border-shrink", "size", (int) target);
            }
            case "SUDDEN_DEATH" -> {
                World w = bukkitWorld();
                if (w != null) {
                    w.setGameRule(GameRule.NATURAL_REGENERATION, false);
                }
                broadcast("match.event.sudden-death");
            }
            case "EFFECT" -> {
                PotionEffectType type = Effects.effect(event.options().getString("effect", ""));
                if (type == null) {
                    return;
                }
                int duration = TimeUtil.ticksInt(TimeUtil.parseOr(event.options().getString("duration", "30s"),
                        Duration.ofSeconds(30)));
                int amplifier = event.options().getInt("amplifier", 0);
                for (MatchPlayer participant : playing()) {
                    Player player = participant.player();
                    if (player != null) {
                        player.addPotionEffect(new PotionEffect(type, duration, amplifier));
                    }
                }
            }
            case "RUN_COMMAND" -> {
                String cmd = event.options().getString("command", "");
                if (!cmd.isBlank()) {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                }
            }
            default -> onScheduledEvent(event);
        }
    }

    /** The event name for the HUD placeholder; empty once nothing is left. */
    public String nextEventName() {
        if (nextEventIndex >= scheduledEvents.size()) {
            return "";
        }
        return scheduledEvents.get(nextEventIndex).type().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /** The remaining time to the next event, as a clock. */
    public String nextEventTime() {
        if (nextEventIndex >= scheduledEvents.size()) {
            return "";
        }
        long left = scheduledEvents.get(nextEventIndex).atSeconds() - elapsed().getSeconds();
        return TimeUtil.clock(Duration.ofSeconds(Math.max(0, left)));
    }

    // --- teams ----------------------------------------------------------------

    private void buildTeams() {
        teams.clear();
        ArenaSpec spec = arena.spec();
        List<String> ids = spec.teamIds();
        for (String teamId : ids) {
            ArenaSpec.TeamSpec declared = spec.teams().get(teamId);
            String display = declared == null ? teamId : declared.displayName();
            String colour = spec.colorOf(teamId);
            int size = declared == null ? spec.teamSize() : declared.size();
            teams.put(teamId.toUpperCase(Locale.ROOT),
                    new MatchTeam(teamId.toUpperCase(Locale.ROOT), display, colour, Math.max(1, size)));
        }
        // A TEAM_SPAWN marker goes to the team it names. Without a parameter, or naming no known
        // team, it goes to the first team that has no spawn yet. If every team has one, the marker
        // is dropped.
        for (Marker marker : world.markers().of(MarkerType.TEAM_SPAWN)) {
            MatchTeam team = marker.hasParameter() ? team(marker.parameter()) : null;
            if (team == null) {
                for (MatchTeam candidate : teams.values()) {
                    if (candidate.spawns().isEmpty()) {
                        team = candidate;
                        break;
                    }
                }
            }
            if (team != null) {
                team.addSpawn(marker);
            }
        }
        if (teams.isEmpty() || world.markers().has(MarkerType.PLAYER_SPAWN)) {
            attachFreeForAllSpawns();
        }
    }

    /** Spreads the unlabelled PLAYER_SPAWN markers over the teams that have no spawn yet. */
    private void attachFreeForAllSpawns() {
        List<Marker> spawns = world.markers().of(MarkerType.PLAYER_SPAWN);
        if (spawns.isEmpty()) {
            return;
        }
        int index = 0;
        for (MatchTeam team : teams.values()) {
            if (!team.spawns().isEmpty()) {
                continue;
            }
            // Markers are handed out round-robin. Three spawnless teams and two markers give team
            // one marker 0, team two marker 1 and team three marker 0.
            team.addSpawn(spawns.get(index % spawns.size()));
            index++;
        }
    }

    /**
     * The fallback order is team spawn, then the first PLAYER_SPAWN, then CENTER, then the world
     * spawn. The result is null only without a loaded world.
     */
    public Location spawnFor(MatchPlayer participant) {
        World w = bukkitWorld();
        if (w == null) {
            return null;
        }
        if (participant.team() != null) {
            Location spawn = participant.team().nextSpawn(w);
            if (spawn != null) {
                return spawn;
            }
        }
        Marker fallback = world.markers().first(MarkerType.PLAYER_SPAWN);
        if (fallback == null) {
            fallback = world.markers().first(MarkerType.CENTER);
        }
        return fallback == null ? w.getSpawnLocation() : fallback.toStandLocation(w);
    }

    /** Where spectators hover over the match. */
    public Location spectatorSpawn() {
        World w = bukkitWorld();
        if (w == null) {
            return core.lobby().lobbyLocation();
        }
        Marker marker = world.markers().first(MarkerType.SPECTATOR_SPAWN);
        if (marker == null) {
            marker = world.markers().first(MarkerType.CENTER);
        }
        // Eight blocks above the chosen marker.
        return marker == null ? w.getSpawnLocation() : marker.toStandLocation(w).add(0, 8, 0);
    }

    public Location center() {
        World w = bukkitWorld();
        if (w == null) {
            return null;
        }
        Marker marker = world.markers().first(MarkerType.CENTER);
        return marker == null ? w.getSpawnLocation() : marker.toStandLocation(w);
    }

    // --- death ---------------------------------------------------------------

    /** Records a death, credits the killer and applies the mode's death policy. */
    public void handleDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        // Only playing victims count, so a second death report for someone already dead or out is
        // ignored.
        if (victim == null || !victim.isPlaying()) {
            return;
        }
        victim.addDeath();
        victim.status(MatchPlayer.Status.DEAD);
        core.stats().record(victim.uuid(), mode.id(), "deaths", 1);

        // No direct killer: credit the last attacker within the assist window.
        if (killer == null) {
            long window = settingDuration("assist-window", Duration.ofSeconds(10)).toMillis();
            UUID attacker = victim.attackerWithin(window);
            if (attacker != null) {
                killer = of(attacker);
            }
        }
        // Self-kills earn no kill credit.
        if (killer != null && killer != victim) {
            killer.addKill();
            core.stats().record(killer.uuid(), mode.id(), "kills", 1);
            Player killerPlayer = killer.player();
            if (killerPlayer != null) {
                core.messages().send(killerPlayer, "match.you-killed", "victim", victim.name());
                playSoundTo(killerPlayer,
                        settingString("sounds.kill", "entity.player.levelup"), 1f, 2f);
            }
        }

        // Effectively final copy of the killer, for use inside the lambdas.
        MatchPlayer credited = killer;
        broadcastDeathMessage(victim, credited, cause);
        safely("cosmetic", () -> {
            core.cosmetics().onKill(this, credited, victim);
            core.cosmetics().onDeath(this, victim);
        });
        // Kit abilities: the killer's ON_KILL aims at the victim, the victim's ON_DEATH at the killer.
        safely("abilities", () -> {
            if (credited != null && credited != victim) {
                core.kits().useAbilities(this, credited, Ability.Trigger.ON_KILL, null, victim);
            }
            core.kits().useAbilities(this, victim, Ability.Trigger.ON_DEATH, null, credited);
        });
        // onDeath runs before the policy. With CUSTOM, nothing after it changes the player's
        // state.
        safely("death", () -> onDeath(victim, credited, cause));

        DeathPolicy policy = deathPolicy(victim);
        switch (policy) {
            case RESPAWN -> scheduleRespawn(victim);
            case ELIMINATE -> eliminate(victim);
            case LIVES -> {
                // The player respawns while the count returned by loseLife stays above zero, and
                // is eliminated once it reaches zero.
                if (victim.loseLife() > 0) {
                    scheduleRespawn(victim);
                } else {
                    eliminate(victim);
                }
            }
            case CUSTOM -> { }
        }
        markWinCheckDirty();
    }

    private void scheduleRespawn(MatchPlayer participant) {
        Duration delay = settingDuration("respawn-delay", Duration.ofSeconds(3));
        Player player = participant.player();
        if (player != null) {
            player.setGameMode(org.bukkit.GameMode.SPECTATOR);
            core.messages().send(player, "match.respawning", "time", delay.getSeconds());
        }
        // At least one tick, so a zero delay still respawns on a later tick.
        core.scheduler().later(Math.max(1L, TimeUtil.ticks(delay)), () -> respawn(participant));
    }

    public void respawn(MatchPlayer participant) {
        // The respawn is skipped if the player left, the match stopped running, or they were
        // eliminated during the delay.
        if (!participants.contains(participant) || state != MatchState.RUNNING
                || participant.isEliminated()) {
            return;
        }
        Player player = participant.player();
        if (player == null) {
            return;
        }
        participant.status(MatchPlayer.Status.ALIVE);
        participant.clearAttacker();
        PlayerSnapshot.clear(player);
        player.setGameMode(org.bukkit.GameMode.SURVIVAL);
        Location spawn = spawnFor(participant);
        if (spawn != null) {
            player.teleport(spawn);
        }
        core.kits().give(this, participant);

        // Truncated to whole seconds, so 1.5 seconds protects for one second and anything under a
        // second gives none.
        int protection = (int) settingDuration("spawn.protection", Duration.ofSeconds(3)).getSeconds();
        if (protection > 0) {
            player.setInvulnerable(true);
            // The player is fetched again when protection ends, since they may have gone offline
            // meanwhile.
            core.scheduler().later(protection * 20L, () -> {
                Player still = participant.player();
                if (still != null) {
                    still.setInvulnerable(false);
                }
            });
        }
        safely("respawn", () -> onRespawn(participant));
        safely("abilities", () -> core.kits().useAbilities(this, participant, Ability.Trigger.ON_RESPAWN, null, null));
    }

    /** Takes a player out for good. */
    public void eliminate(MatchPlayer participant) {
        if (participant.isEliminated()) {
            return;
        }
        participant.status(MatchPlayer.Status.ELIMINATED);
        // The victim's status was changed just above, so playing() counts only the others still
        // in. For example, with four others still playing the victim is placed 5th.
        participant.placement(playing().size() + 1);
        Player player = participant.player();
        if (player != null) {
            core.messages().send(player, "match.eliminated");
            core.spectators().enter(this, participant);
        }
        broadcast("match.player-eliminated",
                "player", participant.name(), "alive", aliveCount());
        safely("eliminated", () -> onEliminated(participant));

        MatchTeam team = participant.team();
        // A team is eliminated once, when its last living member goes out. The eliminated flag
        // stops the team broadcast and hook from repeating.
        if (team != null && !team.hasAlive() && !team.eliminated()) {
            team.eliminate();
            // A free-for-all player's palette team of one goes out with them: no team line.
            if (!mode.freeForAll() || team.size() > 1) broadcast("match.team-eliminated", "team", team.coloredName());
            safely("team-eliminated", () -> onTeamEliminated(team));
        }
        markWinCheckDirty();
    }

    /** The mode's death behaviour. Default: eliminate. */
    protected DeathPolicy deathPolicy(MatchPlayer victim) {
        return DeathPolicy.ELIMINATE;
    }

    private void broadcastDeathMessage(MatchPlayer victim, MatchPlayer killer,
                                       EntityDamageEvent.DamageCause cause) {
        if (!settingBool("death-messages.enabled", true)) {
            return;
        }
        String victimName = coloured(victim);
        if (killer != null && killer != victim) {
            String key = cause == EntityDamageEvent.DamageCause.VOID
                    ? "death.void-player" : "death.player";
            deathLine(key, "victim", victimName, "killer", coloured(killer));
            return;
        }
        String key = switch (cause) {
            case VOID -> "death.void";
            case FALL -> "death.fall";
            case FIRE, FIRE_TICK -> "death.fire";
            case LAVA -> "death.lava";
            case BLOCK_EXPLOSION, ENTITY_EXPLOSION -> "death.explosion";
            case DROWNING -> "death.drowning";
            case SUFFOCATION -> "death.suffocation";
            case WORLD_BORDER -> "death.border";
            // A null cause also maps to the unknown message instead of making the switch throw.
            case null, default -> "death.unknown";
        };
        deathLine(key, "victim", victimName);
    }

    /** A death line reaches the participants whose death-messages setting is on. */
    private void deathLine(String key, Object... placeholders) {
        for (MatchPlayer participant : participants) {
            Player player = participant.player();
            if (player != null && core.profiles().setting(player.getUniqueId(), "death-messages", true)) {
                core.messages().send(player, key, placeholders);
            }
        }
    }

    private String coloured(MatchPlayer participant) {
        // "&f" is the colour tag used for players without a team.
        return participant.team() == null
                ? "&f" + participant.name()
                : participant.team().chatTag() + participant.name();
    }

    private void rankPlayers() {
        // Players still in, by score, then by kills.
        List<MatchPlayer> standing = new ArrayList<>(playing());
        // Sorted by score descending, with kills descending as the tie-breaker. Remaining ties
        // keep the participant order.
        standing.sort(Comparator.<MatchPlayer>comparingInt(MatchPlayer::score)
                .reversed().thenComparing(Comparator.comparingInt(MatchPlayer::kills).reversed()));
        int place = 1;
        for (MatchPlayer participant : standing) {
            participant.placement(place++);
        }
    }

    /** 1 = first; eliminated players keep the place assigned when they were out. */
    public int placeOf(MatchPlayer participant) {
        // A placement above zero means it was already assigned, by elimination or by rankPlayers.
        // Otherwise the live rank is computed by score alone, and a player not found ranks after
        // everyone still playing.
        if (participant.placement() > 0) {
            return participant.placement();
        }
        List<MatchPlayer> standing = new ArrayList<>(playing());
        standing.sort(Comparator.<MatchPlayer>comparingInt(MatchPlayer::score).reversed());
        int index = standing.indexOf(participant);
        return index < 0 ? standing.size() + 1 : index + 1;
    }

    // --- communication ----------------------------------------------------------

    public void broadcast(String key, Object... placeholders) {
        for (MatchPlayer participant : participants) {
            Player player = participant.player();
            if (player != null) {
                core.messages().send(player, key, placeholders);
            }
        }
    }

    /** A raw line, already coloured - for scheduled announcements. */
    public void broadcastRaw(String line) {
        if (line == null || line.isBlank()) {
            return;
        }
        for (MatchPlayer participant : participants) {
            Player player = participant.player();
            if (player != null) {
                player.sendMessage(Text.of(line));
            }
        }
    }

    public void broadcastActionBar(String key, Object... placeholders) {
        for (MatchPlayer participant : participants) {
            Player player = participant.player();
            if (player != null) {
                player.sendActionBar(core.messages().component(player, key, placeholders));
            }
        }
    }

    public void broadcastTitle(String titleKey, String subtitleKey, Object... placeholders) {
        for (MatchPlayer participant : participants) {
            Player player = participant.player();
            if (player == null) {
                continue;
            }
            player.showTitle(Title.title(
                    core.messages().component(player, titleKey, placeholders),
                    subtitleKey == null ? Component.empty()
                            : core.messages().component(player, subtitleKey, placeholders)));
        }
    }

    public void playSound(String name, float volume, float pitch) {
        for (MatchPlayer participant : participants) {
            playSoundTo(participant.player(), name, volume, pitch);
        }
    }

    /** Plays to one player, unless they turned the sounds setting off. */
    public void playSoundTo(Player player, String name, float volume, float pitch) {
        Sound sound = Effects.sound(name);
        if (sound != null && player != null && core.profiles().setting(player.getUniqueId(), "sounds", true)) {
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    /** Adds to a player's record for this mode; built-ins already credit the basics. */
    public void stat(MatchPlayer participant, String key, long amount) {
        core.stats().record(participant.uuid(), mode.id(), key, amount);
    }

    // --- world events -------------------------------------------------------------

    public boolean isGraceActive() {
        return graceActive;
    }

    /** Whether this block may be broken at all. Answers for the mode's hook. */
    public boolean mayBreak(MatchPlayer participant, Block block) {
        if (state != MatchState.RUNNING) {
            return false;
        }
        // Only living participants may break blocks, and only while the match is RUNNING.
        if (participant == null || !participant.isAlive()) {
            return false;
        }
        // With this setting off, any block may be broken, including the arena's own.
        if (!settingBool("protection.original-blocks-unbreakable", true)) {
            return true;
        }
        // Only blocks placed during the match may be broken.
        return world.wasPlaced(block.getX(), block.getY(), block.getZ());
    }

    /** Whether this block may be placed at all. Answers for the mode's hook. */
    public boolean mayPlace(MatchPlayer participant, Block block) {
        if (state != MatchState.RUNNING) {
            return false;
        }
        // As with breaking, only living participants may place blocks, and only while RUNNING.
        if (participant == null || !participant.isAlive()) {
            return false;
        }
        if (!settingBool("build", true)) {
            return false;
        }
        // NO_BUILD markers protect a radius of 4 around their position.
        for (var m : world.markers().of(MarkerType.NO_BUILD)) {
            if (m.position().distanceSquared(new Vec3i(
                    block.getX(), block.getY(), block.getZ())) <= 16) {
                return false;
            }
        }
        return true;
    }

    /**
     * The break hook. The block is recorded only after the game allowed the break.
     */
    public void dispatchBlockBreak(BlockBreakEvent event) {
        MatchPlayer participant = of(event.getPlayer());
        // Only an explicit TRUE lets the break through. A hook that failed returns null through
        // safelyGet, so the break is cancelled and no placed or broken mark is written.
        boolean allowed = safelyGet("blockBreak",
                () -> onBlockBreak(participant, event.getBlock())) == Boolean.TRUE;
        if (!allowed) {
            event.setCancelled(true);
            return;
        }
        // The placed mark is dropped before the block is marked broken, so a rebuilt and re-broken
        // spot does not stay breakable as "placed".
        world.unmarkPlaced(event.getBlock().getX(), event.getBlock().getY(), event.getBlock().getZ());
        world.markBroken(event.getBlock().getX(), event.getBlock().getY(), event.getBlock().getZ());
    }

    /** The place hook - marks the block as placed, which makes it breakable. */
    public void dispatchBlockPlace(BlockPlaceEvent event) {
        MatchPlayer participant = of(event.getPlayer());
        boolean allowed = safelyGet("blockPlace",
                () -> onBlockPlace(participant, event.getBlock())) == Boolean.TRUE;
        if (!allowed) {
            event.setCancelled(true);
            return;
        }
        world.markPlaced(event.getBlock().getX(), event.getBlock().getY(), event.getBlock().getZ());
    }

    /** The interact hook. Spectators never interact. */
    public void dispatchInteract(PlayerInteractEvent event) {
        MatchPlayer participant = of(event.getPlayer());
        if (participant == null) {
            return;
        }
        if (participant.isSpectating()) {
            event.setCancelled(true);
            return;
        }
        Boolean allowed = safelyGet("interact", () -> onInteract(participant, event));
        // Only an explicit FALSE cancels here. A null from a failed hook leaves the interaction
        // alone, the opposite of the block hooks, which cancel on null.
        if (allowed == Boolean.FALSE) {
            event.setCancelled(true);
        }
    }

    /**
     * Routes a player hit: grace and friendly-fire rules first, then the game's
     * hook, then the damage bookkeeping.
     */
    public void dispatchDamage(MatchPlayer victim, MatchPlayer attacker, double amount,
                               EntityDamageEvent event) {
        if (state != MatchState.RUNNING || victim == null) {
            event.setCancelled(true);
            return;
        }
        // Grace only blocks hits that have an attacker. Environmental damage such as fall, lava or
        // void still applies during grace.
        if (graceActive && attacker != null) {
            event.setCancelled(true);
            return;
        }
        // Teams are compared by identity; players without a team never count as friendly. Friendly
        // fire is off unless the setting enables it.
        if (attacker != null && attacker.team() != null
                && attacker.team() == victim.team()
                && !settingBool("friendly-fire", false)) {
            event.setCancelled(true);
            return;
        }
        Boolean allowed = safelyGet("damage", () -> onDamage(victim, attacker, amount));
        // As with interact, a null from a failed hook lets the damage through; only FALSE cancels
        // it.
        if (allowed == Boolean.FALSE) {
            event.setCancelled(true);
            return;
        }
        // Damage totals and the last attacker are recorded only after every rule and the hook
        // allowed the hit. The last attacker is what handleDeath later credits within the assist
        // window.
        victim.addDamageTaken(amount);
        if (attacker != null) {
            attacker.addDamageDealt(amount);
            victim.hitBy(attacker.uuid());
        }
        // Kit abilities of the victim: the hit, and a hit that leaves LOW_HEALTH or less (not death).
        Player hurt = victim.player();
        double left = hurt == null ? 0 : hurt.getHealth() - amount;
        safely("abilities", () -> {
            core.kits().useAbilities(this, victim, Ability.Trigger.ON_DAMAGE_TAKEN, null, attacker);
            if (left > 0 && left <= LOW_HEALTH && left + amount > LOW_HEALTH) {
                core.kits().useAbilities(this, victim, Ability.Trigger.ON_LOW_HEALTH, null, attacker);
            }
        });
    }

    /** The movement hook; also kills living players below the configured void height. */
    public void dispatchMove(MatchPlayer participant, Location from, Location to) {
        // Only while running: after the end, moves must not finish courses or reach the void.
        if (participant == null || !participant.isAlive() || state != MatchState.RUNNING) {
            return;
        }
        // Integer.MIN_VALUE is the "not configured" value and disables the void kill.
        int killBelow = settingInt("void.kill-below", Integer.MIN_VALUE);
        if (killBelow != Integer.MIN_VALUE && to.getY() < killBelow) {
            Player player = participant.player();
            if (player != null) {
                // Health is set to zero so the normal death flow runs. onMove is not called for
                // this move.
                player.setHealth(0);
            }
            return;
        }
        safely("move", () -> onMove(participant, from, to));
    }

    // --- hooks: game code ---------------------------------------------------------

    /** Runs a hook, containing a failure instead of letting it escape. */
    private void safely(String hook, Runnable action) {
        try {
            long started = System.nanoTime();
            action.run();
            // Timing is recorded only for hooks that finish normally.
            core.profiler().record("game:" + mode.id() + ":" + hook, System.nanoTime() - started);
        } catch (Throwable error) {
            String id = core.errors().report(error, "game:" + mode.id() + ":" + hook);
            core.log().severe("Match " + this.id + " (" + mode.id() + ") was closed by an internal error: " + id);
            // Failures that happen during ending or resetting are reported without trying to end
            // again.
            if (state != MatchState.ENDING && state != MatchState.RESETTING) {
                end(MatchResult.aborted("errore interno " + id));
            }
        }
    }

    private <T> T safelyGet(String hook, Supplier<T> action) {
        try {
            long started = System.nanoTime();
            T value = action.get();
            core.profiler().record("game:" + mode.id() + ":" + hook, System.nanoTime() - started);
            return value;
        } catch (Throwable error) {
            String id = core.errors().report(error, "game:" + mode.id() + ":" + hook);
            if (state != MatchState.ENDING && state != MatchState.RESETTING) {
                end(MatchResult.aborted("errore interno " + id));
            }
            // Callers treat null as "no answer": block hooks refuse, interact and damage allow,
            // and timeout becomes a plain timeout.
            return null;
        }
    }

    protected void onPrepare() { }

    protected void onStart() { }

    protected void onTick(int tick) { }

    protected void onEnd(MatchResult outcome) { }

    protected void onPlayerJoin(MatchPlayer participant) { }

    protected void onPlayerQuit(MatchPlayer participant, QuitReason reason) { }

    protected void onDeath(MatchPlayer victim, MatchPlayer killer,
                           EntityDamageEvent.DamageCause cause) { }

    protected void onRespawn(MatchPlayer participant) { }

    protected void onEliminated(MatchPlayer participant) { }

    protected void onTeamEliminated(MatchTeam team) { }

    protected void onScheduledEvent(ScheduledEvent event) { }

    // --- the world-event hooks ------------------------------------------------------

    /**
     * May this block break? Default: only blocks the players placed.
     */
    protected boolean onBlockBreak(MatchPlayer participant, Block block) {
        return mayBreak(participant, block);
    }

    /** May this block be placed? Default: yes, away from NO_BUILD markers. */
    protected boolean onBlockPlace(MatchPlayer participant, Block block) {
        return mayPlace(participant, block);
    }

    /** May this damage happen? Runs after grace and team rules. Default: yes. */
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double amount) {
        return true;
    }

    /** The time limit arrived: the mode may choose a result; null means a plain timeout. */
    protected MatchResult onTimeout() {
        return null;
    }

    /** A block or air was interacted with. false cancels the interaction. */
    protected boolean onInteract(MatchPlayer participant,
                                 PlayerInteractEvent event) {
        return true;
    }

    /** A player moved within the world. Runs only for living players. */
    protected void onMove(MatchPlayer participant, Location from, Location to) { }

    /**
     * Opens a merchant menu. Does nothing by default.
     */
    public void openMerchant(Player player, String role) { }

    // --- projectiles --------------------------------------------------------------

    /**
     * A projectile hit something. Does nothing by default.
     */
    public void handleProjectile(Projectile projectile, Block hit) {
    }

    // --- messages and scoreboard ---------------------------------------------------

    /**
     * A message string by key.
     */
    protected String t(String key) {
        return core.messages().string(key);
    }

    /**
     * Lines for the scoreboard sidebar. Return an empty list for the default.
     */
    public List<String> scoreboardLines(MatchPlayer participant) {
        return List.of();
    }

    /** Boss bar text; null hides it. The progress bar fraction comes from bossBarProgress. */
    public String bossBarText() {
        return null;
    }

    public float bossBarProgress() {
        // Any value of -1 hides the bar.
        return -1f; // -1 = no bar
    }

    /** Extra placeholders available to custom text in this match. */
    public Map<String, String> placeholders(MatchPlayer participant) {
        return Map.of();
    }

    /** Extra team decoration; empty by default. */
    public String teamExtra(MatchTeam team) {
        return "";
    }

    // --- win detection --------------------------------------------------------------

    /**
     * Default win check: one team left, or one player left; a draw when nobody
     * is left alive. Modes with other rules override this.
     */
    protected MatchResult checkWin() {
        List<MatchTeam> standing = aliveTeams();
        // teams.size() > 1 stops an arena with a single team from winning immediately.
        if (standing.size() == 1 && teams.size() > 1) {
            return MatchResult.teamWin(standing.get(0));
        }
        List<MatchPlayer> left = alive();
        // Counting everyone who played (the eliminated too, not the watchers) stops a match
        // started with one player from ending as a win at once.
        if (left.size() == 1 && participants.stream()
                .filter(p -> p.status() != MatchPlayer.Status.SPECTATOR).count() > 1) {
            // Without the team: the others of a lone team are beaten, not winners.
            return MatchResult.playersWin(List.of(left.get(0)));
        }
        // Nobody alive while participants remain gives a draw. With no participants at all, null
        // is returned, and tickRunning then aborts if nobody is playing.
        if (left.isEmpty() && !participants.isEmpty()) {
            return MatchResult.draw("no survivor");
        }
        return null;
    }

    @Override
    public String toString() {
        return "#" + id + " " + mode.id() + "/" + arena.id() + " " + state + " ("
                + playerCount() + "/" + maxPlayers() + ")";
    }
}
