package net.lorletix.games.games.infection;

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
 * Infection — one round; everybody starts as a survivor. After a delay, a few
 * survivors turn into zombies: from then on they hunt, turning everyone they
 * kill. The last human standing is buffed and revealed.
 */
public final class InfectionGame extends GameMode {

    @Override public String id() { return "infection"; }
    @Override public String displayName() { return "Infection"; }
    @Override public GameCategory category() { return GameCategory.SURVIVAL; }
    @Override public Material icon() { return Material.ROTTEN_FLESH; }

    @Override
    public ArenaRequirements requirements() {
        // At least two team spawns, one per team, are required; hide spots are optional.
        return ArenaRequirements.builder()
                .need(MarkerType.TEAM_SPAWN).hint("lime wool for the survivors, green for the zombies").atLeast(2)
                .want(MarkerType.HIDE_SPOT).any()
                .build();
    }

    @Override
    public Map<String, String> defaultMarkers() {
        // The parameter after the colon is the team id. It must match the SURVIVORS and ZOMBIES
        // constants in InfectionMatch.
        return Map.of(
                "LIME_WOOL", "TEAM_SPAWN:SURVIVORS",
                "GREEN_WOOL", "TEAM_SPAWN:ZOMBIES",
                "BEACON", "CENTER"
        );
    }

    @Override
    public List<String> statKeys() {
        // Stat keys this mode exposes; InfectionMatch updates them with these exact names.
        return List.of("infections", "time_survived", "patient_zero_wins", "last_survivor");
    }

    /**
     * Each call builds a fresh match bound to this mode and the shared core.
     */
    @Override public Match createMatch(Arena arena, MatchWorld world, long id) {
        return new InfectionMatch(core, this, arena, world, id);
    }
}
