/*
 * Runs one Block Party match as a cycle of three phases driven by onTick. In DANCE, music plays
 * while random floor cells change colour. In CALL, the music stops, a target colour is named and a
 * countdown runs that shortens each round. In CLEAR, every floor cell not of that colour becomes
 * air. When CLEAR's timer runs out the floor is rebuilt, the round count rises and dancing starts
 * again. The floor is the cuboid between the two PARTY_FLOOR markers, and players are eliminated
 * once they fall more than three blocks below it.
 */
package net.lorletix.games.games.blockparty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.music.MusicTrack;
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.core.util.Cuboid;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.core.util.Vec3i;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class BlockPartyMatch extends Match {

    private enum Phase { DANCE, CALL, CLEAR }

    private final Random random = new Random();
    /**
     * Colours used both for the floor and for the called target. The ColorPalette wool fallback
     * applies only when floor.materials gives no usable non-air material.
     */
    private final List<Material> palette = new ArrayList<>();
    /**
     * The colour last placed in each cell; beginClear compares against it, and restoreFloor uses
     * it to refill holes.
     */
    private final Map<Vec3i, Material> floor = new LinkedHashMap<>();
    /**
     * Floor positions in the order Cuboid.blocks() yields them, kept as a list so churn can pick
     * one by random index.
     */
    private final List<Vec3i> cells = new ArrayList<>();
    private Cuboid area;

    private Material target;
    private int round;
    /**
     * Ticks left in the current phase; each tick method decrements it and starts the next phase
     * when it reaches zero.
     */
    private int phaseTicks;
    private Phase phase = Phase.DANCE;
    /**
     * Handle returned by core.music().play, passed back to stop; reset to 0 once stopped.
     */
    private long music;
    /**
     * Counts dance ticks so that churn acts only every floor.shuffle-every ticks; beginDance
     * resets it.
     */
    private int churnTimer;

    public BlockPartyMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        for (String k : settingList("floor.materials")) {
            Material m = Effects.material(k);
            if (m != null && m != Material.AIR) palette.add(m);
        }
        if (palette.isEmpty()) {
            for (String colour : ColorPalette.ORDER) {
                Material material = ColorPalette.wool(colour);
                if (material != Material.AIR) palette.add(material);
            }
        }
        List<Marker> corners = world().markers().of(MarkerType.PARTY_FLOOR);
        // With fewer than two corners, area stays null and every floor method returns early, so
        // the phases cycle without touching any blocks.
        if (corners.size() >= 2) {
            area = new Cuboid(corners.get(0).position(), corners.get(1).position());
            for (Vec3i v : area.blocks()) cells.add(v);
        }
    }

    @Override
    protected void onStart() {
        round = 1;
        shuffleFloor();
        beginDance();
    }

    // ---------------------------------------------------------------- phases --

    /** Free dancing under the music; the floor quietly reshuffles. */
    private void beginDance() {
        phase = Phase.DANCE;
        target = null;
        churnTimer = 0;
        double seconds = settingDouble("rounds.dance-time", 5.0);
        // A dance lasts at least 20 ticks; the default of 5.0 seconds gives 100 ticks.
        phaseTicks = (int) Math.max(20, seconds * 20);
        for (MatchPlayer mp : alive()) {
            Player p = mp.player();
            if (p != null) p.getInventory().clear();
        }
        music = core.music().play(settingList("music.playlist"), players());
        broadcastActionBar("game.blockparty.dance", "round", round);
    }

    /** Music stops, a colour is called, and a countdown runs. */
    private void beginCall() {
        phase = Phase.CALL;
        core.music().stop(music);
        music = 0;
        // Needs a non-empty palette, because Random.nextInt throws on a bound of zero.
        target = palette.get(random.nextInt(palette.size()));

        double start = settingDouble("rounds.start-time", 6.0);
        double decrease = settingDouble("rounds.decrease", 0.4);
        double floorTime = settingDouble("rounds.min-time", 1.5);
        // Call time drops by rounds.decrease each round but never below rounds.min-time. With the
        // defaults, round 1 gets 6.0 s (120 ticks) and round 5 gets 6.0 − 1.6 = 4.4 s (88 ticks).
        // From round 13 on it is held at 1.5 s (30 ticks).
        double seconds = Math.max(floorTime, start - decrease * (round - 1));
        phaseTicks = (int) Math.max(10, seconds * 20);

        for (MatchPlayer mp : alive()) {
            Player p = mp.player();
            if (p == null) continue;
            p.getInventory().clear();
            // Puts a block of the called colour in the middle hotbar slot and selects that slot,
            // so every player is holding it.
            p.getInventory().setItem(4, ItemBuilder.of(target).name("&f&l" + friendly(target)).build());
            p.getInventory().setHeldItemSlot(4);
            core.messages().send(p, "game.blockparty.colour",
                    "colour", friendly(target), "round", round);
        }
        core.music().note(players(), settingString("music.stop-instrument", "PLING"), "F#5");
    }

    /** The floor drops out; anyone left on swatches that aren't the colour is out. */
    private void beginClear() {
        phase = Phase.CLEAR;
        phaseTicks = (int) Math.max(10, settingDouble("rounds.clear-time", 2.0) * 20);

        if (area != null) {
            for (Map.Entry<Vec3i, Material> e : floor.entrySet()) {
                if (e.getValue() == target) continue;
                // Passing false to setType applies no physics updates when the blocks become air.
                e.getKey().toLocation(bukkitWorld()).getBlock().setType(Material.AIR, false);
            }
            Sound explode = Effects.sound("entity.generic.explode");
            if (explode != null && bukkitWorld() != null) {
                bukkitWorld().playSound(area.center().toLocation(bukkitWorld()), explode, 0.6f, 1.4f);
            }
        }

        markWinCheckDirty();
    }

    // -------------------------------------------------------------- per tick --

    @Override
    protected void onTick(int tick) {
        switch (phase) {
            case DANCE -> tickDance();
            case CALL -> tickCall();
            case CLEAR -> tickClear();
        }
    }

    private void tickDance() {
        churn();
        if (--phaseTicks <= 0) beginCall();
    }

    private void tickCall() {
        // Shows the time left every 10 ticks, that is every half second; for example, 88 ticks
        // shows as 4.4.
        if (phaseTicks % 10 == 0) {
            broadcastActionBar("game.blockparty.hurry", "colour", friendly(target),
                    "time", String.format(Locale.ROOT, "%.1f", phaseTicks / 20.0));
        }
        if (--phaseTicks <= 0) beginClear();
    }

    private void tickClear() {
        // The floor is refilled before round++, so the next dance starts on a whole floor. Players
        // still alive get rounds_survived for the round they just cleared.
        if (--phaseTicks > 0) return;
        restoreFloor();
        round++;
        for (MatchPlayer mp : alive()) stat(mp, "rounds_survived", 1L);
        beginDance();
    }

    // ------------------------------------------------------------ the floor --

    /** Fills every cell with a random colour. */
    private void shuffleFloor() {
        if (area == null) return;
        floor.clear();
        for (Vec3i v : cells) {
            Material m = palette.get(random.nextInt(palette.size()));
            floor.put(v, m);
            v.toLocation(bukkitWorld()).getBlock().setType(m, false);
        }
    }

    private void churn() {
        if (area == null || !settingBool("floor.live-shuffle", true)) return;
        int every = Math.max(1, settingInt("floor.shuffle-every", 4));
        // With every = 4, churn changes blocks on dance ticks 4, 8, 12 and so on.
        if (++churnTimer % every != 0) return;

        int blocks = Math.max(1, settingInt("floor.shuffle-blocks", 12));
        // Picks may repeat a cell, so fewer than blocks distinct cells can change in one pass.
        for (int i = 0; i < blocks && !cells.isEmpty(); i++) {
            Vec3i v = cells.get(random.nextInt(cells.size()));
            Material m = palette.get(random.nextInt(palette.size()));
            Block block = v.toLocation(bukkitWorld()).getBlock();
            if (block.getType() == Material.AIR) continue; // dropped out — leave it
            floor.put(v, m);
            block.setType(m, false);
        }
    }

    private void restoreFloor() {
        if (area == null) return;
        // By default the whole floor is re-randomised each round; otherwise only cells that are
        // air get their recorded colour back.
        if (settingBool("floor.shuffle-each-round", true)) {
            shuffleFloor();
            return;
        }
        for (Map.Entry<Vec3i, Material> e : floor.entrySet()) {
            Block block = e.getKey().toLocation(bukkitWorld()).getBlock();
            if (block.getType() == Material.AIR) block.setType(e.getValue(), false);
        }
    }

    private String friendly(Material m) {
        if (m == null) return "";
        // Strips the wool and concrete suffixes; for example, LIGHT_BLUE_WOOL becomes "light
        // blue".
        return m.name().replace("_WOOL", "").replace("_CONCRETE", "")
                .replace('_', ' ').toLowerCase(Locale.ROOT);
    }

    // -------------------------------------------------------------- elimination --

    @Override
    protected void onMove(MatchPlayer mp, Location from, Location to) {
        if (area == null) return;
        // Eliminates anyone more than three blocks below the floor's lowest y; for a floor at y =
        // 64 that means below y = 61. The current round is passed to recordBest as best_round.
        if (to.getY() < area.min().y() - 3) {
            core.stats().recordBest(mp.uuid(), "blockparty", "best_round", round, false);
            eliminate(mp);
        }
    }

    @Override
    protected void onEnd(MatchResult result) {
        core.music().stop(music);
        music = 0;
        // After the round music stops, the victory track named in music.victory plays only if the
        // music registry finds it.
        MusicTrack fanfare = core.music().get(settingString("music.victory", "victory"));
        if (fanfare != null) core.music().play(fanfare, players());
    }

    @Override
    public Map<String, String> placeholders(MatchPlayer viewer) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("round", String.valueOf(round));
        m.put("colour", friendly(target));
        // The phase label comes from a message key ending in dance, call or clear.
        m.put("phase", core.messages().string("game.blockparty.phase." + phase.name().toLowerCase(Locale.ROOT)));
        return m;
    }
}
