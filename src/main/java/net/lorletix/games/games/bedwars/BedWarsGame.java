/*
 * Registers BedWars as a game mode: it reports the name, category and icon players see, the
 * markers an arena must carry, a default table from block names to marker types, the stat keys it
 * records, and builds a BedWarsMatch for each session. The requirements and the default table line
 * up: red wool marks team spawns, a red bed marks each bed head, and iron, diamond and emerald
 * blocks mark generators whose kind follows the colon.
 */
package net.lorletix.games.games.bedwars;

import java.util.LinkedHashMap;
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
 * The definition of BedWars.
 */
public final class BedWarsGame extends GameMode {

    @Override
    public String id() {
        return "bedwars";
    }

    @Override
    public String displayName() {
        return "BedWars";
    }

    @Override
    public GameCategory category() {
        return GameCategory.WARS;
    }

    @Override
    public Material icon() {
        return Material.RED_BED;
    }

    @Override
    public ArenaRequirements requirements() {
        // Spawns are needed between 2 and 16 times, beds once per team and generators at least
        // twice; shop, upgrade and no-build markers are optional in any number.
        return ArenaRequirements.builder()
                .need(MarkerType.TEAM_SPAWN).hint("one wool block in the team's colour")
                .between(2, 16)
                .need(MarkerType.BED).hint("the head of the bed, one per team").perTeam()
                .need(MarkerType.GENERATOR).hint("iron block at the base, diamond and emerald in the middle").atLeast(2)
                .want(MarkerType.SHOP_NPC).any()
                .want(MarkerType.UPGRADE_NPC).any()
                .want(MarkerType.NO_BUILD).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        Map<String, String> markers = new LinkedHashMap<>();
        markers.put("RED_WOOL", "TEAM_SPAWN");
        markers.put("RED_BED", "BED");
        // The text after the colon matches the generator kinds BedWarsMatch reads: team, diamond
        // and emerald.
        markers.put("IRON_BLOCK", "GENERATOR:team");
        markers.put("DIAMOND_BLOCK", "GENERATOR:diamond");
        markers.put("EMERALD_BLOCK", "GENERATOR:emerald");
        markers.put("GOLD_BLOCK", "SHOP_NPC");
        markers.put("LAPIS_BLOCK", "UPGRADE_NPC");
        markers.put("BARRIER", "NO_BUILD");
        return markers;
    }

    @Override
    public boolean usesShop() {
        return true;
    }

    @Override
    public List<String> statKeys() {
        return List.of("beds_broken", "beds_lost", "final_kills", "final_deaths",
                "resources_collected", "diamonds_collected", "emeralds_collected");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long matchId) {
        // core is inherited from GameMode; each call yields a new match bound to the given arena,
        // world and id.
        return new BedWarsMatch(core, this, arena, world, matchId);
    }
}
