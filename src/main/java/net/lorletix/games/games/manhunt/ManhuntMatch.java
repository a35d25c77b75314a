/*
 * Runs a Manhunt match in stages. onPrepare moves the first player into RUNNER if that team is
 * empty, puts everyone else in HUNTERS and sets runner health. onStart freezes hunters, and onTick
 * counts the head start down to release, which unfreezes them and hands out compasses. After
 * release, onTick refreshes compass targets at a configured interval and adds runner time each
 * second. The released flag and headStartTicks are shared by ticks, damage, respawn and the
 * scoreboard.
 */
package net.lorletix.games.games.manhunt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manhunt — one runner (team RUNNER) is chased by hunters (team HUNTERS) whose
 * compasses point at the runner. Hunters are frozen during the head start and
 * receive their tracker at release; a runner still alive at timeout escapes.
 */
public final class ManhuntMatch extends Match {

    /**
     * Team ids; most hooks skip their work when either team is missing.
     */
    private static final String RUNNER = "RUNNER";
    private static final String HUNTERS = "HUNTERS";

    /**
     * Used only for compass inaccuracy offsets.
     */
    private final Random random = new Random();
    /**
     * Drops by one per tick until release and is shown in whole seconds on the scoreboard.
     */
    private int headStartTicks;
    private boolean released;

    public ManhuntMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        MatchTeam runner = team(RUNNER);
        MatchTeam hunters = team(HUNTERS);
        if (runner == null || hunters == null) return;
        List<MatchPlayer> players = new ArrayList<>(playing());
        // Only the first player in playing() order becomes runner, and only when the team is
        // empty, so a pre-assigned runner keeps the role.
        if (runner.isEmpty() && !players.isEmpty()) players.get(0).team(runner);
        for (MatchPlayer participant : players) {
            // Every player not on the runner team becomes a hunter.
            if (participant.team() != runner) participant.team(hunters);
        }
        int health = settingInt("runner.max-health", 20);
        for (MatchPlayer participant : runner.members()) {
            Player player = participant.player();
            if (player == null) continue;
            AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
            // Base max health is set before health, so setHealth is not held to the old maximum.
            if (attribute != null) attribute.setBaseValue(health);
            player.setHealth(health);
        }
    }

    @Override
    protected void onStart() {
        // With the default three minutes this is 3600 ticks at 20 ticks per second.
        this.headStartTicks = TimeUtil.ticksInt(settingDuration("head-start", Duration.ofMinutes(3)));
        // A zero or negative head start marks the match released at once, skipping the freeze and
        // the release call.
        this.released = headStartTicks <= 0;
        MatchTeam hunters = team(HUNTERS);
        if (hunters != null && !released) {
            for (MatchPlayer participant : hunters.members()) {
                Player player = participant.player();
                if (player == null) continue;
                // Walk speed 0 and invulnerability hold hunters in place until release restores
                // 0.2, the default walk speed.
                player.setWalkSpeed(0f);
                player.setInvulnerable(true);
                core.messages().send(player, "game.manhunt.wait", "time", headStartTicks / 20);
            }
        }
    }

    @Override
    protected void onTick(int elapsedTicks) {
        if (!released) {
            // Pre-decrement means release fires on the tick the counter reaches zero. Before that,
            // every 100 ticks (five seconds) sends the remaining seconds to the action bar.
            if (--headStartTicks <= 0) release();
            else if (headStartTicks % 100 == 0) {
                broadcastActionBar("game.manhunt.head-start", "time", headStartTicks / 20);
            }
            return;
        }
        // The interval is read on each tick and floored at 20 ticks. With the default five
        // seconds, compasses update whenever elapsedTicks is a multiple of 100.
        int interval = TimeUtil.ticksInt(settingDuration("hunters.compass.update", Duration.ofSeconds(5)));
        if (elapsedTicks % Math.max(20, interval) == 0) updateCompasses();
        // Adds one time_as_runner point every 20 ticks for each living runner.
        if (elapsedTicks % 20 == 0) {
            MatchTeam runner = team(RUNNER);
            if (runner != null) for (MatchPlayer participant : runner.alive()) stat(participant, "time_as_runner", 1L);
        }
    }

    private void release() {
        this.released = true;
        MatchTeam hunters = team(HUNTERS);
        if (hunters == null) return;
        for (MatchPlayer participant : hunters.members()) {
            Player player = participant.player();
            if (player == null) continue;
            player.setWalkSpeed(0.2f);
            player.setInvulnerable(false);
            giveCompass(player);
        }
        broadcast("game.manhunt.released");
        playSound("entity.ender_dragon.growl", 1f, 1f);
    }

    private void giveCompass(Player player) {
        ItemStack compass = new ItemStack(Material.COMPASS);
        ItemMeta meta = compass.getItemMeta();
        if (meta != null) {
            // The display name comes from the hud.tracker translation key.
            meta.displayName(Text.of(t("hud.tracker")));
            compass.setItemMeta(meta);
        }
        player.getInventory().addItem(compass);
    }

    private void updateCompasses() {
        MatchTeam runner = team(RUNNER);
        MatchTeam hunters = team(HUNTERS);
        if (runner == null || hunters == null) return;
        List<MatchPlayer> alive = runner.alive();
        if (alive.isEmpty()) return;
        // Only the first living runner is tracked.
        Player target = alive.get(0).player();
        if (target == null) return;
        int inaccuracy = settingInt("hunters.compass.inaccuracy", 0);
        for (MatchPlayer participant : hunters.alive()) {
            Player player = participant.player();
            if (player == null) continue;
            Location point = target.getLocation().clone();
            // Shifts X and Z by -inaccuracy to inaccuracy-1; with inaccuracy 10 the point moves by
            // up to 10 blocks per axis.
            if (inaccuracy > 0) {
                point.add(random.nextInt(inaccuracy * 2) - inaccuracy, 0,
                        random.nextInt(inaccuracy * 2) - inaccuracy);
            }
            // Across worlds, a hunter either gets no update (setting off) or is pointed at the
            // spawn of their own world.
            if (!player.getWorld().equals(target.getWorld())) {
                if (!settingBool("hunters.compass.cross-dimension", true)) continue;
                // Point at the hunter's own world spawn as a stand-in position.
                point = player.getWorld().getSpawnLocation();
            }
            // Lodestone data turns each compass item's needle, and setCompassTarget sets the
            // player's general compass target.
            updateCompassInInventory(player, point);
            player.setCompassTarget(point);
            // The pling plays only in the same world within 50 blocks, since 2500 is 50 squared.
            if (settingBool("hunters.compass.proximity-sound", true)
                    && player.getWorld().equals(target.getWorld())
                    && player.getLocation().distanceSquared(target.getLocation()) < 2500) {
                Sound sound = Effects.sound("block.note_block.pling");
                if (sound != null) player.playSound(player.getLocation(), sound, 0.4f, 2f);
            }
        }
    }

    private void updateCompassInInventory(Player player, Location point) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType() != Material.COMPASS) continue;
            if (!(item.getItemMeta() instanceof CompassMeta meta)) continue;
            // Turning off lodestone tracking keeps the stored position without needing a real
            // lodestone block.
            meta.setLodestoneTracked(false);
            meta.setLodestone(point);
            item.setItemMeta(meta);
        }
    }

    @Override
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double amount) {
        // Before release, only damage with no attacking participant goes through, so player
        // attacks are blocked during the head start.
        return released || attacker == null;
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) {
        // Runners are eliminated, while hunters and teamless players respawn.
        boolean isRunner = victim.team() != null && RUNNER.equals(victim.team().id());
        return isRunner ? DeathPolicy.ELIMINATE : DeathPolicy.RESPAWN;
    }

    @Override
    protected void onRespawn(MatchPlayer participant) {
        Player player = participant.player();
        // Compasses are handed out only after release, so respawns during the head start get none.
        if (player != null && released) giveCompass(player);
    }

    @Override
    protected MatchResult checkWin() {
        MatchTeam runner = team(RUNNER);
        MatchTeam hunters = team(HUNTERS);
        if (runner == null || hunters == null) return null;
        // Hunters win as soon as no runner is alive, and every hunter member gets hunter_wins,
        // alive or not.
        if (!runner.hasAlive()) {
            for (MatchPlayer participant : hunters.members()) stat(participant, "hunter_wins", 1L);
            return MatchResult.teamWin(hunters);
        }
        // Returning null keeps the match running; runner stats are awarded in onEnd on TIMEOUT.
        return null; // time out = runner wins
    }

    @Override
    protected void onEnd(MatchResult outcome) {
        if (outcome.outcome() != MatchResult.Outcome.TIMEOUT) return;
        MatchTeam runner = team(RUNNER);
        // Runner stats need a TIMEOUT end and at least one living runner; then each runner member,
        // alive or not, gets both stats.
        if (runner == null || !runner.hasAlive()) return;
        for (MatchPlayer participant : runner.members()) {
            stat(participant, "runner_wins", 1L);
            stat(participant, "escapes", 1L);
        }
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer participant) {
        MatchTeam runner = team(RUNNER);
        MatchTeam hunters = team(HUNTERS);
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(remaining()));
        lines.add("");
        // Shows the first living runner's name or "-". The head-start line shows whole seconds
        // left and disappears once released.
        lines.add(t("hud.runner") + (runner == null || runner.alive().isEmpty()
                ? "-" : runner.alive().get(0).name()));
        lines.add(t("hud.hunters") + (hunters == null ? 0 : hunters.aliveCount()));
        lines.add("");
        if (!released) lines.add(t("hud.head-start") + (headStartTicks / 20) + "s");
        lines.add("");
        return lines;
    }
}
