/*
 * Runs a match as a series of rounds, each moving through PREVIEW, BUILD and SCORING on a tick
 * countdown that onTick decrements and dispatches when it reaches zero. onPrepare assigns plots
 * and lives and collects schematic names. startRound picks a schematic at random, loads it
 * asynchronously and pastes it at the preview marker. beginBuilding removes the preview, hands out
 * materials and starts a build timer that shrinks each round. score compares every plot with the
 * schematic cell by cell and takes a life from anyone below the threshold. checkWin ends the match
 * on a single survivor or, after the last round, on the highest score.
 */
package net.lorletix.games.games.speedbuilders;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.schematic.Schematic;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.core.util.Vec3i;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class SpeedBuildersMatch extends Match {

    private enum Phase { PREVIEW, BUILD, SCORING }

    private final Random random = new Random();
    /**
     * Insertion-ordered map from player UUID to plot origin; players left without a plot get null
     * lookups and are skipped by clearing, teleporting and scoring.
     */
    private final Map<UUID, Location> plots = new LinkedHashMap<>();
    private final List<String> builds = new ArrayList<>();
    private Location previewAt;
    /**
     * Set only inside the load callback; while it is null, every method that works on the geometry
     * returns early.
     */
    private Schematic current;
    private Phase phase = Phase.PREVIEW;
    /**
     * Ticks left in the current phase; each phase handler resets it.
     */
    private int phaseTicks;
    private int round = 1;
    private int rounds = 8;

    public SpeedBuildersMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        rounds = settingInt("rounds", 8);
        Marker preview = world().markers().first(MarkerType.PREVIEW);
        if (preview != null) previewAt = preview.toStandLocation(bukkitWorld());
        List<Marker> markers = world().markers().of(MarkerType.PLOT);
        List<MatchPlayer> players = playing();
        // The loop stops at the shorter list, e.g. 5 players and 4 PLOT markers leave the fifth
        // player with no plot and no lives assigned here.
        for (int i = 0; i < players.size() && i < markers.size(); i++) {
            plots.put(players.get(i).uuid(), markers.get(i).toStandLocation(bukkitWorld()));
            players.get(i).lives(settingInt("lives", 5));
        }
        String folder = settingString("builds.folder", "speedbuilders");
        // An empty list is allowed here; startRound aborts the match when it finds no builds.
        builds.addAll(core.schematics().list(folder));
    }

    @Override
    protected void onStart() {
        startRound();
    }

    private void startRound() {
        if (builds.isEmpty()) {
            abort("no build in schematics/speedbuilders");
            return;
        }
        phase = Phase.PREVIEW;
        phaseTicks = TimeUtil.ticksInt(settingDuration("round.preview-time", Duration.ofSeconds(10)));
        String file = builds.get(random.nextInt(builds.size()));
        // The load result is passed back through the scheduler's sync hop before current is set
        // and the world is changed, because Bukkit world access belongs on the main thread. The
        // preview countdown is already running, so a slow load shortens how long the build stays
        // visible.
        core.schematics().load(file).thenAccept(s -> core.scheduler().sync(() -> {
            current = s;
            showPreview();
        }));
        for (MatchPlayer participant : playing()) {
            Player player = participant.player();
            if (player == null) continue;
            player.setGameMode(org.bukkit.GameMode.ADVENTURE);
            // clearPlot sizes the cleared box from whatever current holds at this moment, which
            // may still be the previous round's schematic, or null in round 1, if the load
            // callback has not yet run.
            clearPlot(participant);
        }
        broadcast("game.speedbuilders.round", "round", round, "total", rounds);
    }

    private void showPreview() {
        if (current == null || previewAt == null) return;
        // air is pasted as well, so the schematic's empty cells overwrite what was there before
        core.schematics().paste(current.name(), bukkitWorld(), Vec3i.of(previewAt), 0, request -> request.ignoreAir(false));
    }

    private void hidePreview() {
        if (current == null || previewAt == null) return;
        // Fills the schematic's bounding box at the preview marker with air; passing false to
        // setType skips physics updates.
        Vec3i at = Vec3i.of(previewAt);
        for (int x = 0; x < current.width(); x++) {
            for (int y = 0; y < current.height(); y++) {
                for (int z = 0; z < current.length(); z++) {
                    bukkitWorld().getBlockAt(at.x() + x, at.y() + y, at.z() + z).setType(Material.AIR, false);
                }
            }
        }
    }

    private void clearPlot(MatchPlayer participant) {
        if (current == null) return;
        Location plot = plots.get(participant.uuid());
        if (plot == null) return;
        Vec3i at = Vec3i.of(plot);
        for (int x = 0; x < current.width(); x++) {
            for (int y = 0; y < current.height(); y++) {
                for (int z = 0; z < current.length(); z++) {
                    bukkitWorld().getBlockAt(at.x() + x, at.y() + y, at.z() + z).setType(Material.AIR, false);
                }
            }
        }
    }

    @Override
    protected void onTick(int tick) {
        phaseTicks--;
        if (phaseTicks > 0) return;
        switch (phase) {
            case PREVIEW -> beginBuilding();
            case BUILD -> score();
            case SCORING -> {
                round++;
                // Once round exceeds rounds, checkWin switches to ranking by score.
                if (round > rounds) markWinCheckDirty();
                else startRound();
            }
        }
    }

    private void beginBuilding() {
        phase = Phase.BUILD;
        hidePreview();
        // getSeconds truncates, so fractional-second settings lose their fraction.
        double base = settingDuration("round.build-time", Duration.ofSeconds(60)).getSeconds();
        double decrease = settingDuration("round.time-decrease", Duration.ofSeconds(5)).getSeconds() * (round - 1);
        double min = settingDuration("round.min-time", Duration.ofSeconds(20)).getSeconds();
        // With the defaults, round 1 gets 60 s = 1200 ticks, round 5 gets 60 - 20 = 40 s = 800
        // ticks, and from round 9 the 20 s floor applies.
        phaseTicks = (int) (Math.max(min, base - decrease) * 20);
        for (MatchPlayer participant : playing()) {
            Player player = participant.player();
            if (player == null) continue;
            player.setGameMode(org.bukkit.GameMode.SURVIVAL);
            giveMaterials(player);
            Location plot = plots.get(participant.uuid());
            // Places the player one block up and three blocks toward negative z from the plot
            // origin.
            if (plot != null) player.teleport(plot.clone().add(0, 1, -3));
        }
        broadcast("game.speedbuilders.build", "time", phaseTicks / 20);
    }

    private void giveMaterials(Player player) {
        if (current == null) return;
        player.getInventory().clear();
        Map<Material, Integer> needed = new LinkedHashMap<>();
        // Counts one item per non-air cell of each material, but each material is given as a
        // single stack capped at 64.
        for (int index : current.blocks()) {
            BlockData data = current.paletteEntry(index);
            if (data == null || data.getMaterial() == Material.AIR) continue;
            needed.merge(data.getMaterial(), 1, Integer::sum);
        }
        for (Map.Entry<Material, Integer> entry : needed.entrySet()) {
            player.getInventory().addItem(new ItemStack(entry.getKey(), Math.min(64, entry.getValue())));
        }
        int decoys = settingInt("builds.decoys", 2);
        // Each attempt draws one random Material; draws that are not both a block and an item, or
        // that the build needs, are skipped without a retry. Fewer than the configured number of
        // decoys may therefore be given, and repeats are possible.
        for (int i = 0; i < decoys; i++) {
            Material[] all = Material.values();
            Material decoy = all[random.nextInt(all.length)];
            if (!decoy.isBlock() || !decoy.isItem() || needed.containsKey(decoy)) continue;
            player.getInventory().addItem(new ItemStack(decoy, 8));
        }
    }

    private void score() {
        phase = Phase.SCORING;
        // The 100-tick scoring pause is set before the null check so the round still advances when
        // no schematic loaded.
        phaseTicks = 100;
        if (current == null) return;
        // A non-numeric setting makes parseDouble throw NumberFormatException.
        double threshold = Double.parseDouble(settingString("scoring.pass-threshold", "0.9"));
        for (MatchPlayer participant : playing()) {
            Location plot = plots.get(participant.uuid());
            if (plot == null) continue;
            Vec3i at = Vec3i.of(plot);
            int correct = 0;
            int total = 0;
            for (int x = 0; x < current.width(); x++) {
                for (int y = 0; y < current.height(); y++) {
                    for (int z = 0; z < current.length(); z++) {
                        BlockData expected = current.blockAt(x, y, z);
                        if (expected == null) continue;
                        Material want = expected.getMaterial();
                        Material have = bukkitWorld().getBlockAt(at.x() + x, at.y() + y, at.z() + z).getType();
                        // Cells that are air in both the schematic and the world are left out, so
                        // empty space counts only when something was placed there. For example, 10
                        // blocks all correct plus 1 stray block in an air cell give 10/11 ≈ 0.91,
                        // which passes at 0.9; 9 correct plus 1 stray give 9/11 ≈ 0.82, which
                        // fails.
                        if (want == Material.AIR && have == Material.AIR) continue;
                        total++;
                        if (want == have) correct++;
                    }
                }
            }
            // A plot with nothing to compare scores 0 and therefore fails.
            double ratio = total == 0 ? 0 : (double) correct / total;
            stat(participant, "blocks_correct", correct);
            stat(participant, "blocks_wrong", total - correct);
            participant.addScore(correct);
            Player player = participant.player();
            if (ratio >= threshold) {
                stat(participant, "rounds_survived", 1L);
                // Below 1000 counted cells a ratio of 0.999 or more can only come from correct ==
                // total.
                if (ratio >= 0.999) {
                    stat(participant, "perfect_builds", 1L);
                    participant.addScore(settingInt("scoring.perfect-bonus", 50));
                }
                if (player != null) core.messages().send(player, "game.speedbuilders.passed",
                        "percent", (int) (ratio * 100));
            } else {
                // loseLife returns the lives left; elimination happens at zero or below.
                int left = participant.loseLife();
                if (player != null) core.messages().send(player, "game.speedbuilders.failed",
                        "percent", (int) (ratio * 100), "lives", Math.max(0, left));
                if (left <= 0) eliminate(participant);
            }
        }
        markWinCheckDirty();
    }

    @Override
    protected boolean onBlockPlace(MatchPlayer participant, Block block) {
        if (phase != Phase.BUILD) return false;
        Location plot = plots.get(participant.uuid());
        // Place and break are allowed only during BUILD and within 30 blocks (900 = 30 squared) of
        // the player's own plot origin.
        return plot != null && block.getLocation().distanceSquared(plot) < 900;
    }

    @Override
    protected boolean onBlockBreak(MatchPlayer participant, Block block) {
        return onBlockPlace(participant, block);
    }

    @Override
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double amount) {
        return false;
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) {
        return DeathPolicy.RESPAWN;
    }

    @Override
    protected MatchResult checkWin() {
        List<MatchPlayer> standing = alive();
        // A lone survivor wins only when the match had more than one participant.
        if (standing.size() == 1 && participants().size() > 1) {
            stat(standing.get(0), "speedbuilders_wins", 1L);
            return MatchResult.playerWin(standing.get(0));
        }
        if (round > rounds) {
            List<MatchPlayer> ranked = new ArrayList<>(playing());
            // Sorts by score, highest first; List.sort is stable, so tied players keep their
            // playing() order and the earliest of them wins.
            ranked.sort(Comparator.<MatchPlayer>comparingInt(MatchPlayer::score).reversed());
            if (!ranked.isEmpty()) return MatchResult.playerWin(ranked.get(0));
        }
        return null;
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer participant) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.round-n") + round + "&7/&a" + rounds);
        lines.add(t("hud.phase") + switch (phase) {
            case PREVIEW -> t("hud.phase.preview");
            case BUILD -> t("hud.phase.build");
            case SCORING -> t("hud.phase.scoring");
        });
        // Integer division floors the seconds, and the clamp hides the negative count that remains
        // after the last round.
        lines.add(t("hud.time") + Math.max(0, phaseTicks / 20) + "s");
        lines.add("");
        if (participant != null) {
            lines.add(t("hud.lives") + Math.max(0, participant.lives()));
            lines.add(t("hud.points") + participant.score());
        }
        lines.add("");
        return lines;
    }
}
