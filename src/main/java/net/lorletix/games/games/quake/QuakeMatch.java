/*
 * Runs one quake match. onPrepare reads the kill target, reload length, ray range and piercing
 * flag from settings, and equip gives each player a railgun in slot 0 at start and on respawn.
 * Interacting with the iron hoe fires a ray, sets the per-player number "reload" to the reload
 * length in ticks and swaps slot 0 for a wooden hoe; onTick counts reload down and restores the
 * railgun at zero. Hits set the victim's health to zero, and checkWin ends the match once any
 * player's kills reach the target.
 */
package net.lorletix.games.games.quake;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Hitscan railgun: a ray steps along the view direction and instantly kills players
 * within tolerance (optionally piercing through several). Cooldown is shown via the
 * held item and action bar. First to N kills wins.
 */
public final class QuakeMatch extends Match {

    /**
     * Ray sample spacing in blocks; with the default range of 100 the loop samples about 248
     * points from 1 to just under 100.
     */
    private static final double STEP = 0.4;
    private int killsToWin = 25;
    private int reloadTicks = 24;
    private double maxRange = 100;
    private boolean piercing = true;

    public QuakeMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        killsToWin = settingInt("kills-to-win", 25);
        // The field default of 24 ticks pairs with the 1200 ms setting default.
        reloadTicks = TimeUtil.ticksInt(settingDuration("railgun.reload", Duration.ofMillis(1200)));
        maxRange = settingInt("railgun.max-range", 100);
        piercing = settingBool("railgun.piercing", true);
    }

    @Override
    protected void onStart() {
        for (MatchPlayer p : playing()) equip(p);
    }

    private void equip(MatchPlayer p) {
        Player player = p.player();
        if (player == null) return;
        // Clearing first leaves the railgun as the only item.
        player.getInventory().clear();
        player.getInventory().setItem(0, railgun());
        // The speed comes from a string setting; Double.parseDouble throws NumberFormatException
        // on a non-numeric value.
        player.setWalkSpeed((float) Double.parseDouble(settingString("movement.speed", "0.16")));
        // Zeroing reload lets a respawned player fire at once.
        p.setNumber("reload", 0);
    }

    private ItemStack railgun() {
        return ItemBuilder.of(Material.IRON_HOE).name(t("hud.railgun"))
                .unbreakable(true).hideAll().build();
    }

    @Override
    protected void onTick(int tick) {
        // Runs on even ticks and subtracts 2 each time, so reload drops about one per tick and 24
        // ticks takes 12 passes.
        if (tick % 2 != 0) return;
        for (MatchPlayer p : alive()) {
            int reload = p.number("reload", 0);
            if (reload <= 0) continue;
            // The clamp handles odd values, e.g. 3 becomes 1 and then 0 instead of -1.
            reload = Math.max(0, reload - 2);
            p.setNumber("reload", reload);
            Player player = p.player();
            if (player == null) continue;
            // Players already at zero were skipped above, so the railgun restore and pling happen
            // only on the pass that reaches zero.
            if (reload == 0) {
                player.getInventory().setItem(0, railgun());
                Sound s = Effects.sound("block.note_block.pling");
                if (s != null) player.playSound(player.getLocation(), s, 0.6f, 2f);
            } else {
                // Remaining ticks are shown as seconds at 20 ticks per second, e.g. 10 ticks shows
                // 0.5s.
                player.sendActionBar(Text.of(t("hud.reload")
                        + String.format("%.1f", reload / 20.0) + "s"));
            }
        }
    }

    @Override
    protected boolean onInteract(MatchPlayer p, PlayerInteractEvent e) {
        // Interactions with no item or any other item return true; every iron hoe interaction
        // returns false, whether it fires or not.
        if (e.getItem() == null || e.getItem().getType() != Material.IRON_HOE) return true;
        if (p.number("reload", 0) > 0) return false;
        fire(p);
        // Reload is set after firing, so the shot itself is never blocked by its own cooldown.
        p.setNumber("reload", reloadTicks);
        Player player = p.player();
        if (player != null)
            player.getInventory().setItem(0, ItemBuilder.of(Material.WOODEN_HOE)
                    .name(t("hud.reloading")).hideAll().build()); // visual cooldown
        return false;
    }

    private void fire(MatchPlayer shooter) {
        Player player = shooter.player();
        if (player == null) return;
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize();

        Sound fire = Effects.sound(settingString("railgun.sound-fire", "entity.firework_rocket.blast"));
        if (fire != null) player.getWorld().playSound(eye, fire, 1f, 1.6f);

        int hits = 0;
        // Sampling starts 1 block ahead of the eyes; the shooter is also excluded inside playerAt.
        for (double d = 1; d < maxRange; d += STEP) {
            Location point = eye.clone().add(dir.clone().multiply(d));
            if (point.getBlock().getType().isOccluding()) break; // shot stops at solid walls
            point.getWorld().spawnParticle(Particle.END_ROD, point, 1, 0, 0, 0, 0);
            MatchPlayer hit = playerAt(point, shooter);
            if (hit != null) {
                hit(shooter, hit);
                hits++;
                // Without piercing the ray ends at the first player hit.
                if (!piercing) break;
            }
        }
        if (hits == 0) stat(shooter, "accuracy", 0);
        // Two or more hits in one shot count as a single multi-kill and are announced with the hit
        // count.
        if (hits > 1) {
            stat(shooter, "multi_kills", 1);
            broadcast("game.quake.multi-kill", "player", shooter.name(), "count", hits);
        }
    }

    private MatchPlayer playerAt(Location point, MatchPlayer shooter) {
        for (MatchPlayer p : alive()) {
            if (p == shooter) continue;
            // Teammates are skipped unless friendly-fire is on; players with a null team are never
            // skipped by this rule.
            if (p.team() != null && p.team() == shooter.team()
                    && !settingBool("friendly-fire", false)) continue;
            Player player = p.player();
            if (player == null || !player.getWorld().equals(point.getWorld())) continue;
            // Targets a point one block above the feet; a squared distance under 0.85 means within
            // about 0.92 blocks.
            if (player.getLocation().add(0, 1, 0).distanceSquared(point) < 0.85) return p;
        }
        return null;
    }

    private void hit(MatchPlayer shooter, MatchPlayer victim) {
        Player vp = victim.player();
        // An offline victim yields no kill stat and no sound.
        if (vp == null) return;
        stat(shooter, "railgun_kills", 1);
        Sound s = Effects.sound(settingString("railgun.sound-hit", "entity.player.levelup"));
        Player sp = shooter.player();
        if (s != null && sp != null) sp.playSound(sp.getLocation(), s, 1f, 2f);
        vp.setHealth(0); // funnels through the normal death/respawn pipeline
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.RESPAWN; }

    @Override
    protected void onRespawn(MatchPlayer p) { equip(p); }

    @Override
    protected MatchResult checkWin() {
        for (MatchPlayer p : playing()) {
            // Players are checked in playing() order, so if several reach the target by the same
            // check the first in that order wins.
            if (p.kills() >= killsToWin) return MatchResult.playerWin(p);
        }
        return null;
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer forPlayer) {
        List<MatchPlayer> ranked = new ArrayList<>(playing());
        // Ranks by kills, highest first.
        ranked.sort(Comparator.comparingInt(MatchPlayer::kills).reversed());
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(remaining()));
        lines.add("");
        if (forPlayer != null) lines.add(t("hud.kills") + forPlayer.kills() + "&7/&a" + killsToWin);
        lines.add("");
        // Lists at most the top three, fewer when fewer are playing.
        for (int i = 0; i < Math.min(3, ranked.size()); i++) {
            lines.add("&7 " + (i + 1) + ". &f" + ranked.get(i).name() + " &8- &a" + ranked.get(i).kills());
        }
        lines.add("");
        return lines;
    }

    @Override
    public Map<String, String> placeholders(MatchPlayer forPlayer) {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("kills_to_win", String.valueOf(killsToWin));
        // Reload is shown in whole seconds by integer division, so 24 ticks gives 1 and 19 gives
        // 0.
        if (forPlayer != null) out.put("reload", String.valueOf(forPlayer.number("reload", 0) / 20));
        return out;
    }
}
