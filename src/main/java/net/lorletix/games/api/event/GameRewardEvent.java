package net.lorletix.games.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Reward per un player in una partita. Cancellabile e modificabile:
 * un listener (es. un "coin booster") può moltiplicare i valori o annullare la
 * ricompensa.
 */
public final class GameRewardEvent extends GameEvent implements Cancellable {
    private final Player player;
    private long coins;
    private long xp;
    private double money;
    /**
     * The cancelled flag is only stored here. Whoever fires the event decides whether to honour
     * it.
     */
    private boolean cancelled;

    public GameRewardEvent(Player player, long matchId, String game, long coins, long xp, double money) {
        super(matchId, game);
        this.player = player;
        this.coins = coins;
        this.xp = xp;
        this.money = money;
    }

    public Player player() { return player; }
    public long coins() { return coins; }
    public long xp() { return xp; }
    public double money() { return money; }

    /**
     * Setters clamp to zero, so coins(-5) stores 0.
     */
    public void coins(long coins) { this.coins = Math.max(0, coins); }
    public void xp(long xp) { this.xp = Math.max(0, xp); }
    public void money(double money) { this.money = Math.max(0, money); }

    /** Moltiplica tutte e tre le reward per un fattore. */
    public void multiply(double factor) {
        // Coins and xp are rounded half up, so 3 coins times 1.5 gives 4.5, stored as 5. Money is
        // not rounded, and none of the three is clamped here.
        this.coins = Math.round(coins * factor);
        this.xp = Math.round(xp * factor);
        this.money = money * factor;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
