/*
 * Registers the bingo mode with the framework. It supplies the id, the display name, the arcade
 * category and the map icon, declares the arena markers the mode uses, and creates a BingoMatch
 * for each game. That match gets the shared core, this mode, the arena, the world and the match
 * id.
 */
package net.lorletix.games.games.bingo;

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

/** A bingo card of items to collect: the first team to meet the card's win condition ends it. */
public final class BingoGame extends GameMode {

    @Override
    public String id() {
        return "bingo";
    }

    @Override
    public String displayName() {
        return "Bingo";
    }

    @Override
    public GameCategory category() {
        return GameCategory.ARCADE;
    }

    @Override
    public Material icon() {
        return Material.MAP;
    }

    @Override
    public ArenaRequirements requirements() {
        return ArenaRequirements.builder()
                .want(MarkerType.PLAYER_SPAWN).any()
                .want(MarkerType.CENTER).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // Keys are block material names and values are marker types: quartz blocks stand for
        // player spawns and a beacon stands for the centre.
        return Map.of("QUARTZ_BLOCK", "PLAYER_SPAWN", "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        // Names of the per-player statistics kept for this mode; the match records them through
        // stat(...) under these same strings.
        return List.of("bingo_wins", "lines_completed", "items_found", "first_item", "fastest_win");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new BingoMatch(core, this, arena, world, id);
    }
}
