/*
 * Registers the EggWars mode with the game framework. It supplies the mode's id, name, category
 * and icon, and the markers an arena must carry. It also gives default block-to-marker mappings,
 * the stat keys the match records and whether the shop is used, and builds an EggWarsMatch for
 * each new match using the inherited core reference.
 */
package net.lorletix.games.games.eggwars;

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

/** EggWars — destroy every other team's dragon egg, buy gear and upgrade
 *  generators. */
public final class EggWarsGame extends GameMode {

    @Override public String id() { return "eggwars"; }
    @Override public String displayName() { return "EggWars"; }
    @Override public GameCategory category() { return GameCategory.WARS; }
    @Override public Material icon() { return Material.DRAGON_EGG; }

    @Override
    public ArenaRequirements requirements() {
        // Arenas need 2 to 16 team spawns, one EGG marker per team and at least two GENERATOR
        // markers. Shop NPC markers are listed with want rather than need, in any number.
        return ArenaRequirements.builder()
                .need(MarkerType.TEAM_SPAWN).between(2, 16)
                .need(MarkerType.EGG).hint("one dragon egg per island").perTeam()
                .need(MarkerType.GENERATOR).hint("iron, gold and diamond blocks on the island").atLeast(2)
                .want(MarkerType.SHOP_NPC).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // The LinkedHashMap keeps entries in insertion order. The three generator blocks map to
        // the same marker type but carry different suffixes after the colon.
        Map<String, String> markers = new LinkedHashMap<>();
        markers.put("RED_WOOL", "TEAM_SPAWN");
        markers.put("DRAGON_EGG", "EGG");
        markers.put("IRON_BLOCK", "GENERATOR:iron");
        markers.put("GOLD_BLOCK", "GENERATOR:gold");
        markers.put("DIAMOND_BLOCK", "GENERATOR:diamond");
        markers.put("EMERALD_BLOCK", "SHOP_NPC");
        return markers;
    }

    @Override public boolean usesShop() { return true; }

    @Override
    public List<String> statKeys() {
        // These keys match the stat() calls in EggWarsMatch: egg breaks, egg losses per owning
        // member, kills after egg loss, and paid generator upgrades.
        return List.of("eggs_broken", "eggs_lost", "final_kills", "generators_upgraded");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new EggWarsMatch(core, this, arena, world, id);
    }
}
