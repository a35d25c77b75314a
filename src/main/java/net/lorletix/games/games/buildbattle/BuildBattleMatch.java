/*
 * Runs one Build Battle match as a countdown state machine driven by onTick. onPrepare picks a
 * theme and pairs players with plots. onStart puts everyone in creative on their plot for the
 * build time. When the countdown hits zero, voting visits each plot in turn and opens a score menu
 * for the viewers. After the last plot, showResults ranks players by average vote and turns that
 * average into an integer score, which checkWin reads to name the winner.
 */
package net.lorletix.games.games.buildbattle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.gui.Menu;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Build Battle cycles through three phases: building against a shared theme on your own plot,
 * voting on each plot in turn, and the results screen.
 */
public final class BuildBattleMatch extends Match {

    private enum Phase { BUILDING, VOTING, RESULTS }

    /**
     * Used both for the theme pick and for shuffling the voting order.
     */
    private final Random random = new Random();
    /**
     * Plot stand location per player. Only players who got a marker in assignPlots have an entry.
     */
    private final Map<UUID, Location> plots = new LinkedHashMap<>();
    /**
     * Every vote a builder received, keyed by the builder, appended once per menu click.
     */
    private final Map<UUID, List<Integer>> votes = new LinkedHashMap<>();

    private Phase phase = Phase.BUILDING;
    private String theme = "?";
    /**
     * Ticks left in the current phase. Each phase transition reloads it.
     */
    private int phaseTicks;
    /**
     * Position in votingOrder; starts at -1 so the first nextPlot call moves it to 0.
     */
    private int votingIndex;
    private List<MatchPlayer> votingOrder = new ArrayList<>();

    public BuildBattleMatch(GamesCore core, GameMode game, Arena arena, MatchWorld world, long id) {
        super(core, game, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        pickTheme();
        assignPlots();
    }

    private void pickTheme() {
        // Looks up the list "themes.<difficulty>" and falls back to "themes.easy" when it is
        // empty. If both are empty or the config is missing, theme stays "?".
        String difficulty = settingString("themes.difficulty", "medium");
        ConfigFile config = core.configs().game("buildbattle");
        List<String> pool = config == null ? List.of() : config.getStringList("themes." + difficulty);
        if (pool.isEmpty()) {
            pool = config == null ? List.of() : config.getStringList("themes.easy");
        }
        if (!pool.isEmpty()) {
            theme = pool.get(random.nextInt(pool.size()));
        }
    }

    private void assignPlots() {
        List<Marker> markers = world().markers().of(MarkerType.PLOT);
        List<MatchPlayer> players = playing();
        // The i-th player gets the i-th marker. Surplus players get no plot, so they cannot build
        // and are left out of voting; surplus markers stay unused.
        for (int i = 0; i < players.size() && i < markers.size(); i++) {
            plots.put(players.get(i).uuid(), markers.get(i).toStandLocation(bukkitWorld()));
        }
    }

    @Override
    protected void onStart() {
        phase = Phase.BUILDING;
        // Defaults to six minutes. The broadcast below shows the same value in seconds.
        phaseTicks = TimeUtil.ticksInt(settingDuration("build-time", Duration.ofMinutes(6)));
        for (MatchPlayer participant : playing()) {
            Player player = participant.player();
            if (player == null) {
                continue;
            }
            Location plot = plots.get(participant.uuid());
            if (plot != null) {
                player.teleport(plot);
            }
            player.setGameMode(org.bukkit.GameMode.CREATIVE);
            core.messages().send(player, "game.buildbattle.theme", "theme", theme);
        }
        broadcast("game.buildbattle.build-phase", "time", phaseTicks / 20);
    }

    @Override
    protected void onTick(int tick) {
        // The counter is decremented before the test, so each phase lasts exactly phaseTicks
        // calls.
        phaseTicks--;
        if (phaseTicks > 0) {
            // Every 1200 ticks the remaining time is announced in whole minutes. For example, 4800
            // ticks left gives 4800 / 60 / 20 = 4.
            if (phase == Phase.BUILDING && phaseTicks % 1200 == 0) {
                broadcastActionBar("game.buildbattle.time-left", "time", phaseTicks / 60 / 20);
            }
            return;
        }

        switch (phase) {
            case BUILDING -> startVoting();
            case VOTING   -> nextPlot();
            // The RESULTS phase does nothing here; the match ends through checkWin instead.
            default       -> { }
        }
    }

    private void startVoting() {
        phase = Phase.VOTING;
        votingOrder = new ArrayList<>(playing());
        // Only players who own a plot are visited, which keeps votingOrder aligned with the plots
        // map.
        votingOrder.removeIf(p -> !plots.containsKey(p.uuid()));
        if (settingBool("voting.shuffle", true)) {
            Collections.shuffle(votingOrder, random);
        }
        votingIndex = -1;
        for (MatchPlayer participant : playing()) {
            Player player = participant.player();
            if (player == null) {
                continue;
            }
            player.setGameMode(org.bukkit.GameMode.ADVENTURE);
            // Build stats go to every participant who is online, whether or not they got a plot.
            stat(participant, "builds_completed", 1);
            stat(participant, "themes_built", 1);
        }
        broadcast("game.buildbattle.voting-phase");
        // Shows the first plot at once, rather than waiting one more vote period.
        nextPlot();
    }

    private void nextPlot() {
        votingIndex++;
        if (votingIndex >= votingOrder.size()) {
            showResults();
            return;
        }
        // Each plot gets a fresh vote period, 20 seconds by default.
        phaseTicks = TimeUtil.ticksInt(settingDuration("vote-time", Duration.ofSeconds(20)));
        MatchPlayer builder = votingOrder.get(votingIndex);
        Location plot = plots.get(builder.uuid());
        if (plot == null) {
            // Skips to the next builder without waiting for a timer; it reaches showResults once
            // the index passes the end.
            nextPlot();
            return;
        }

        for (MatchPlayer participant : playing()) {
            Player player = participant.player();
            if (player == null) {
                continue;
            }
            // Viewers stand 6 blocks above and 8 blocks toward negative Z from the plot's stand
            // location, facing whatever direction the clone carries.
            player.teleport(plot.clone().add(0, 6, -8));
            if (settingBool("voting.anonymous", true)) {
                core.messages().send(player, "game.buildbattle.voting-anonymous",
                        "n", (votingIndex + 1), "total", votingOrder.size());
            } else {
                core.messages().send(player, "game.buildbattle.voting-named",
                        "player", builder.name());
            }
            // The builder still sees the plot and its message, but gets no menu unless
            // voting.self-vote is enabled.
            if (participant == builder && !settingBool("voting.self-vote", false)) {
                continue;
            }
            openVoteMenu(player, builder);
        }
    }

    private void openVoteMenu(Player voter, MatchPlayer builder) {
        int scale = settingInt("voting.scale", 5);
        Menu menu = new Menu("vote-build", core.messages().string(voter, "game.buildbattle.vote-title"), 3);
        menu.refreshEvery(0, p -> { });

        // Score buttons go into slots 11 to 10 + scale, so the default scale of 5 fills slots
        // 11–15 of the 27-slot menu. Every score from 5 upward uses a nether star.
        for (int score = 1; score <= scale; score++) {
            // An effectively final copy of the loop counter, so the click handler can capture it.
            int value = score;
            ItemBuilder item = ItemBuilder.of(switch (score) {
                        case 1 -> Material.RED_DYE;
                        case 2 -> Material.ORANGE_DYE;
                        case 3 -> Material.YELLOW_DYE;
                        case 4 -> Material.LIME_DYE;
                        default -> Material.NETHER_STAR;
                    })
                    .name("&e" + score + "&7/&e" + scale);
            menu.set(10 + score, item.build(), c -> {
                // Each click adds one vote for this builder and closes the menu, so one opening
                // yields at most one vote.
                votes.computeIfAbsent(builder.uuid(), k -> new ArrayList<>()).add(value);
                core.messages().send(c.player(), "game.buildbattle.voted", "score", value);
                c.player().closeInventory();
            });
        }

        core.menus().open(voter, menu);
    }

    private void showResults() {
        phase = Phase.RESULTS;
        // A fixed 200 ticks, counted down only for the scoreboard display.
        phaseTicks = 200;

        List<MatchPlayer> ranked = new ArrayList<>(playing());
        // Ranks by average vote, highest first. List.sort is stable, so tied players keep their
        // playing() order.
        ranked.sort(Comparator.comparingDouble((MatchPlayer p) -> average(p.uuid())).reversed());
        for (int i = 0; i < ranked.size(); i++) {
            MatchPlayer participant = ranked.get(i);
            participant.placement(i + 1);
            // Keeps two decimal places as an integer. For example, an average of 3.456 becomes
            // 346, and a player with no votes scores 0.
            participant.score((int) Math.round(average(participant.uuid()) * 100));
            stat(participant, "votes_received", votes.getOrDefault(participant.uuid(), List.of()).size());
            if (i == 0) {
                stat(participant, "first_places", 1);
            }
            broadcast("game.buildbattle.result",
                    "place", (i + 1), "player", participant.name(),
                    "score", String.format(Locale.ROOT, "%.2f", average(participant.uuid())));
        }
        // Called after the scores are set, so the checkWin that follows can rank by them.
        markWinCheckDirty();
    }

    private double average(UUID uuid) {
        List<Integer> given = votes.get(uuid);
        // Returns 0 for a player with no votes, which places them last.
        if (given == null || given.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (int v : given) {
            sum += v;
        }
        return sum / given.size();
    }

    // === rules ==============================================================

    @Override
    protected boolean onBlockPlace(MatchPlayer participant, Block block) {
        // Building is blocked in every phase but BUILDING, and always for players without a plot.
        if (phase != Phase.BUILDING) {
            return false;
        }
        Location plot = plots.get(participant.uuid());
        if (plot == null) {
            return false;
        }
        // Only within 40 blocks of your own plot's centre.
        return block.getLocation().distanceSquared(plot) < 1600;
    }

    @Override
    protected boolean onBlockBreak(MatchPlayer participant, Block block) {
        // Breaking follows exactly the same rules as placing.
        return onBlockPlace(participant, block);
    }

    /**
     * No damage is ever applied, and any death still ends in a respawn.
     */
    @Override protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double damage) { return false; }
    @Override protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.RESPAWN; }

    @Override
    protected MatchResult checkWin() {
        // No winner exists before the results phase, so the match cannot end early here.
        if (phase != Phase.RESULTS) {
            return null;
        }
        List<MatchPlayer> ranked = new ArrayList<>(playing());
        // Ranks by the integer score set in showResults; with a tie, the stable sort keeps the
        // first player in playing() order.
        ranked.sort(Comparator.<MatchPlayer>comparingInt(MatchPlayer::score).reversed());
        return ranked.isEmpty() ? null : MatchResult.playerWin(ranked.get(0));
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.theme"));
        lines.add("&a" + theme);
        lines.add("");
        lines.add(t("hud.phase") + t(switch (phase) {
            case BUILDING -> "hud.phase.building";
            case VOTING   -> "hud.phase.voting";
            case RESULTS  -> "hud.phase.results";
        }));
        // Whole seconds left in the phase, clamped so the display never goes below zero.
        lines.add(t("hud.time") + Math.max(0, phaseTicks / 20) + "s");
        lines.add("");
        return lines;
    }
}
