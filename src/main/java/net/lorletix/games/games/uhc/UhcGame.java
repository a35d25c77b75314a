/*
 * Registers the UHC mode: it supplies the id, display name, survival category and golden apple
 * icon, declares CENTER and SPECTATOR_SPAWN as wanted markers, maps marker blocks to marker types,
 * lists the mode's stat keys, and builds a UhcMatch for each new match.
 */
package net.lorletix.games.games.uhc;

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
 * Ultra-Hardcore: everyone is scattered, grace period, then
 * PvP, last alive wins.
 *
 * <p>Map markers:
 * <ul>
 *   <li>{@code CENTER} - centre of the map (optional).</li>
 *   <li>{@code SPECTATOR_SPAWN} - spectator platform (optional).</li>
 * </ul>
 */
public final class UhcGame extends GameMode {

    @Override public String id() { return "uhc"; }
    @Override public String displayName() { return "UHC"; }
    @Override public GameCategory category() { return GameCategory.SURVIVAL; }
    @Override public Material icon() { return Material.GOLDEN_APPLE; }

    @Override
    public ArenaRequirements requirements() {
        return ArenaRequirements.builder()
                .want(MarkerType.CENTER).any()
                .want(MarkerType.SPECTATOR_SPAWN).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Keys are block material names and values are marker type names, so a beacon becomes
        // CENTER and red wool becomes SPECTATOR_SPAWN.
        return Map.of("BEACON", "CENTER", "RED_WOOL", "SPECTATOR_SPAWN");
    }

    @Override
    public List<String> statKeys() {
        return List.of("longest_survival", "golden_apples_eaten", "diamonds_mined", "best_place");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        // core is inherited from GameMode, and each call builds a fresh match for the given arena,
        // world and id.
        return new UhcMatch(core, this, arena, world, id);
    }
}
