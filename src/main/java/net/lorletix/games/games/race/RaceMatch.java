/*
 * Runs one race, with all progress kept as keyed values on each MatchPlayer. onPrepare reads the
 * settings and the sorted checkpoints, and onStart resets each racer's counters and mounts them.
 * onMove then advances "checkpoint" and, once every checkpoint is reached, completes a lap through
 * completeLap. After the last lap, finishRace sets the "finished" flag and the placement, which
 * checkWin reads to name the winner. The scoreboard and placeholders compute a live position from
 * the same lap and checkpoint values, and onRespawn uses "checkpoint" to pick where a racer comes
 * back.
 */
package net.lorletix.games.games.race;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Checkpoints are visited in order (unless strict order is switched off) before the finish
 * completes a lap; each new lap resets the checkpoint count. The {@code mode} setting picks
 * the vehicle: foot, boat, horse, or elytra with rockets.
 */
public final class RaceMatch extends Match {

    /**
     * Sorted by checkpoint number, so index i is checkpoint i+1 and a "checkpoint" value of n
     * means indexes 0..n-1 are done.
     */
    private final List<Marker> checkpoints = new ArrayList<>();
    /**
     * Stays null when the arena has no FINISH marker; onMove then never completes a lap.
     */
    private Location finish;
    private int laps = 3;
    /**
     * In blocks; onMove compares squared distances against radius*radius, so no square root is
     * needed.
     */
    private int radius = 4;
    private String vehicle = "FOOT";

    public RaceMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        // Clamped so a setting of 0 or below still gives a one-lap race.
        laps = Math.max(1, settingInt("laps", 3));
        radius = settingInt("checkpoints.radius", 4);
        vehicle = settingString("mode", "FOOT").toUpperCase(Locale.ROOT);
        checkpoints.addAll(world().markers().of(MarkerType.CHECKPOINT));
        // Orders by the number after the colon, so markers placed as CHECKPOINT:2, CHECKPOINT:1
        // end up as [1, 2]. The sort is stable, so equal numbers keep their marker order.
        checkpoints.sort(Comparator.comparingInt(marker -> marker.parameterInt(0)));
        Marker finishMarker = world().markers().first(MarkerType.FINISH);
        // The racer must reach within radius of this stand location to complete a lap.
        if (finishMarker != null) finish = finishMarker.toStandLocation(bukkitWorld());
    }

    @Override
    protected void onStart() {
        for (MatchPlayer participant : playing()) {
            // A checkpoint count of 0 means nothing reached yet in lap 1. Both timers start at the
            // same moment, so the first lap time and the total time share a base.
            participant.setNumber("checkpoint", 0);
            participant.setNumber("lap", 1);
            participant.set("lap-started", System.currentTimeMillis());
            participant.set("started-at", System.currentTimeMillis());
            mount(participant);
        }
    }

    /**
     * Spawns the vehicle chosen by the mode setting. It is called on start and again on every
     * respawn, so each respawn gives a fresh boat or horse, or another stack of rockets for
     * elytra. Offline players (null player) are skipped.
     */
    private void mount(MatchPlayer participant) {
        Player player = participant.player();
        if (player == null) return;
        switch (vehicle) {
            case "BOAT" -> {
                Boat boat = player.getWorld().spawn(player.getLocation(), Boat.class);
                // Not persistent, so the boat is not saved with the chunk.
                boat.setPersistent(false);
                boat.addPassenger(player);
            }
            case "HORSE" -> {
                // The consumer sets up the horse before it is added to the world. It is tamed to
                // and owned by the rider and saddled so it can be steered. Its base speed comes
                // from vehicle.horse-speed, parsed as a double.
                Horse horse = player.getWorld().spawn(player.getLocation(), Horse.class, h -> {
                    h.setTamed(true);
                    h.setOwner(player);
                    h.setAdult();
                    h.setPersistent(false);
                    h.getInventory().setSaddle(new ItemStack(Material.SADDLE));
                    AttributeInstance speed = h.getAttribute(Attribute.MOVEMENT_SPEED);
                    if (speed != null) speed.setBaseValue(
                            Double.parseDouble(settingString("vehicle.horse-speed", "0.35")));
                });
                horse.addPassenger(player);
            }
            case "ELYTRA" -> {
                // Replaces whatever is in the chestplate slot and adds the starting rockets,
                // vehicle.rocket-max of them.
                player.getInventory().setChestplate(new ItemStack(Material.ELYTRA));
                player.getInventory().addItem(new ItemStack(Material.FIREWORK_ROCKET,
                        settingInt("vehicle.rocket-max", 8)));
            }
            default -> { /* on foot: nothing to mount */ }
        }
    }

    /** Once a second, gives elytra racers one rocket while they hold fewer than the cap. */
    @Override protected void onTick(int tick) {
        if (tick % 20 != 0) return;
        if (!"ELYTRA".equals(vehicle)) return;
        int max = settingInt("vehicle.rocket-max", 8);
        for (MatchPlayer participant : alive()) {
            Player player = participant.player();
            if (player == null) continue;
            // Counts rockets across every slot getContents returns. At most one is added per pass,
            // so with a cap of 8 and 5 held it takes three seconds to top up.
            int rockets = 0;
            for (org.bukkit.inventory.ItemStack item : player.getInventory().getContents()) {
                if (item != null && item.getType() == Material.FIREWORK_ROCKET) rockets += item.getAmount();
            }
            if (rockets < max) player.getInventory().addItem(new ItemStack(Material.FIREWORK_ROCKET));
        }
    }

    @Override
    protected void onMove(MatchPlayer participant, Location from, Location to) {
        // Finished racers keep moving freely without triggering laps or checkpoints.
        if (participant.flag("finished")) return;
        int reached = participant.number("checkpoint", 0);

        // the finish only counts once every checkpoint of the lap has been reached
        if (finish != null && reached >= checkpoints.size()
                && to.distanceSquared(finish) <= (double) radius * radius) {
            // With radius 4 the limit is 16, so a position 3.5 blocks away (12.25) completes the
            // lap and one 4.5 away (20.25) does not.
            completeLap(participant);
            return;
        }
        // All checkpoints of the lap are done but the racer is not at the finish yet, so there is
        // nothing left to test.
        if (reached >= checkpoints.size()) return;

        boolean strict = settingBool("checkpoints.strict-order", true);
        // In strict order only the next checkpoint counts; otherwise the first checkpoint in range
        // wins, and the count jumps to its number, so checkpoints in between count as reached.
        int startIndex = strict ? reached : 0;
        // Example: with reached = 2, strict mode tests only index 2 (checkpoint 3), while
        // non-strict mode tests every index from 0.
        int endIndex = strict ? reached + 1 : checkpoints.size();
        for (int i = startIndex; i < endIndex; i++) {
            Location point = checkpoints.get(i).toStandLocation(bukkitWorld());
            if (to.distanceSquared(point) > (double) radius * radius) continue;
            // In non-strict mode, being inside an already reached checkpoint ends the scan. A
            // later checkpoint that is also in range then does not count on this move.
            if (i < reached) return;
            // Non-strict jumps: with reached = 0 and index 2 in range, the count becomes 3. The
            // stat still grows by just 1.
            participant.setNumber("checkpoint", i + 1);
            stat(participant, "checkpoints_reached", 1L);
            Player player = participant.player();
            if (player != null) {
                Sound sound = Effects.sound(settingString("checkpoints.sound", "entity.experience_orb.pickup"));
                if (sound != null) player.playSound(player.getLocation(), sound, 1f, 1.5f);
                // Shows progress as the reached count over the total, e.g. "3/5".
                player.sendActionBar(Text.of(t("hud.checkpoint-hit") + (i + 1) + "/" + checkpoints.size()));
            }
            return;
        }
    }

    private void completeLap(MatchPlayer participant) {
        // The lap time is recorded as best_lap before the last-lap test, so the final lap also
        // counts. A missing lap-started falls back to now, giving 0 ms.
        int lap = participant.number("lap", 1);
        long lapStart = participant.get("lap-started", System.currentTimeMillis());
        long lapTime = System.currentTimeMillis() - lapStart;
        core.stats().recordBest(participant.uuid(), "race", "best_lap", lapTime, true);

        // With laps = 3, completing lap 3 ends the race for this player.
        if (lap >= laps) {
            finishRace(participant);
            return;
        }
        participant.setNumber("lap", lap + 1);
        // Resetting the count starts the next lap at checkpoint 1 and keeps the finish locked
        // until all checkpoints are reached again.
        participant.setNumber("checkpoint", 0);
        participant.set("lap-started", System.currentTimeMillis());
        Player player = participant.player();
        if (player != null) core.messages().send(player, "game.race.lap",
                "lap", lap + 1, "total", laps, "time", TimeUtil.clock(java.time.Duration.ofMillis(lapTime)));
    }

    private void finishRace(MatchPlayer participant) {
        // Set first, so further moves are ignored and later finishers count this player as ahead
        // of them.
        participant.flag("finished", true);
        long started = participant.get("started-at", System.currentTimeMillis());
        long total = System.currentTimeMillis() - started;
        // Place is 1 plus the number of other participants already flagged finished: the first
        // finisher gets 1, the next 2, and so on.
        int place = 1;
        for (MatchPlayer other : participants()) {
            if (other != participant && other.flag("finished")) place++;
        }
        participant.placement(place);
        // Example: place 1 scores 990 and place 3 scores 970. The floor of 0 applies from place
        // 100 onward.
        participant.score(Math.max(0, 1000 - (place * 10)));
        core.stats().recordBest(participant.uuid(), "race", "best_time", total, true);
        if (place == 1) stat(participant, "races_won", 1L);
        if (place <= 3) stat(participant, "podiums", 1L);
        broadcast("game.race.finished", "player", participant.name(),
                "place", place, "time", TimeUtil.clock(java.time.Duration.ofMillis(total)));
        // Placement is already stored here, so the next checkWin can find the first-place
        // finisher.
        markWinCheckDirty();
    }

    @Override
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double amount) {
        // True only when rules.pvp is off and no participant caused the damage. With pvp on, every
        // call returns false.
        return !settingBool("rules.pvp", false) && attacker == null;
    }

    @Override protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.RESPAWN; }

    @Override
    protected void onRespawn(MatchPlayer participant) {
        // With this setting off, the respawn neither teleports nor re-mounts the player.
        if (!settingBool("rules.off-track-respawn", true)) return;
        Player player = participant.player();
        if (player == null) return;
        int reached = participant.number("checkpoint", 0);
        // The last reached checkpoint is used: reached 2 gives index 1 (checkpoint 2). A count of
        // 0, including right after a new lap starts, falls back to the player's spawn.
        Location target = reached > 0 && reached <= checkpoints.size()
                ? checkpoints.get(reached - 1).toStandLocation(bukkitWorld())
                : spawnFor(participant);
        if (target != null) player.teleport(target);
        mount(participant);
    }

    @Override
    protected MatchResult checkWin() {
        // Returns the finisher holding placement 1; null means there is no winner yet.
        for (MatchPlayer participant : participants()) {
            if (participant.flag("finished") && participant.placement() == 1) {
                return MatchResult.playerWin(participant);
            }
        }
        return null;
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer participant) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(elapsed()));
        lines.add("");
        if (participant != null) {
            // The "&7/&a" color codes separate the current value from the total, e.g. lap 2/3.
            lines.add(t("hud.lap") + participant.number("lap", 1) + "&7/&a" + laps);
            lines.add(t("hud.checkpoint") + participant.number("checkpoint", 0) + "&7/&a" + checkpoints.size());
            lines.add(t("hud.place") + positionOf(participant));
        }
        lines.add("");
        return lines;
    }

    private int positionOf(MatchPlayer participant) {
        // Position is 1 plus the number of playing racers on a later lap, or on the same lap with
        // more checkpoints. Example: at lap 2, checkpoint 1, a rival at lap 2, checkpoint 3 counts
        // as ahead, while one at lap 1, checkpoint 5 does not. Equal progress shares a position.
        int ahead = 1;
        int myLap = participant.number("lap", 1);
        int myPoint = participant.number("checkpoint", 0);
        for (MatchPlayer other : playing()) {
            if (other == participant) continue;
            int lap = other.number("lap", 1);
            int point = other.number("checkpoint", 0);
            if (lap > myLap || (lap == myLap && point > myPoint)) ahead++;
        }
        return ahead;
    }

    @Override
    public Map<String, String> placeholders(MatchPlayer participant) {
        // LinkedHashMap keeps the keys in insertion order.
        Map<String, String> out = new LinkedHashMap<>();
        out.put("laps", String.valueOf(laps));
        if (participant != null) {
            out.put("lap", String.valueOf(participant.number("lap", 1)));
            out.put("position", String.valueOf(positionOf(participant)));
        }
        return out;
    }
}
