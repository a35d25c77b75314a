package net.lorletix.games.game.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchState;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * The HUD of a match: scoreboard (sidebar), top bar (bossbar) and tab list.
 *
 * <p>Modes declare their own lines ({@code scoreboardLines}) and the game config can override
 * them through {@code scoreboard.lines}: game-state specific sections and a
 * {@code %repeat_teams%} directive that repeats a line for every team.
 *
 * <p>Each player gets one scoreboard with one objective. Every line has its own team whose
 * prefix carries the text and a fixed invisible entry. Rendered lines are cached per player, so
 * the sidebar is only rewritten when a line changed. Match-wide placeholders are computed once
 * per HUD pass.
 *
 * <p>Every player scoreboard also has a real team per match team ({@code sg_<id>}) that gives
 * the team colour to player names and disables friendly fire.
 */
public final class HudService {

    /** Objective of the sidebar. */
    private static final String OBJECTIVE = "shadowgames";

    private final GamesCore core;

    /** Scoreboard owned by each player inside a match. */
    private final Map<UUID, Scoreboard> boards = new ConcurrentHashMap<>();

    /** Cache of the last rendered lines, per player: do not update if nothing changed. */
    private final Map<UUID, List<String>> lastLines = new ConcurrentHashMap<>();

    /** Bossbar per player. */
    private final Map<UUID, BossBar> bars = new ConcurrentHashMap<>();

    private boolean scoreboardEnabled = true;
    private boolean bossBarEnabled = true;
    private boolean tablistEnabled = true;

    /** Placeholders shared by every sidebar of the pass (filled once per update). */
    private Map<String, String> shared;

    public HudService(GamesCore core) {
        this.core = core;
    }

    public void start() {
        ConfigFile main = core.configs().main();
        if (main != null) {
            scoreboardEnabled = main.getBool("hud.scoreboard.enabled", true);
            bossBarEnabled = main.getBool("hud.bossbar.enabled", true);
            tablistEnabled = main.getBool("hud.tablist.enabled", true);
        }
    }

    /**
     * Creates the HUD for a player entering a match: private scoreboard, teams and colours.
     */
    public void attach(Match match, Player player) {
        // Players who turned the scoreboard setting off get a board without the sidebar, so
        // updateScoreboard skips them but team colours still apply. The bossbar is still shown.
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        if (scoreboardEnabled && core.profiles().setting(player.getUniqueId(), "scoreboard",
                true)) {
            Objective objective = board.registerNewObjective(OBJECTIVE, Criteria.DUMMY,
                    Text.of(title(match, player)));
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        }
        boards.put(player.getUniqueId(), board);
        player.setScoreboard(board);
        setupTeamColours(match, board);
    }

    public void detach(Player player) {
        boards.remove(player.getUniqueId());
        lastLines.remove(player.getUniqueId());
        BossBar bar = bars.remove(player.getUniqueId());
        if (bar != null) {
            player.hideBossBar(bar);
        }
        // Restoring the main scoreboard may fail if the player has already left, and the failure
        // is ignored.
        try {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        } catch (Exception ignored) {
            // Already gone.
        }
    }

    /**
     * Main HUD pass: match placeholders are computed once, then scoreboard, bossbar and tab list
     * are updated for every participant.
     */
    public void update(Match match) {
        // Set for the duration of one pass so placeholders() can reuse it. It is cleared in
        // finally so later calls outside a pass compute fresh values and never see stale ones.
        shared = matchPlaceholders(match);
        try {
            for (MatchPlayer participant : match.participants()) {
                Player player = participant.player();
                if (player == null) {
                    continue;
                }
                if (scoreboardEnabled) {
                    updateScoreboard(match, participant, player);
                }
                if (bossBarEnabled) {
                    updateBossBar(match, participant, player);
                }
            }
            if (tablistEnabled) {
                updateTabList(match);
            }
        } finally {
            shared = null;
        }
    }

    // --- scoreboard ---------------------------------------------------------------------------

    private void updateScoreboard(Match match, MatchPlayer participant, Player player) {
        Scoreboard board = boards.get(player.getUniqueId());
        if (board == null) {
            return;
        }
        List<String> lines = render(match, participant, player);
        List<String> previous = lastLines.get(player.getUniqueId());
        // An unchanged render leaves the sidebar untouched. The cache is keyed by player and
        // emptied in detach and stop.
        if (lines.equals(previous)) {
            return;
        }
        lastLines.put(player.getUniqueId(), lines);

        Objective objective = board.getObjective(OBJECTIVE);
        if (objective == null) {
            return;
        }
        objective.displayName(Text.of(title(match, player)));

        // Clears every score before the rewrite so that lines dropped from a shorter list
        // disappear. The copy avoids iterating the set being modified.
        for (String entry : new ArrayList<>(board.getEntries())) {
            board.resetScores(entry);
        }

        // Scores count down from the line count, so the first line has the highest score and
        // appears at the top of the sidebar.
        int score = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            String entry = uniqueEntry(i);
            // Line teams use "sg" plus the index, which stays distinct from the "sg_" colour
            // teams.
            String teamName = "sg" + i;
            Team team = board.getTeam(teamName);
            if (team == null) {
                team = board.registerNewTeam(teamName);
            }
            if (!team.hasEntry(entry)) {
                team.addEntry(entry);
            }
            // The text lives in the team prefix. The entry itself is only a fixed invisible key
            // per line.
            team.prefix(Text.of(lines.get(i)));
            objective.getScore(entry).setScore(score--);
        }
    }

    /**
     * Stable invisible entry for line {@code index}: colour code + reset, so that two identical
     * empty lines ("" and spacers) remain distinct entries.
     */
    private String uniqueEntry(int index) {
        ChatColor[] colours = ChatColor.values();
        // The index wraps around the ChatColor values, so entries stay distinct only while there
        // are fewer lines than colours.
        return "§" + colours[index % colours.length].getChar() + ChatColor.RESET;
    }

    private String title(Match match, Player player) {
        ConfigFile game = core.configs().game(match.gameId());
        String title = game == null ? null : game.getString("scoreboard.title", null);
        return title != null ? title : "&b&l"
                + match.mode().displayName().toUpperCase(Locale.ROOT);
    }

    /**
     * Resolves the lines: from the game config's {@code scoreboard.lines.<state>} (falling back
     * to {@code RUNNING}) and, if absent, from those declared by the mode.
     */
    private List<String> render(Match match, MatchPlayer participant, Player player) {
        ConfigFile game = core.configs().game(match.gameId());
        if (game != null) {
            // Lookup order is the state-specific list, then the RUNNING list, then the mode's own
            // lines. An empty list counts as absent.
            List<String> template = game.getStringList("scoreboard.lines." + match.state().name());
            if (template.isEmpty()) {
                template = game.getStringList("scoreboard.lines.RUNNING");
            }
            if (!template.isEmpty()) {
                return fill(template, match, participant, player);
            }
        }
        return fill(match.scoreboardLines(participant), match, participant, player);
    }

    /**
     * Applies placeholders and expands {@code %repeat_teams%} with one line per team.
     */
    private List<String> fill(List<String> template, Match match, MatchPlayer participant,
                              Player player) {
        Map<String, String> values = placeholders(match, participant, player);
        List<String> out = new ArrayList<>(template.size() + 4);
        for (String line : template) {
            // The directive must start the line. The rest of the line is the pattern repeated per
            // team, with team tokens replaced before the shared values.
            if (line.startsWith("%repeat_teams%")) {
                String pattern = line.substring("%repeat_teams%".length());
                for (MatchTeam team : match.teams().values()) {
                    String rendered = pattern
                            .replace("%team_color%", team.chatTag())
                            .replace("%team_name%", team.displayName())
                            .replace("%team_status%", teamStatus(team))
                            .replace("%team_alive%", String.valueOf(team.aliveCount()))
                            .replace("%team_score%", String.valueOf(team.score()))
                            .replace("%team_extra%", match.teamExtra(team));
                    out.add(apply(rendered, values));
                }
                continue;
            }
            out.add(apply(line, values));
        }
        return out;
    }

    private String apply(String line, Map<String, String> values) {
        String out = line;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Replacement follows insertion order, so a value containing a later key's token is
            // replaced as well.
            out = out.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return out;
    }

    private String teamStatus(MatchTeam team) {
        // An eliminated flag or zero alive members both count as eliminated.
        if (team.eliminated() || !team.hasAlive()) {
            return "&cELIMINATA";
        }
        return "&a" + team.aliveCount() + " vivi";
    }

    /**
     * The placeholder catalogue for a player. When called inside the update pass it reuses the
     * shared match placeholders.
     */
    public Map<String, String> placeholders(Match match, MatchPlayer participant, Player player) {
        Map<String, String> values = shared != null
                ? new LinkedHashMap<>(shared) : matchPlaceholders(match);
        values.put("player", player.getName());
        if (participant != null) {
            personal(values, match, participant);
        }
        // Written last, so it overrides any mode placeholder with the same key.
        values.put("countdown", String.valueOf(match.countdownSeconds()));
        return values;
    }

    /**
     * Placeholders identical for all players: computed once per pass.
     */
    private Map<String, String> matchPlaceholders(Match match) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("game", match.gameId());
        values.put("game_name", core.games().displayName(match.mode()));
        values.put("arena", match.arena().id());
        values.put("arena_name", match.arena().displayName());
        values.put("state", match.state().name());
        values.put("players", String.valueOf(match.playerCount()));
        values.put("max", String.valueOf(match.maxPlayers()));
        values.put("min", String.valueOf(match.minPlayers()));
        values.put("alive", String.valueOf(match.aliveCount()));
        values.put("spectators", String.valueOf(match.spectators().size()));
        values.put("time", TimeUtil.clock(match.elapsed()));
        values.put("time_left", TimeUtil.clock(match.remaining()));
        values.put("next_event", match.nextEventName());
        values.put("next_event_time", match.nextEventTime());
        values.put("winner", match.result() == null ? "" : match.result().winnerName());
        values.put("server_ip", core.configs().main() == null
                ? "" : core.configs().main().getString("core.server-ip", ""));
        // Placeholders per team: %team_<id>_alive%, %team_<id>_players% ...
        for (MatchTeam team : match.teams().values()) {
            String key = team.id().toLowerCase(Locale.ROOT);
            values.put("team_" + key + "_alive", String.valueOf(team.aliveCount()));
            values.put("team_" + key + "_players", String.valueOf(team.size()));
            values.put("team_" + key + "_score", String.valueOf(team.score()));
            values.put("team_" + key + "_status", teamStatus(team));
        }
        // Mode-specific placeholders from the match, with no viewer context.
        values.putAll(match.placeholders(null));
        return values;
    }

    /**
     * Personal placeholders, computed once per player.
     */
    private void personal(Map<String, String> values, Match match, MatchPlayer participant) {
        values.put("kills", String.valueOf(participant.kills()));
        values.put("deaths", String.valueOf(participant.deaths()));
        values.put("kd", String.format(Locale.ROOT, "%.2f", participant.kd()));
        values.put("place", String.valueOf(match.placeOf(participant)));
        values.put("streak", String.valueOf(participant.streak()));
        values.put("lives", String.valueOf(participant.lives()));
        values.put("score", String.valueOf(participant.score()));
        values.put("kit", participant.kitId() == null ? "-" : participant.kitId());
        values.put("team", participant.team() == null ? "-" : participant.team().displayName());
        values.put("team_color", participant.team() == null ? "&f" : participant.team().chatTag());
        values.put("coins", String.valueOf(core.profiles().coins(participant.uuid())));
        values.put("level", String.valueOf(core.profiles().level(participant.uuid())));
        // Competitive placeholders: only for ranked modes.
        boolean ranked = core.ranked().isRanked(match.gameId());
        values.put("elo", ranked
                ? String.valueOf(core.ranked().rating(participant.uuid(), match.gameId())) : "-");
        values.put("division", ranked
                ? core.ranked().divisionOf(participant.uuid(), match.gameId()).displayName() : "-");
        values.put("rank", ranked
                ? core.ranked().describe(participant.uuid(), match.gameId()) : "-");
        values.put("season", core.ranked().season());
        // Mode-specific placeholders for this player.
        values.putAll(match.placeholders(participant));
    }

    // --- bossbar -------------------------------------------------------------------------------

    private void updateBossBar(Match match, MatchPlayer participant, Player player) {
        String text = match.bossBarText();
        float progress = match.bossBarProgress();
        if (text == null) {
            if (match.isGraceActive()) {
                text = core.messages().string(player, "hud.bossbar.grace");
                // A negative progress means "no progress": the bar is created full and left
                // unchanged on later updates.
                progress = -1;
            } else if (match.state() == MatchState.RUNNING && !match.nextEventName().isEmpty()) {
                text = core.messages().string(player, "hud.bossbar.next-event",
                        "event", match.nextEventName(), "time", match.nextEventTime());
            }
        }
        // A player who turned the bossbar setting off gets none; a bar already shown is removed.
        if (!core.profiles().setting(player.getUniqueId(), "bossbar", true)) text = null;
        // Blank text removes the bar, so the next non-blank text creates and shows a fresh one.
        if (text == null || text.isBlank()) {
            BossBar existing = bars.remove(player.getUniqueId());
            if (existing != null) {
                player.hideBossBar(existing);
            }
            return;
        }
        BossBar bar = bars.get(player.getUniqueId());
        if (bar == null) {
            bar = BossBar.bossBar(Text.of(text),
                    progress < 0 ? 1f : progress,
                    BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
            bars.put(player.getUniqueId(), bar);
            player.showBossBar(bar);
        } else {
            bar.name(Text.of(text));
            if (progress >= 0) {
                // Progress is clamped to 0..1, the range the Adventure bossbar accepts.
                bar.progress(Math.max(0, Math.min(1, progress)));
            }
        }
    }

    // --- tab list --------------------------------------------------------------------------------

    private void updateTabList(Match match) {
        ConfigFile main = core.configs().main();
        List<String> header = main == null ? List.of() : main.getStringList("hud.tablist.header");
        List<String> footer = main == null ? List.of() : main.getStringList("hud.tablist.footer");
        // With neither header nor footer configured, the tab list is left untouched.
        if (header.isEmpty() && footer.isEmpty()) {
            return;
        }
        // The rendered part (shared) is the same: only personal placeholders can vary.
        for (MatchPlayer participant : match.participants()) {
            Player player = participant.player();
            if (player == null) {
                continue;
            }
            // Computed per player because personal placeholders differ. Inside a pass the match
            // part is copied from shared.
            Map<String, String> values = placeholders(match, participant, player);
            player.sendPlayerListHeaderAndFooter(
                    Text.of(apply(String.join("\n", header), values)),
                    Text.of(apply(String.join("\n", footer), values)));
        }
    }

    // --- team colours ----------------------------------------------------------------------------

    /**
     * Creates in the player scoreboard a real team for every match team: the team colour colours
     * the name in tab list and nametag, and friendly fire is disabled.
     */
    private void setupTeamColours(Match match, Scoreboard board) {
        for (MatchTeam team : match.teams().values()) {
            String name = "sg_" + team.id().toLowerCase(Locale.ROOT);
            // Existing teams are reused, so refreshTeams can call this again without registering
            // duplicates.
            Team scoreboardTeam = board.getTeam(name);
            if (scoreboardTeam == null) {
                scoreboardTeam = board.registerNewTeam(name);
            }
            scoreboardTeam.color(team.textColor());
            scoreboardTeam.prefix(Text.of(team.chatTag()));
            scoreboardTeam.setAllowFriendlyFire(false);
            for (MatchPlayer member : team.members()) {
                // Entries are player names, which is how scoreboard teams match players.
                scoreboardTeam.addEntry(member.name());
            }
        }
    }

    /**
     * Re-applies the team colours on the scoreboard of every participant.
     */
    public void refreshTeams(Match match) {
        for (MatchPlayer participant : match.participants()) {
            Player player = participant.player();
            if (player == null) {
                continue;
            }
            Scoreboard board = boards.get(player.getUniqueId());
            if (board != null) {
                setupTeamColours(match, board);
            }
        }
    }

    public void stop() {
        // Bars are hidden only for players still online. Every map is cleared regardless.
        for (Map.Entry<UUID, BossBar> entry : bars.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) {
                player.hideBossBar(entry.getValue());
            }
        }
        bars.clear();
        boards.clear();
        lastLines.clear();
    }
}
