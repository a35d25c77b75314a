package net.lorletix.games.games.hideandseek;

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
 * Hide and Seek – hiders are disguised as blocks and try to survive; seekers find and
 * eliminate them.
 *
 * <p>id {@code hideandseek}. World markers: {@code TEAM_SPAWN:HIDERS} (lime wool),
 * {@code TEAM_SPAWN:SEEKERS} (red wool), optional {@code HIDE_SPOT}s, optional
 * {@code CENTER} (beacon).</p>
 */
public final class HideAndSeekGame extends GameMode {

    @Override public String id() { return "hideandseek"; }
    @Override public String displayName() { return "Hide and Seek"; }
    @Override public GameCategory category() { return GameCategory.ARCADE; }
    @Override public Material icon() { return Material.GRASS_BLOCK; }
    @Override public ArenaRequirements requirements() {
        // At least two TEAM_SPAWN markers are needed, as the hint shows: lime for hiders, red for
        // seekers. HIDE_SPOT markers are optional and may be any number.
        return ArenaRequirements.builder()
                .need(MarkerType.TEAM_SPAWN).hint("lime wool for the hiders, red for the seekers").atLeast(2)
                .want(MarkerType.HIDE_SPOT).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // CENTER is optional. Without it and without configured blocks, the match has no disguise
        // pool.
        return Map.of("LIME_WOOL", "TEAM_SPAWN:HIDERS", "RED_WOOL", "TEAM_SPAWN:SEEKERS", "BEACON", "CENTER");
    }

    @Override
    public List<String> statKeys() {
        // time_hidden, seeker_wins, hider_wins and found are recorded by HideAndSeekMatch through
        // stat().
        return List.of("time_hidden", "seeker_wins", "hider_wins", "found", "last_hider");
    }

    @Override
    public Match createMatch(Arena arena, MatchWorld world, long matchId) {
        return new HideAndSeekMatch(core, this, arena, world, matchId);
    }
}
