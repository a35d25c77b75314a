/*
 * Runs a One in the Chamber round in which each player holds a bow, a stone sword and one arrow,
 * and kills refill ammo. Match calls the hooks here. Lives are set before the start and the kit is
 * reset at the start and on each respawn. A player-caused hit becomes a kill, and each death
 * records stats and rewards the killer. Every 40 ticks old arrows are cleared, and checkWin
 * reports the last player who still has lives.
 */
package net.lorletix.games.games.oitc;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Material;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

/** One in the Chamber: FFA, bow and a single arrow, kills grant ammo. */
public final class OitcMatch extends Match {

    /**
     * Starting lives, replaced in onPrepare by the lives setting before any player is given a
     * count.
     */
    private int lives = 3;

    public OitcMatch(GamesCore core, GameMode mode, Arena arena,
                     MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        lives = settingInt("lives", 3);
        for (MatchPlayer participant : playing()) participant.lives(lives);
    }

    @Override
    protected void onStart() {
        for (MatchPlayer participant : playing()) equip(participant);
    }

    private void equip(MatchPlayer participant) {
        Player player = participant.player();
        if (player == null) return;
        // Clearing first means a respawn resets the kit, so arrows held before death are lost and
        // the player restarts with exactly one.
        player.getInventory().clear();
        player.getInventory().setItem(0, new ItemStack(Material.BOW));
        player.getInventory().setItem(1, new ItemStack(Material.STONE_SWORD));
        player.getInventory().setItem(8, new ItemStack(Material.ARROW, 1));
    }

    @Override
    protected void onTick(int tick) {
        // Only every 40th tick does work, for example ticks 0, 40 and 80.
        if (tick % 40 != 0) return;
        // getSeconds drops fractions, so a 2.5 second setting becomes 2 seconds, which is 40
        // ticks.
        int despawn = (int) settingDuration("rules.arrow-despawn", Duration.ofSeconds(5)).getSeconds();
        for (Arrow entity : bukkitWorld().getEntitiesByClass(Arrow.class)) {
            // Any arrow in the match world, flying or stuck, is removed once it has lived past the
            // limit; the 5 second default is 100 ticks.
            if (entity.getTicksLived() > despawn * 20) entity.remove();
        }
    }

    @Override
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double amount) {
        // Hits with no attacking player return true unchanged. With one-hit-kill on, a player's
        // hit zeroes the victim's health and returns false.
        if (attacker == null) return true;
        if (!settingBool("rules.one-hit-kill", true)) return true;
        Player player = victim.player();
        if (player != null) player.setHealth(0);
        return false;
    }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        // Every death adds to lives_lost, even without a killer; only deaths caused by a player go
        // on to the reward below.
        stat(victim, "lives_lost", 1);
        if (killer == null) return;
        // Any cause other than PROJECTILE, such as melee, counts as a sword kill.
        if (cause == EntityDamageEvent.DamageCause.PROJECTILE) stat(killer, "bow_kills", 1);
        else stat(killer, "sword_kills", 1);
        Player player = killer.player();
        if (player != null) {
            int give = settingInt("rules.arrows-per-kill", 1);
            // Math.max keeps the reward at one arrow or more, so a setting of 0 still gives 1.
            player.getInventory().addItem(new ItemStack(Material.ARROW, Math.max(1, give)));
            // Heals four points capped at 20, so 18 becomes 20 and 10 becomes 14.
            player.setHealth(Math.min(20, player.getHealth() + 4));
        }
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) {
        return DeathPolicy.LIVES;
    }

    @Override
    protected void onRespawn(MatchPlayer participant) {
        equip(participant);
    }

    @Override
    protected MatchResult checkWin() {
        List<MatchPlayer> standing = new ArrayList<>();
        for (MatchPlayer participant : playing()) if (participant.lives() > 0) standing.add(participant);
        // A match with only one participant never wins at once. With two players, the first to
        // reach zero lives leaves the other as winner. Null means there is no result yet.
        if (standing.size() == 1 && participants().size() > 1) return MatchResult.playerWin(standing.get(0));
        return null;
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer participant) {
        List<MatchPlayer> ranked = new ArrayList<>(playing());
        // Sorted by kills, highest first, for the top-three list below.
        ranked.sort(Comparator.comparingInt(MatchPlayer::kills).reversed());
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(remaining()));
        lines.add("");
        if (participant != null) {
            // Shows one heart per remaining life; Math.max avoids the exception String.repeat
            // throws on a negative count.
            lines.add(t("hud.lives") + "\u2764".repeat(Math.max(0, participant.lives())));
            lines.add(t("hud.kills") + participant.kills());
        }
        lines.add("");
        lines.add(t("hud.playing") + ranked.size());
        for (int i = 0; i < Math.min(3, ranked.size()); i++) {
            lines.add("&7 " + ranked.get(i).name() + " &8- &a" + ranked.get(i).kills());
        }
        lines.add("");
        return lines;
    }
}
