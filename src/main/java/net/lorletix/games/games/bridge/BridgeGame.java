/*
 * Registers The Bridge as a team game mode. It gives the mode its name, category and icon, and
 * states what an arena must contain: two to eight team spawns and one goal marker per team. It
 * also supplies default block-to-marker mappings, lists the stat keys a match records, and builds
 * a BridgeMatch for each new match.
 */
package net.lorletix.games.games.bridge;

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

public final class BridgeGame extends GameMode {

    @Override public String id() { return "bridge"; }
    @Override public String displayName() { return "The Bridge"; }
    @Override public GameCategory category() { return GameCategory.WARS; }
    @Override public Material icon() { return Material.END_PORTAL_FRAME; }

    @Override public ArenaRequirements requirements() {
        return ArenaRequirements.builder()
                .need(MarkerType.TEAM_SPAWN).between(2, 8)
                .need(MarkerType.GOAL).hint("the block in the middle of the portal, one per team").perTeam()
                .build();
    }

    /**
     * Keys are block material names and values are marker type names. The beacon maps to a CENTER
     * marker, which the requirements above do not demand.
     */
    @Override public Map<String, String> defaultMarkers() {
        return Map.of("RED_WOOL", "TEAM_SPAWN", "END_PORTAL_FRAME", "GOAL", "BEACON", "CENTER");
    }

    /**
     * Each key here is one that BridgeMatch records through stat().
     */
    @Override public List<String> statKeys() {
        return List.of("goals", "goals_conceded", "bow_kills", "blocks_placed", "void_deaths");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new BridgeMatch(core, this, arena, world, id);
    }
}
