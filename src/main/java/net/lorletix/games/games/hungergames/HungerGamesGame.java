/*
 * Describes the HungerGames mode to the framework: its identity and icon, the arena markers it
 * needs, how builder blocks map to markers, the stat keys it records, and a factory that builds a
 * HungerGamesMatch for each match and passes it this mode's core.
 */
package net.lorletix.games.games.hungergames;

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
 * HungerGames — open-world survival: players start frozen on pedestals around
 * the centre, loot tiered chests, and face a feast and a deathmatch.
 */
public final class HungerGamesGame extends GameMode {

    @Override public String id() { return "hungergames"; }
    @Override public String displayName() { return "HungerGames"; }
    @Override public GameCategory category() { return GameCategory.SURVIVAL; }
    @Override public Material icon() { return Material.CAKE; }

    @Override
    public ArenaRequirements requirements() {
        // An arena must have at least two player spawns and exactly one centre; loot chests are
        // optional and any number is accepted.
        return ArenaRequirements.builder()
                .need(MarkerType.PLAYER_SPAWN).hint("one pedestal per player, in a circle around the centre").atLeast(2)
                .need(MarkerType.CENTER).exactly(1)
                .want(MarkerType.LOOT_CHEST).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // The text after a colon is the marker parameter, which HungerGamesMatch.fillChests reads
        // as the loot tier, so plain chests become tier1 and trapped chests tier2.
        return Map.of(
                "QUARTZ_BLOCK", "PLAYER_SPAWN",
                "BEACON", "CENTER",
                "CHEST", "LOOT_CHEST:tier1",
                "TRAPPED_CHEST", "LOOT_CHEST:tier2",
                "RED_WOOL", "SPECTATOR_SPAWN"
        );
    }

    @Override
    public List<String> statKeys() {
        // chests_opened, longest_survival and deathmatch_wins are the names HungerGamesMatch
        // records stats under.
        return List.of("chests_opened", "longest_survival", "feast_kills", "deathmatch_wins");
    }

    @Override public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new HungerGamesMatch(core, this, arena, world, id);
    }
}
