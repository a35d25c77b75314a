/*
 * Registers Capture the Flag as a game mode. It gives the id, name, category and banner icon, and
 * states what an arena must hold: at least two team spawns, one flag per team and optionally a
 * center. It also maps material names to marker type names, lists the stat keys the match records,
 * and builds a CtfMatch for each match.
 */
package net.lorletix.games.games.ctf;

import java.util.List;
import java.util.Map;

import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.ArenaRequirements;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.game.GameCategory;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;

import org.bukkit.Material;

/** Capture the Flag: each team tends its own flag; bring the enemy flag home to score. */
public final class CtfGame extends GameMode {

    @Override
    public String id() {
        return "ctf";
    }

    @Override
    public String displayName() {
        return "Capture the Flag";
    }

    @Override
    public GameCategory category() {
        return GameCategory.WARS;
    }

    @Override
    public Material icon() {
        return Material.RED_BANNER;
    }

    @Override
    public ArenaRequirements requirements() {
        // A FLAG marker is required for every team, while a CENTER marker is only wanted and an
        // arena without one still qualifies.
        return ArenaRequirements.builder()
                .need(MarkerType.TEAM_SPAWN).atLeast(2)
                .need(MarkerType.FLAG).hint("one banner per team, in its own base").perTeam()
                .want(MarkerType.CENTER).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        return Map.of(
                "RED_WOOL", "TEAM_SPAWN",
                "RED_BANNER", "FLAG",
                "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        // These four keys are exactly the ones CtfMatch passes to stat, so a key renamed here must
        // also be renamed there.
        return List.of("flags_captured", "flags_returned", "flag_carrier_kills", "time_carrying");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        // Passes the inherited core so the match can reach configs and rewards.
        return new CtfMatch(core, this, arena, world, id);
    }
}
