/*
 * Describes the dropper game mode to the surrounding framework: its fixed identity and menu icon,
 * the arena markers it needs, which block materials map to which marker types by default, and the
 * stat keys it records. For each arena and world it builds a fresh DropperMatch, which does the
 * actual level handling.
 */
package net.lorletix.games.games.dropper;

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

/**
 * Dropper — fall through each level and land in water to advance.
 * Touching a non-air block resets the player to that level's start (config toggle).
 */
public final class DropperGame extends GameMode {

    @Override public String id() { return "dropper"; }
    @Override public String displayName() { return "Dropper"; }
    @Override public GameCategory category() { return GameCategory.ARCADE; }
    @Override public Material icon() { return Material.WATER_BUCKET; }
    @Override public boolean freeForAll() { return true; }

    @Override
    public ArenaRequirements requirements() {
        // An arena is accepted only with at least one START and one FINISH marker; DropperMatch
        // keys both kinds by their number, so start N and finish N belong to level N.
        return ArenaRequirements.builder()
                .need(MarkerType.START).hint("one emerald block at the top of each level, numbered").atLeast(1)
                .need(MarkerType.FINISH).hint("the water at the bottom of each level").atLeast(1)
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Material names map to marker type names; CENTER is listed here, but DropperMatch itself
        // reads only START and FINISH markers.
        return Map.of("EMERALD_BLOCK", "START", "GOLD_BLOCK", "FINISH", "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        // These are the names DropperMatch passes to its stat calls: levels_completed per water
        // landing, total_falls per reset, perfect_runs per run with no reset, and best_time as a
        // run length in milliseconds.
        return List.of("levels_completed", "best_time", "total_falls", "perfect_runs");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        // Each call yields a separate match with its own per-level location maps.
        return new DropperMatch(core, this, arena, world, id);
    }
}
