/*
 * Registers the Murder Mystery mode with the games framework. It supplies the mode's identity,
 * icon and category, and declares what an arena must contain. It maps marker blocks to marker
 * kinds and lists the statistic keys the match records. For each new match it builds a
 * MurderMysteryMatch and passes along the shared core.
 */
package net.lorletix.games.games.murdermystery;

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

/** Free-for-all "who is the murderer" game with a role set and a bow economy. */
public final class MurderMysteryGame extends GameMode {

    @Override public String id() { return "murdermystery"; }
    @Override public String displayName() { return "Murder Mystery"; }
    @Override public GameCategory category() { return GameCategory.ARCADE; }
    @Override public Material icon() { return Material.IRON_SWORD; }
    @Override public boolean freeForAll() { return true; }

    @Override
    public ArenaRequirements requirements() {
        // An arena qualifies only with at least four player spawns and four gold spawns; the hint
        // describes the gold spawn marker to whoever builds the arena.
        return ArenaRequirements.builder()
                .need(MarkerType.PLAYER_SPAWN).atLeast(4)
                .need(MarkerType.GOLD_SPAWN).hint("gold blocks where the ingots appear").atLeast(4)
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Keys are block material names and values are marker type names, so a quartz block
        // becomes a player spawn, a gold block a gold spawn and a beacon the centre.
        return Map.of(
                "QUARTZ_BLOCK", "PLAYER_SPAWN",
                "GOLD_BLOCK", "GOLD_SPAWN",
                "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        // These are the keys MurderMysteryMatch passes to stat.
        return List.of("murders", "murderer_wins", "detective_wins", "innocent_wins", "bow_kills", "gold_collected");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new MurderMysteryMatch(core, this, arena, world, id);
    }
}
