/*
 * Runs a best-of-N Wool Wars match. Each team owns a cuboid built from WOOL_AREA markers, and a
 * team wins a round once every block of its cuboid is the team's wool colour. Once a second,
 * onTick tops up wool and calls checkRound. winRound then counts the win and either schedules the
 * next round or leaves the deciding win to checkWin. The block hooks let players place only their
 * own wool inside their own cuboid, and breaking wool turns it white instead of removing it. The
 * areas map, roundWins, roundOver and currentRound are shared across all these steps.
 */
package net.lorletix.games.games.woolwars;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.core.util.Cuboid;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.core.util.Vec3i;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** "Wool Wars" match runner with round scoring. */
public final class WoolWarsMatch extends Match {

    /**
     * Maps a team id to its cuboid. Insertion order decides which team checkRound tests first.
     */
    private final Map<String, Cuboid> areas = new LinkedHashMap<>();
    private final Map<String, Integer> roundWins = new LinkedHashMap<>();
    /**
     * Replaced in onPrepare by the rounds setting, which is raised to 1 if it is lower.
     */
    private int rounds = 3;
    private int currentRound = 1;
    /**
     * Set by winRound and cleared by startRound. While it is true, onTick does nothing.
     */
    private boolean roundOver;

    public WoolWarsMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        rounds = Math.max(1, settingInt("rounds", 3));
        buildAreas();
    }

    // --- areas -------------------------------------------------------------

    private void buildAreas() {
        Map<String, List<Marker>> byTeam = new LinkedHashMap<>();
        List<Marker> looseCorners = new ArrayList<>();
        for (Marker marker : world().markers().of(MarkerType.WOOL_AREA)) {
            if (marker.hasParameter()) {
                // Parameters are upper-cased, so markers tagged "red" and "RED" fall into the same
                // group.
                byTeam.computeIfAbsent(marker.parameter().toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(marker);
            } else {
                looseCorners.add(marker);
            }
        }
        for (Map.Entry<String, List<Marker>> entry : byTeam.entrySet()) {
            // A team with a single corner gets no area here. With three or more corners, only the
            // first two are used.
            if (entry.getValue().size() < 2) continue;
            areas.put(entry.getKey(), new Cuboid(entry.getValue().get(0).position(), entry.getValue().get(1).position()));
        }
        // fall back: pair up loose WOOL_AREA markers in team order
        List<String> teamIds = new ArrayList<>(teams().keySet());
        // Loose corners are paired in marker order: corners 0 and 1 go to the first team, 2 and 3
        // to the second. An odd last corner is ignored. If a team already has a parameter area,
        // its pair is used up and not passed to the next team.
        for (int i = 0; i + 1 < looseCorners.size(); i += 2) {
            int teamIndex = i / 2;
            if (teamIndex >= teamIds.size()) break;
            String id = teamIds.get(teamIndex);
            if (areas.containsKey(id)) continue;
            areas.put(id, new Cuboid(looseCorners.get(i).position(), looseCorners.get(i + 1).position()));
        }
        // Every team starts with 0 wins, so the lookups in winRound always find a value.
        for (String id : teams().keySet()) roundWins.putIfAbsent(id, 0);
    }

    // --- rounds ------------------------------------------------------------

    @Override
    protected void onStart() {
        startRound();
    }

    /**
     * Resets the cuboids. Then each playing player is set ALIVE, teleported to spawn, healed to
     * 20, given the kit and given a stack of team wool.
     */
    private void startRound() {
        roundOver = false;
        clearAreas();
        for (MatchPlayer mp : playing()) {
            mp.status(MatchPlayer.Status.ALIVE);
            Player p = mp.player();
            if (p == null) continue;
            Location spawn = spawnFor(mp);
            if (spawn != null) p.teleport(spawn);
            p.setHealth(20.0);
            core.kits().give(this, mp);
            giveWool(mp);
        }
        broadcast("game.woolwars.round-start", "round", currentRound, "total", rounds);
    }

    /**
     * Any block whose material name ends in _WOOL becomes white wool, while other blocks inside
     * the cuboid are left alone. Passing false skips physics updates.
     */
    private void clearAreas() {
        for (Cuboid area : areas.values()) {
            for (Vec3i vec : area.blocks()) {
                Block block = vec.toLocation(bukkitWorld()).getBlock();
                if (block.getType().name().endsWith("_WOOL")) {
                    block.setType(Material.WHITE_WOOL, false);
                }
            }
        }
    }

    private void giveWool(MatchPlayer mp) {
        Player p = mp.player();
        if (p == null || mp.team() == null) return;
        Material wool = ColorPalette.wool(mp.team().color());
        p.getInventory().addItem(new ItemStack(wool, 64));
    }

    @Override
    protected void onTick(int tick) {
        if (roundOver) return;
        // Runs only on every 20th tick, which is once per second at the standard 20 ticks per
        // second.
        if (tick % 20 != 0) return;
        if (settingBool("wool.infinite", true)) {
            for (MatchPlayer mp : alive()) topUp(mp);
        }
        checkRound();
    }

    /**
     * Adds up all stacks of the team's wool. If the total is below 16, it adds enough to reach 64;
     * for example, holding 10 gives 54 more.
     */
    private void topUp(MatchPlayer mp) {
        Player p = mp.player();
        if (p == null || mp.team() == null) return;
        Material wool = ColorPalette.wool(mp.team().color());
        int have = 0;
        for (ItemStack item : p.getInventory().getContents()) {
            if (item != null && item.getType() == wool) have += item.getAmount();
        }
        if (have < 16) p.getInventory().addItem(new ItemStack(wool, 64 - have));
    }

    // --- block rules -------------------------------------------------------

    @Override
    protected boolean onBlockPlace(MatchPlayer mp, Block block) {
        // A false return cancels the action, so players with no team cannot place blocks.
        if (mp == null || mp.team() == null) return false;
        Cuboid area = areas.get(mp.team().id());
        // A team with no cuboid falls back to the base Match rule.
        if (area == null) return super.onBlockPlace(mp, block);
        Vec3i pos = new Vec3i(block.getX(), block.getY(), block.getZ());
        if (!area.contains(pos)) return false; // only inside the own cuboid
        // Inside the cuboid, only the team's own wool colour may be placed. Enemy wool and any
        // other block are refused.
        if (block.getType() != ColorPalette.wool(mp.team().color())) return false;
        stat(mp, "wool_placed", 1L);
        markWinCheckDirty();
        return true;
    }

    @Override
    protected boolean onBlockBreak(MatchPlayer mp, Block block) {
        if (mp == null || mp.team() == null) return false;
        // Blocks that are not wool can never be broken.
        if (!block.getType().name().endsWith("_WOOL")) return false;
        Vec3i pos = new Vec3i(block.getX(), block.getY(), block.getZ());
        Cuboid own = areas.get(mp.team().id());
        boolean inOwn = own != null && own.contains(pos);
        // By default own wool is protected and enemy wool can be broken. Wool outside every cuboid
        // counts as not own, so it follows break-enemy.
        if (inOwn && !settingBool("wool.break-own", false)) return false;
        if (!inOwn && !settingBool("wool.break-enemy", true)) return false;
        // Breaking white wool also leaves it white, and it still counts toward wool_broken.
        block.setType(Material.WHITE_WOOL, false); // broken wool turns back to white
        stat(mp, "wool_broken", 1L);
        markWinCheckDirty();
        return false; // cancel the actual break
    }

    // --- win condition -----------------------------------------------------

    private void checkRound() {
        // Stops at the first filled area in insertion order, so at most one team wins per check.
        for (Map.Entry<String, Cuboid> entry : areas.entrySet()) {
            MatchTeam team = team(entry.getKey());
            if (team == null) continue;
            if (filled(entry.getValue(), ColorPalette.wool(team.color()))) {
                winRound(team);
                break;
            }
        }
    }

    /**
     * Returns false at the first block that does not match. An area whose blocks() yields nothing
     * counts as filled.
     */
    private boolean filled(Cuboid area, Material wool) {
        for (Vec3i vec : area.blocks()) {
            Block b = vec.toLocation(bukkitWorld()).getBlock();
            if (b.getType() != wool) return false;
        }
        return true;
    }

    private void winRound(MatchTeam team) {
        roundOver = true;
        roundWins.merge(team.id(), 1, Integer::sum);
        for (MatchPlayer mp : team.members()) stat(mp, "rounds_won", 1L);
        broadcast("game.woolwars.round-won", "team", team.coloredName(),
                "round", currentRound, "wins", roundWins.get(team.id()));
        playSound("ui.toast.challenge_complete", 1f, 1f);
        markWinCheckDirty();
        // The majority check uses integer division. With 3 rounds, rounds/2 is 1, so the second
        // win decides the match. With 4 rounds it takes 3 wins.
        if (roundWins.get(team.id()) > rounds / 2) {
            return; // match-winning round; checkWin() ends it
        }
        currentRound++;
        // currentRound is incremented first, so the next round's broadcast shows the new number.
        // 100 ticks gives a 5-second pause.
        core.scheduler().later(100L, this::startRound); // 5 s breather between rounds
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.RESPAWN; }

    @Override
    protected MatchResult checkWin() {
        for (Map.Entry<String, Integer> entry : roundWins.entrySet()) {
            if (entry.getValue() > rounds / 2) {
                MatchTeam team = team(entry.getKey());
                if (team != null) return MatchResult.teamWin(team);
            }
        }
        return null;
    }

    @Override
    public String teamExtra(MatchTeam team) {
        Cuboid area = areas.get(team.id());
        int filled = area == null ? 0 : percentFilled(area, ColorPalette.wool(team.color()));
        return filled + "%";
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer player) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.round") + currentRound + "&7/&a" + rounds);
        lines.add("");
        for (MatchTeam team : teams().values()) {
            Cuboid area = areas.get(team.id());
            int percent = area == null ? 0 : percentFilled(area, ColorPalette.wool(team.color()));
            lines.add(team.chatTag() + team.displayName() + "&7: &f" + percent + "% &8("
                    + roundWins.getOrDefault(team.id(), 0) + " round)");
        }
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(elapsed()));
        lines.add("");
        return lines;
    }

    /**
     * Integer division rounds down: 45 of 60 blocks gives 4500/60 = 75. A zero volume returns 0
     * before any division.
     */
    private int percentFilled(Cuboid area, Material wool) {
        long total = area.volume();
        if (total == 0) return 0;
        long filled = 0;
        for (Vec3i vec : area.blocks()) {
            if (vec.toLocation(bukkitWorld()).getBlock().getType() == wool) filled++;
        }
        return (int) (filled * 100 / total);
    }
}
