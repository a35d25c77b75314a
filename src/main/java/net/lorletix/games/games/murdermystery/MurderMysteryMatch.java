/*
 * Runs one round of Murder Mystery. Before the start, players are shuffled into murderer,
 * detective or innocent roles stored on each MatchPlayer under the "role" key, and at the start
 * each is equipped by role. Each tick counts down a timer that drops gold ingots at random gold
 * spawn markers; an innocent carrying enough gold trades it for a bow on their next move. A hit
 * from any armed player kills outright, every death eliminates and marks the win check dirty, and
 * checkWin then decides between the surviving sides. Every role read defaults to innocent when
 * none was set.
 */
package net.lorletix.games.games.murdermystery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class MurderMysteryMatch extends Match {

    /**
     * Key for the per-player role string; the three constants below are the only values
     * assignRoles writes.
     */
    private static final String ROLE = "role";
    private static final String MURDERER = "MURDERER";
    private static final String DETECTIVE = "DETECTIVE";
    private static final String INNOCENT = "INNOCENT";

    private final Random random = new Random();

    /**
     * Gold items this match dropped, kept both to cap how many lie on the ground and to remove
     * them when the match ends.
     */
    private final List<Item> goldOnGround = new ArrayList<>();
    /**
     * Starts at zero, so the first tick decrements it to -1 and drops gold at once; afterwards it
     * holds the ticks left until the next drop.
     */
    private int goldTimer;

    public MurderMysteryMatch(GamesCore core, GameMode mode,
                              Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        assignRoles();
    }

    /**
     * Roles go by position after the shuffle: the first murderers entries become murderers, the
     * next detectives entries become detectives, and the rest are innocents. With eight players
     * and one of each, index 0 is the murderer, index 1 the detective and indexes 2 to 7
     * innocents; if the two counts reach the player count, nobody is innocent.
     */
    private void assignRoles() {
        List<MatchPlayer> players = new ArrayList<>(playing());
        Collections.shuffle(players, random);

        int murderers = settingInt("roles.murderers", 1);
        int detectives = settingInt("roles.detectives", 1);

        // Each numeric key under roles.scale is a minimum player count, and every key the count
        // reaches overrides both counts, so among several matches the one read last wins.
        // Non-integer keys fall into the empty catch and are skipped, and a missing sub-value
        // keeps the previous count.
        ConfigurationSection scale = gameSection("roles.scale");
        if (scale != null) {
            for (String key : scale.getKeys(false)) {
                try {
                    int threshold = Integer.parseInt(key);
                    if (players.size() >= threshold) {
                        murderers = scale.getInt(key + ".murderers", murderers);
                        detectives = scale.getInt(key + ".detectives", detectives);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }

        int i = 0;
        for (MatchPlayer mp : players) {
            String role;
            if (i < murderers) {
                role = MURDERER;
            } else if (i < murderers + detectives) {
                role = DETECTIVE;
            } else {
                role = INNOCENT;
            }
            mp.set(ROLE, role);
            i++;
        }
    }

    @Override
    protected void onStart() {
        for (MatchPlayer mp : playing()) {
            equip(mp);
        }
    }

    /**
     * Clearing first leaves only the role item: the murderer gets an unbreakable knife in slot 0,
     * and the detective gets an Infinity bow in slot 0 plus the single arrow Infinity needs in
     * slot 8. Innocents get only a message, and offline players are skipped.
     */
    private void equip(MatchPlayer mp) {
        Player player = mp.player();
        if (player == null) {
            return;
        }
        player.getInventory().clear();
        String role = mp.get(ROLE, INNOCENT);
        switch (role) {
            case MURDERER -> {
                player.getInventory().setItem(0, ItemBuilder.of(Material.IRON_SWORD)
                        .name(t("hud.knife")).unbreakable(true).hideAll().build());
                core.messages().send(player, "game.murdermystery.you-are-murderer");
            }
            case DETECTIVE -> {
                player.getInventory().setItem(0, ItemBuilder.of(Material.BOW)
                        .name(t("hud.detective-bow")).enchant("infinity", 1).unbreakable(true).build());
                player.getInventory().setItem(8, new ItemStack(Material.ARROW, 1));
                core.messages().send(player, "game.murdermystery.you-are-detective");
            }
            default -> core.messages().send(player, "game.murdermystery.you-are-innocent");
        }
    }

    @Override
    protected void onTick(int tick) {
        if (--goldTimer > 0) {
            return;
        }
        // The interval is re-read and converted to ticks on every cycle, so a changed setting
        // applies from the next drop.
        goldTimer = TimeUtil.ticksInt(settingDuration("gold.spawn-interval", Duration.ofSeconds(10)));
        spawnGold();
    }

    /**
     * Does nothing if the world has no gold spawn markers or the ingots still on the ground have
     * reached gold.max-on-ground; otherwise it drops one ingot at a randomly chosen marker.
     */
    private void spawnGold() {
        List<Marker> spots = world().markers().of(MarkerType.GOLD_SPAWN);
        if (spots.isEmpty()) {
            return;
        }
        // Picked-up or despawned items are no longer valid, so pruning them first means only
        // ingots still lying around count toward the cap.
        goldOnGround.removeIf(item -> !item.isValid());
        if (goldOnGround.size() >= settingInt("gold.max-on-ground", 20)) {
            return;
        }
        Marker spot = spots.get(random.nextInt(spots.size()));
        Location loc = spot.toStandLocation(bukkitWorld());
        // The ingot is dropped 0.4 above the stand location with its velocity zeroed so it stays
        // put; a pickup delay of 0 lets players grab it at once, and being non-persistent keeps it
        // from being saved with the world.
        Item item = loc.getWorld().dropItem(loc.clone().add(0.0, 0.4, 0.0), new ItemStack(Material.GOLD_INGOT));
        item.setVelocity(new Vector(0, 0, 0));
        item.setPickupDelay(0);
        item.setPersistent(false);
        goldOnGround.add(item);
    }

    /**
     * Called on every move, but acts only for online innocents who have no bow yet.
     */
    private void checkGold(MatchPlayer mp) {
        Player player = mp.player();
        if (player == null) {
            return;
        }
        if (!INNOCENT.equals(mp.get(ROLE, INNOCENT))) {
            return;
        }
        if (mp.flag("has-bow")) {
            return;
        }
        // Ingots are summed across all stacks. Once the total reaches innocent.gold-needed, every
        // ingot is removed, not just the needed amount, and the stat is credited with needed: with
        // 13 ingots and the default 10, all 13 go and gold_collected rises by 10.
        int gold = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.GOLD_INGOT) {
                gold += item.getAmount();
            }
        }
        int needed = settingInt("innocent.gold-needed", 10);
        if (gold < needed) {
            return;
        }
        player.getInventory().remove(Material.GOLD_INGOT);
        player.getInventory().setItem(0, ItemBuilder.of(Material.BOW)
                .name(t("hud.bow")).enchant("infinity", 1).unbreakable(true).build());
        player.getInventory().setItem(8, new ItemStack(Material.ARROW, 1));
        // This flag stops later calls here, hides the scoreboard gold line and makes onDamage
        // treat the player as armed.
        mp.flag("has-bow", true);
        core.messages().send(player, "game.murdermystery.got-bow");
        stat(mp, "gold_collected", needed);
    }

    @Override
    protected void onMove(MatchPlayer mp, Location from, Location to) {
        checkGold(mp);
    }

    /**
     * Returning false cancels the hit, while damage with no attacking player returns true and is
     * left alone. An attacker is armed as murderer or detective, when flagged has-bow, or when
     * simply carrying any bow, which covers a picked-up detective bow. Unarmed hits do nothing,
     * and armed hits kill whatever the damage value.
     */
    @Override
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double damage) {
        if (attacker == null) {
            return true;
        }
        String attackerRole = attacker.get(ROLE, INNOCENT);
        Player ap = attacker.player();

        boolean canKill = MURDERER.equals(attackerRole)
                || DETECTIVE.equals(attackerRole)
                || attacker.flag("has-bow")
                || (ap != null && ap.getInventory().contains(Material.BOW));
        if (!canKill) {
            return false;
        }

        // One-shot kill: cancel the hit and kill the victim directly.
        Player vp = victim.player();
        if (vp != null) {
            vp.setHealth(0.0);
        }
        return false;
    }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        // Deaths with no killing player credit and punish nobody, but still drop the detective
        // bow and recheck the win.
        String killerRole = killer == null ? INNOCENT : killer.get(ROLE, INNOCENT);
        String victimRole = victim.get(ROLE, INNOCENT);

        // Murderer kills count as murders and leave a trail at the body, a non-murderer killing a
        // murderer earns bow_kills, and any other player kill is friendly fire.
        if (killer == null) {
            // No killing player: nothing to credit or punish.
        } else if (MURDERER.equals(killerRole)) {
            stat(killer, "murders", 1L);
            trail(victim);
        } else if (MURDERER.equals(victimRole)) {
            // The murderer was killed by a non-murderer.
            stat(killer, "bow_kills", 1L);
        } else {
            // Friendly fire: a non-murderer killed another non-murderer.
            punishFriendlyFire(killer);
        }

        // A dead detective's bow and one arrow drop at the body; whoever picks the bow up passes
        // onDamage's bow check. The detective.drop-on-death setting turns this off.
        if (DETECTIVE.equals(victimRole) && settingBool("detective.drop-on-death", true)) {
            Player p = victim.player();
            if (p != null) {
                p.getWorld().dropItem(p.getLocation(), ItemBuilder.of(Material.BOW)
                        .name(t("hud.detective-bow")).enchant("infinity", 1).unbreakable(true).build());
                p.getWorld().dropItem(p.getLocation(), new ItemStack(Material.ARROW, 1));
                broadcast("game.murdermystery.detective-dropped");
            }
        }

        // Flags that the win should be rechecked rather than calling checkWin here.
        markWinCheckDirty();
    }

    /**
     * The penalty is matched case-insensitively: DEATH kills the killer, and BOW_LOST strips every
     * bow and arrow and clears has-bow, so an innocent can collect gold again. Any other value
     * does nothing.
     */
    private void punishFriendlyFire(MatchPlayer killer) {
        if (!settingBool("rules.friendly-fire-penalty", true)) {
            return;
        }
        String penalty = settingString("rules.penalty", "BOW_LOST");
        Player p = killer.player();
        if (p == null) {
            return;
        }
        if ("DEATH".equalsIgnoreCase(penalty)) {
            p.setHealth(0.0);
        } else if ("BOW_LOST".equalsIgnoreCase(penalty)) {
            p.getInventory().remove(Material.BOW);
            p.getInventory().remove(Material.ARROW);
            killer.flag("has-bow", false);
            core.messages().send(p, "game.murdermystery.bow-lost");
        }
    }

    /**
     * Spawns one red dust burst per second at the spot of death for rules.murder-trail seconds;
     * with the default 5, bursts run at delays of 0, 20, 40, 60 and 80 ticks. The location is
     * captured once so the trail stays at the body. Fractional seconds are truncated, and zero or
     * less disables it.
     */
    private void trail(MatchPlayer victim) {
        Player p = victim.player();
        if (p == null) {
            return;
        }
        int seconds = (int) settingDuration("rules.murder-trail", Duration.ofSeconds(5)).getSeconds();
        if (seconds <= 0) {
            return;
        }
        final Location at = p.getLocation();
        for (int s = 0; s < seconds; s++) {
            core.scheduler().later(s * 20L, () -> at.getWorld().spawnParticle(
                    Particle.DUST, at, 8, 0.4, 0.6, 0.4, 0, new Particle.DustOptions(Color.RED, 1.2f)));
        }
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) {
        // Anyone who dies stays out for the rest of the match.
        return DeathPolicy.ELIMINATE;
    }

    /**
     * Splits living players into murderers and everyone else. With no murderer alive, the others
     * win and each gets detective_wins or innocent_wins by role; with only murderers left, they
     * win. Null comes back both while both sides live and when nobody is alive.
     */
    @Override
    protected MatchResult checkWin() {
        List<MatchPlayer> murderers = new ArrayList<>();
        List<MatchPlayer> others = new ArrayList<>();
        for (MatchPlayer mp : alive()) {
            if (MURDERER.equals(mp.get(ROLE, INNOCENT))) {
                murderers.add(mp);
            } else {
                others.add(mp);
            }
        }
        if (murderers.isEmpty() && !others.isEmpty()) {
            for (MatchPlayer mp : others) {
                stat(mp, DETECTIVE.equals(mp.get(ROLE, INNOCENT)) ? "detective_wins" : "innocent_wins", 1L);
            }
            return MatchResult.playersWin(others);
        }
        if (others.isEmpty() && !murderers.isEmpty()) {
            for (MatchPlayer mp : murderers) {
                stat(mp, "murderer_wins", 1L);
            }
            return MatchResult.playersWin(murderers);
        }
        return null;
    }

    @Override
    protected void onEnd(MatchResult result) {
        // Only tracked ingots still on the ground are removed; ingots in inventories stay.
        for (Item item : goldOnGround) {
            if (item.isValid()) {
                item.remove();
            }
        }
        // Names come from participants() rather than alive(), joined with commas, and only those
        // whose role is murderer are included.
        StringBuilder names = new StringBuilder();
        for (MatchPlayer mp : participants()) {
            if (!MURDERER.equals(mp.get(ROLE, INNOCENT))) {
                continue;
            }
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(mp.name());
        }
        broadcast("game.murdermystery.reveal", "murderers", names.toString());
    }

    /**
     * Time and living count sit between blank spacer lines; a non-null viewer also sees their
     * translated role. An innocent without a bow also sees gold progress such as 7/10, where &7
     * and &6 are legacy colour codes.
     */
    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(remaining()));
        lines.add(t("hud.alive") + aliveCount());
        lines.add("");
        if (viewer != null) {
            String role = viewer.get(ROLE, INNOCENT);
            String roleName = switch (role) {
                case MURDERER -> t("hud.murderer");
                case DETECTIVE -> t("hud.detective");
                default -> t("hud.innocent");
            };
            lines.add(t("hud.role") + roleName);
            if (INNOCENT.equals(role) && !viewer.flag("has-bow")) {
                lines.add(t("hud.gold") + countGold(viewer) + "&7/&6"
                        + settingInt("innocent.gold-needed", 10));
            }
        }
        lines.add("");
        return lines;
    }

    /**
     * Counts ingots the same way checkGold does; an offline player counts zero.
     */
    private int countGold(MatchPlayer mp) {
        Player player = mp.player();
        if (player == null) {
            return 0;
        }
        int gold = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.GOLD_INGOT) {
                gold += item.getAmount();
            }
        }
        return gold;
    }

    /**
     * Exposes the raw role constant, not the translated name, and returns an empty map for a null
     * viewer.
     */
    @Override
    public Map<String, String> placeholders(MatchPlayer viewer) {
        Map<String, String> out = new LinkedHashMap<>();
        if (viewer != null) {
            out.put("role", viewer.get(ROLE, INNOCENT));
        }
        return out;
    }
}
