/*
 * Runs one spleef match: players remove floor blocks by hand or with projectiles, anyone whose
 * height drops to the kill line is eliminated, and the last one standing wins. onPrepare reads the
 * floor material, mode id and kill height from settings once; onTick, the block and projectile
 * hooks and the scoreboard then read these fields. Block removal goes through setType instead of a
 * normal break and counts blocks_dug, while checkWin turns the alive list into a result.
 */
package net.lorletix.games.games.spleef;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;

public final class SpleefMatch extends Match {

    /**
     * Stays snow when the configured material name does not resolve.
     */
    private Material floor = Material.SNOW_BLOCK;
    /**
     * Selects the settings section modes.<modeId>, which decides which projectiles break the
     * floor.
     */
    private String modeId = "classic";
    /**
     * Y level at or below which a player is eliminated; the setting defaults to 0.
     */
    private int killBelow;

    public SpleefMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        // A null from Effects.material leaves the current floor material in place.
        Material m = Effects.material(settingString("floor.material", "SNOW_BLOCK"));
        if (m != null) floor = m;
        modeId = settingString("modes.default", "classic");
        killBelow = settingInt("rules.kill-below", 0);
    }

    @Override
    protected void onTick(int tick) {
        // Height checks run only on every fifth tick, so at 20 ticks a second a fall is caught
        // within a quarter second.
        if (tick % 5 != 0) return;
        for (MatchPlayer mp : alive()) {
            Player p = mp.player();
            if (p == null) continue;
            // The test is inclusive: with killBelow 0, a player at y 0.0 is eliminated, and their
            // elapsed seconds are offered as a best survival time first.
            if (p.getLocation().getY() <= killBelow) {
                core.stats().recordBest(mp.uuid(), "spleef", "longest_survival",
                        elapsed().getSeconds(), false);
                eliminate(mp);
            }
        }
    }

    @Override
    protected boolean onBlockBreak(MatchPlayer by, Block block) {
        // Every path returns false; a dig only takes effect through the setType call below.
        if (by == null || !by.isAlive()) return false;
        // The rule is on by default, so only floor-material blocks can be dug unless the setting
        // turns it off.
        if (settingBool("rules.only-floor-material", true)
                && block.getType() != floor) {
            return false;
        }
        // Remove the block manually so it leaves no drops.
        stat(by, "blocks_dug", 1L);
        // The false argument skips physics updates for neighbouring blocks.
        block.setType(Material.AIR, false);
        Sound s = Effects.sound("block.snow.break");
        // The sound plays at half volume and a slightly raised pitch, and is skipped when the name
        // does not resolve.
        if (s != null) block.getWorld().playSound(block.getLocation(), s, 0.5f, 1.2f);
        return false;
    }

    @Override
    protected boolean onBlockPlace(MatchPlayer by, Block block) { return false; }

    @Override
    public void handleProjectile(Projectile projectile, Block hit) {
        // Only hits on the floor material count; a null block or any other block is ignored.
        if (hit == null || hit.getType() != floor) return;
        ConfigurationSection mode = gameSection("modes." + modeId);
        if (mode == null) return;
        // Each projectile type has its own flag in the mode section, all off by default, and any
        // other projectile never breaks the floor; for example modes.classic.arrows-break-floor
        // true lets an arrow clear a snow block.
        boolean break_ = switch (projectile) {
            case Arrow ignored -> mode.getBoolean("arrows-break-floor", false);
            case EnderPearl ignored -> mode.getBoolean("pearl-breaks-floor", false);
            case Egg ignored -> mode.getBoolean("egg-breaks-floor", false);
            default -> false;
        };
        if (!break_) return;
        hit.setType(Material.AIR, false);
        // The block is cleared whoever the shooter is; only the stat needs the shooter to be a
        // player in this match.
        if (projectile.getShooter() instanceof Player p) {
            MatchPlayer mp = of(p);
            if (mp != null) stat(mp, "blocks_dug", 1L);
        }
    }

    @Override
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double finalDamage) {
        // Damage only counts a hit for the attacker; with a null attacker nothing is counted.
        if (attacker != null) stat(attacker, "direct_hits", 1L);
        return false;
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.ELIMINATE; }

    @Override
    protected MatchResult checkWin() {
        List<MatchPlayer> alive = alive();
        // A lone survivor wins only when more than one player took part; in a one-player match
        // nothing happens until that player falls, which then gives a draw.
        if (alive.size() == 1 && participants().size() > 1) {
            stat(alive.get(0), "spleef_wins", 1L);
            return MatchResult.playerWin(alive.get(0));
        }
        // This happens when the last players are eliminated in the same tick check and nobody is
        // left.
        if (alive.isEmpty() && !participants().isEmpty()) {
            return MatchResult.draw("everyone fell");
        }
        // Null means the match continues.
        return null;
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.mode") + modeId.toLowerCase(Locale.ROOT));
        // Shows alive over total participants, such as 3/8, with colour codes between the numbers.
        lines.add(t("hud.alive") + aliveCount() + "&7/&a" + participants().size());
        lines.add(t("hud.time") + TimeUtil.clock(elapsed()));
        lines.add("");
        return lines;
    }
}
