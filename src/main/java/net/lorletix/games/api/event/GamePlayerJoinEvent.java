/*
 * Immutable event pairing the joining Bukkit Player with the match id, game id and arena.
 */
package net.lorletix.games.api.event;

import org.bukkit.entity.Player;

/** Un player entra in una partita. */
public final class GamePlayerJoinEvent extends GameEvent {
    /**
     * A live Player object, not a UUID as in the achievement and stat events.
     */
    private final Player player;
    private final String arena;

    public GamePlayerJoinEvent(Player player, long matchId, String game, String arena) {
        super(matchId, game);
        this.player = player;
        this.arena = arena;
    }

    public Player player() { return player; }
    public String arena() { return arena; }
}
