/*
 * Runs one Capture the Flag match. onPrepare ties each flag marker to a team and places its
 * banner. Every fifth tick, onTick then handles pickups and ally returns by proximity and scores
 * captures. It also auto-returns flags left dropped too long, and every twentieth tick it adds to
 * carrying time. The flags map holds per-team flag state, while the carrying value on each
 * MatchPlayer names the flag that player holds. take, capture, clearCarrier, returnFlag and
 * onDeath keep the two in step. A carrier's death drops the flag as a glowing item, and checkWin
 * ends the match once a team reaches the capture target.
 */
package net.lorletix.games.games.ctf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Capture the Flag. Every team has a flag (a banner block at its base) and a
 * score; touching an enemy flag picks it up, bringing it to your own flag
 * scores a point, and the carrier wears the banner on the head, may glow and
 * gets the configured carrier effects. A killed carrier drops the flag on the
 * ground; an enemy touching it picks it up, a teammate touching it sends it
 * home, and otherwise it returns on its own after a while.
 *
 * <p>State held on {@link MatchPlayer}: {@code "carrying"} — the team id whose
 * flag this player is holding, or {@code null}.
 */
public final class CtfMatch extends Match {

    /** Per-flag runtime state, keyed by team id. */
    private static final class Flag {
        /**
         * Block position of the banner. It is the pickup point while the flag is not dropped, and
         * the spot a carrier must reach to capture with their own flag.
         */
        Location home;
        MatchPlayer carrier;   // null when home or dropped
        Item dropped;          // the item on the ground while the flag is dropped
        /**
         * Wall-clock milliseconds of the drop. checkAutoReturn ignores 0 and only reads this while
         * dropped is non-null.
         */
        long droppedAt;
    }

    /**
     * Team id to flag state, filled in onPrepare. A team whose marker resolved to nothing has no
     * entry, so lookups can return null.
     */
    private final Map<String, Flag> flags = new LinkedHashMap<>();
    /**
     * These defaults hold only until onPrepare reads the match settings.
     */
    private int capturesToWin = 3;
    private boolean requireOwnFlagHome = true;

    public CtfMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        capturesToWin = settingInt("captures-to-win", 3);
        requireOwnFlagHome = settingBool("flag.require-own-flag-home", true);
        // Each FLAG marker goes to the team named by its parameter, or else to the team with the
        // closest spawn. A marker resolving to no team gets no flag and no banner.
        for (Marker marker : world().markers().of(MarkerType.FLAG)) {
            MatchTeam team = marker.hasParameter() ? team(marker.parameter()) : nearestTeam(marker);
            if (team == null) continue;
            Flag flag = new Flag();
            flag.home = marker.position().toLocation(bukkitWorld());
            flags.put(team.id(), flag);
            placeBanner(team, flag.home);
        }
    }

    /** Fallback team-matching when a flag marker has no parameter. */
    private MatchTeam nearestTeam(Marker marker) {
        // Compares squared distances, which order the same as real ones without a square root.
        // Strict less-than keeps the first team seen on a tie, and null comes back when no team
        // has any spawn.
        MatchTeam best = null;
        double bestDd = Double.MAX_VALUE;
        for (MatchTeam team : teams().values()) {
            for (Marker spawn : team.spawns()) {
                double d = spawn.position().distanceSquared(marker.position());
                if (d < bestDd) { bestDd = d; best = team; }
            }
        }
        return best;
    }

    /** Stamps the team's banner block at the flag's home position. */
    private void placeBanner(MatchTeam team, Location at) {
        Material banner = ColorPalette.banner(team.color());
        // ColorPalette.banner gives AIR for a color with no banner, and then the block is left
        // alone. The false argument skips block physics updates.
        if (banner != Material.AIR) at.getBlock().setType(banner, false);
    }

    // ---------------------------------------------------------------------
    // Tick
    // ---------------------------------------------------------------------

    @Override
    protected void onTick(int tick) {
        if (tick % 5 != 0) return; // ~4 Hz proximity checks

        // Pickups run before captures, so a carrier who took a flag within two blocks of their own
        // home can capture in the same pass.
        checkPickups();
        checkCaptures();

        // Any multiple of 20 is also a multiple of 5, so this runs every 20th tick. time_carrying
        // therefore grows by one per second at 20 ticks per second.
        if (tick % 20 == 0) tickCarriers();
        checkAutoReturn();
    }

    /** A player who walks up to a flag nobody carries (at home or dropped) picks it up or returns it. */
    private void checkPickups() {
        for (MatchPlayer participant : alive()) {
            Player player = participant.player();
            if (player == null || participant.team() == null) continue;

            for (Map.Entry<String, Flag> entry : flags.entrySet()) {
                Flag flag = entry.getValue();
                MatchTeam owner = team(entry.getKey());
                if (owner == null || flag.carrier != null) continue;

                // A dropped item that is no longer valid falls back to the home position for the
                // proximity check.
                Location loc = flag.dropped != null && flag.dropped.isValid()
                        ? flag.dropped.getLocation() : flag.home;
                if (!player.getWorld().equals(loc.getWorld())) continue;
                // A squared distance above 4 means farther than 2 blocks. For example, a player
                // 1.5 blocks away gives 2.25 and is in range.
                if (player.getLocation().distanceSquared(loc) > 4) continue;

                // An own flag at home needs nothing. Only a dropped own flag is returned, and
                // returnFlag credits this player with flags_returned.
                if (owner == participant.team()) {
                    // touching your own flag: instant return if it's loose
                    if (flag.dropped != null && settingBool("flag.ally-touch-returns", true)) {
                        returnFlag(entry.getKey(), participant);
                    }
                    continue;
                }

                // take sets the carrier, so later players in this same pass skip this flag.
                take(participant, entry.getKey(), flag, owner);
            }
        }
    }

    private void take(MatchPlayer participant, String teamId, Flag flag, MatchTeam owner) {
        Player player = participant.player();
        // A player already holding a flag is refused, so no player carries two flags at once.
        if (player == null || participant.get("carrying", null) != null) return;

        if (flag.dropped != null && flag.dropped.isValid()) flag.dropped.remove();
        flag.dropped = null;
        // The home block stays air while the flag is away, until returnFlag places the banner
        // again.
        flag.home.getBlock().setType(Material.AIR, false);

        flag.carrier = participant;
        participant.set("carrying", teamId);

        Material banner = ColorPalette.banner(owner.color());
        // The banner overwrites whatever was in the helmet slot, and clearCarrier later empties
        // that slot.
        player.getInventory().setHelmet(new ItemStack(banner));
        if (settingBool("flag.glow-carrier", true)) player.setGlowing(true);
        for (Object raw : slownessEffects()) {
            if (raw instanceof PotionEffect e) player.addPotionEffect(e);
        }

        broadcast("game.ctf.flag-taken",
                "player", participant.team().chatTag() + participant.name(),
                "team", owner.coloredName());
        playSound("entity.experience_orb.pickup", 1, 1.2f);
    }

    /** Effects applied while carrying, as configured under {@code flag.carrier-effects}. */
    private List<Object> slownessEffects() {
        // Re-reads the ctf game config on every call and builds fresh effects. A missing config
        // gives an empty list, and entries that are not maps or name an unknown type are skipped.
        List<Object> out = new ArrayList<>();
        ConfigFile cfg = core.configs().game("ctf");
        if (cfg == null) return out;
        for (Object raw : cfg.getMapList("flag.carrier-effects")) {
            if (!(raw instanceof Map<?, ?> map)) continue;
            PotionEffectType type =
                    Effects.effect(String.valueOf(map.get("type")));
            if (type == null) continue;
            // The amplifier is parsed as a double and then truncated, so 1.0 gives 1 and 2.7 gives
            // 2. A missing amplifier means 0, and a non-numeric one throws NumberFormatException.
            int amp = map.get("amplifier") == null ? 0 : (int) Double.parseDouble(String.valueOf(map.get("amplifier")));
            // Integer.MAX_VALUE ticks keeps the effect for the whole carry. Ambient and particles
            // are off, and the icon is shown.
            out.add(new PotionEffect(type, Integer.MAX_VALUE, amp, false, false, true));
        }
        return out;
    }

    /** A carrier at their own flag's home (while it is home, if required) = capture. */
    private void checkCaptures() {
        for (MatchPlayer participant : alive()) {
            String carrying = participant.get("carrying", null);
            if (carrying == null || participant.team() == null) continue;

            Flag ownFlag = flags.get(participant.team().id());
            if (ownFlag == null) continue;
            // With the rule on, a carrier cannot score while their own flag is carried by an enemy
            // or still lying dropped, even if the dropped item is gone.
            if (requireOwnFlagHome && (ownFlag.carrier != null || ownFlag.dropped != null)) continue;

            Player player = participant.player();
            if (player == null) continue;
            if (!player.getWorld().equals(ownFlag.home.getWorld())) continue;
            if (player.getLocation().distanceSquared(ownFlag.home) > 4) continue;

            capture(participant, carrying);
        }
    }

    private void capture(MatchPlayer participant, String capturedTeamId) {
        MatchTeam team = participant.team();
        if (team == null) return;

        team.addScore(1);
        participant.addScore(1);
        stat(participant, "flags_captured", 1);
        core.rewards().grant(this, participant, "capture");
        // clearCarrier resets only the player, so the captured flag's state is reset next by
        // returnFlag. Passing no returner skips the return stat and broadcast.
        clearCarrier(participant);

        // flag returns to its base automatically on capture
        returnFlag(capturedTeamId, null);

        broadcast("game.ctf.captured",
                "player", team.chatTag() + participant.name(),
                "team", team.coloredName(),
                "score", team.score(),
                "target", capturesToWin);
        playSound("ui.toast.challenge_complete", 1, 1);
        // Team score is only raised here, so this is where a win becomes possible.
        markWinCheckDirty();
    }

    private void clearCarrier(MatchPlayer participant) {
        // Cleared before the player check, so a carrier with no player still loses the carrying
        // value. Flag.carrier is left to the caller.
        participant.set("carrying", null);
        Player player = participant.player();
        if (player == null) return;
        player.getInventory().setHelmet(null);
        player.setGlowing(false);
        for (Object raw : slownessEffects()) {
            // Removes each configured effect by type, reading the config again for the list.
            if (raw instanceof PotionEffect e) player.removePotionEffect(e.getType());
        }
    }

    /** Puts a flag back on its banner. {@code by} may be null (auto-return / capture). */
    private void returnFlag(String teamId, MatchPlayer by) {
        Flag flag = flags.get(teamId);
        MatchTeam owner = team(teamId);
        // An unknown team id, or a team with no flag, makes this a no-op.
        if (flag == null || owner == null) return;

        if (flag.dropped != null && flag.dropped.isValid()) flag.dropped.remove();
        flag.dropped = null;
        flag.carrier = null;
        placeBanner(owner, flag.home);

        if (by != null) {
            stat(by, "flags_returned", 1);
            broadcast("game.ctf.returned",
                    "player", by.name(), "team", owner.coloredName());
        }
    }

    private void tickCarriers() {
        for (MatchPlayer participant : alive()) {
            if (participant.get("carrying", null) != null) stat(participant, "time_carrying", 1);
        }
    }

    private void checkAutoReturn() {
        // Uses wall-clock time, not ticks. With the 30-second default, a flag dropped at time T
        // returns on the first check at or after T plus 30000 ms.
        long window = settingDuration("flag.return-after", Duration.ofSeconds(30)).toMillis();
        for (Map.Entry<String, Flag> entry : flags.entrySet()) {
            Flag flag = entry.getValue();
            if (flag.dropped == null || flag.droppedAt == 0) continue;
            if (System.currentTimeMillis() - flag.droppedAt < window) continue;
            // returnFlag clears dropped, so the same flag is not announced again on later checks.
            returnFlag(entry.getKey(), null);
            broadcast("game.ctf.auto-return", "team", team(entry.getKey()).coloredName());
        }
    }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        String carrying = victim.get("carrying", null);
        if (carrying == null) return;

        // The killer's stat counts even if the carried flag has no entry.
        if (killer != null) stat(killer, "flag_carrier_kills", 1);
        Flag flag = flags.get(carrying);
        clearCarrier(victim);
        if (flag == null) return;

        Player player = victim.player();
        // Drops at the victim's position, or at the flag's home if the victim has no player.
        Location at = player == null ? flag.home : player.getLocation();
        MatchTeam owner = team(carrying);
        Material banner = owner == null ? Material.WHITE_BANNER : ColorPalette.banner(owner.color());

        Item item = at.getWorld().dropItem(at, new ItemStack(banner));
        // The maximum pickup delay blocks normal item pickup, so only checkPickups can take or
        // return the dropped flag. Non-persistent keeps the item from being saved with the chunk.
        item.setPickupDelay(Integer.MAX_VALUE);
        item.setGlowing(true);
        item.setPersistent(false);
        flag.dropped = item;
        flag.droppedAt = System.currentTimeMillis();
        flag.carrier = null;
        broadcast("game.ctf.dropped", "team", owner == null ? carrying : owner.coloredName());
    }

    @Override
    protected Match.DeathPolicy deathPolicy(MatchPlayer victim) {
        // Every death respawns the player, and any carried flag has already been dropped in
        // onDeath.
        return Match.DeathPolicy.RESPAWN;
    }

    @Override
    protected MatchResult checkWin() {
        for (MatchTeam team : teams().values()) {
            // Returns the first team in teams() order whose score is at or above the target. For
            // example, 3 captures meet the default target of 3. null means no team has reached it.
            if (team.score() >= capturesToWin) return MatchResult.teamWin(team);
        }
        return null;
    }

    @Override
    protected void onEnd(MatchResult outcome) {
        // Only dropped flag items are removed, and banner blocks at the homes stay in place.
        for (Flag flag : flags.values()) {
            if (flag.dropped != null && flag.dropped.isValid()) flag.dropped.remove();
        }
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        List<String> out = new ArrayList<>();
        out.add("");
        out.add(t("hud.time") + TimeUtil.clock(remaining()));
        out.add("");
        for (MatchTeam team : teams().values()) {
            Flag flag = flags.get(team.id());
            String flagState;
            // State priority is carried, then dropped, then at base, and a team without a flag
            // entry shows a dash. Text uses & color codes.
            if (flag == null) {
                flagState = "&7-";
            } else if (flag.carrier != null) {
                flagState = t("hud.stolen");
            } else if (flag.dropped != null) {
                flagState = t("hud.dropped");
            } else {
                flagState = t("hud.at-base");
            }
            out.add(team.chatTag() + team.displayName() + "&7: &f" + team.score() + " &8(" + flagState + "&8)");
        }
        out.add("");
        // This extra line appears only for a viewer who is holding a flag.
        if (viewer != null && viewer.get("carrying", null) != null) {
            out.add(t("hud.you-have-flag"));
            out.add("");
        }
        return out;
    }
}
