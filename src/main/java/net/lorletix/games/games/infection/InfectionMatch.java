/*
 * Runs a single infection round. onPrepare puts every playing player on the SURVIVORS team, and
 * onStart sets a countdown that onTick runs down before infectFirst turns a shuffled share of the
 * living into ZOMBIES. After that, each survivor death goes through turn, which switches the
 * victim's team, keeps them alive and re-equips them; checkWin gives the zombies the win once no
 * survivor is alive. Every 20 ticks, living survivors earn time_survived and a sole remaining
 * survivor is buffed once.
 */
package net.lorletix.games.games.infection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * An infection round with a delay: everybody starts as a survivor, then the
 * first zombies turn, and every survivor who dies joins them. The zombies win
 * once no survivor is left alive.
 */
public final class InfectionMatch extends Match {

    /**
     * These ids match the TEAM_SPAWN parameters in InfectionGame's default markers.
     */
    private static final String SURVIVORS = "SURVIVORS";
    private static final String ZOMBIES = "ZOMBIES";

    private int infectionDelay;
    /**
     * False until infectFirst has run; checkWin returns null while it is false.
     */
    private boolean started;
    /**
     * Makes checkLastSurvivor a one-shot, even if the survivor count later passes through one
     * again.
     */
    private boolean lastSurvivorBuffed;

    public InfectionMatch(GamesCore core, GameMode game, Arena arena, MatchWorld world, long id) {
        super(core, game, arena, world, id);
    }

    @Override protected void onPrepare() {
        MatchTeam humans = team(SURVIVORS);
        // With no SURVIVORS team in the arena, players are left without a team.
        if (humans == null) return;
        for (MatchPlayer p : playing()) p.team(humans);
    }

    @Override protected void onStart() {
        infectionDelay = TimeUtil.ticksInt(settingDuration("infection.delay", Duration.ofSeconds(20)));
        broadcast("game.infection.starting", "time", infectionDelay / 20);
    }

    @Override protected void onTick(int tick) {
        if (!started) {
            // Same pre-decrement pattern as a countdown: a 400-tick delay infects on the 400th
            // onTick call, and the action bar fires at 380 down to 20, showing 19 down to 1.
            if (--infectionDelay > 0) {
                if (infectionDelay % 20 == 0) broadcastActionBar("game.infection.countdown", "time", infectionDelay / 20);
                return;
            }
            infectFirst();
            started = true;
            return;
        }
        if (tick % 20 == 0) {
            for (MatchPlayer p : alive()) {
                // Only living members of SURVIVORS gain time_survived, one point per 20th tick.
                if (p.team() != null && SURVIVORS.equals(p.team().id())) stat(p, "time_survived", 1);
            }
            checkLastSurvivor();
        }
    }

    /** Turns the initial share of survivors into zombies. */
    private void infectFirst() {
        List<MatchPlayer> humans = new ArrayList<>(alive());
        Collections.shuffle(humans);
        // The ratio is stored as a string and parsed here, so a non-numeric value throws
        // NumberFormatException.
        double ratio = Double.parseDouble(settingString("infection.initial-ratio", "0.15"));
        int minimum = settingInt("infection.minimum-initial", 1);
        // Example: 20 alive at 0.15 rounds to 3, while 4 alive gives 0.6, which rounds to 1; the
        // minimum raises small results, and the loop bound caps the turns at the number alive.
        int count = Math.max(minimum, (int) Math.round(humans.size() * ratio));
        MatchTeam zombies = team(ZOMBIES);
        if (zombies == null) return;
        for (int i = 0; i < count && i < humans.size(); i++) {
            MatchPlayer zombie = humans.get(i);
            turn(zombie, null, true);
        }
        // Math.min reports the number actually turned when the minimum exceeds the players alive.
        broadcast("game.infection.first", "count", Math.min(count, humans.size()));
        playSound("entity.zombie.ambient", 1, 0.7f);
        markWinCheckDirty();
    }

    /** Converts one survivor into a zombie and sends them to their spawn. */
    private void turn(MatchPlayer victim, MatchPlayer infector, boolean patientZero) {
        MatchTeam zombies = team(ZOMBIES);
        if (zombies == null) return;
        // Setting the status to ALIVE is what keeps a killed survivor playing, now as a zombie.
        victim.team(zombies);
        victim.status(MatchPlayer.Status.ALIVE);
        Player player = victim.player();
        // An offline victim still switches team, but this early return also skips the infection
        // credit and markWinCheckDirty.
        if (player == null) return;
        player.getInventory().clear();
        player.setHealth(20);
        Location spawn = spawnFor(victim);
        if (spawn != null) player.teleport(spawn);
        core.kits().give(this, victim);
        if (settingBool("zombies.glow", true)) player.setGlowing(true);
        applyEffects(player, "zombies.effects");
        if (patientZero) applyEffects(player, "infection.patient-zero-buff");
        core.messages().send(player, patientZero ? "game.infection.you-are-first" : "game.infection.you-are-infected");
        // Only turns with a known killer are credited and announced; first zombies and deaths
        // without a killer pass null.
        if (infector != null) {
            stat(infector, "infections", 1);
            broadcast("game.infection.infected", "victim", victim.name(), "player", infector.name());
        }
        markWinCheckDirty();
    }

    private void applyEffects(Player player, String path) {
        ConfigFile config = core.configs().game("infection");
        if (config == null) return;
        // Entries that are not maps, or whose type Effects.effect cannot resolve, are skipped; a
        // missing amplifier becomes 0 and decimals are truncated, e.g. 1.9 becomes 1.
        for (Object raw : config.getMapList(path)) {
            if (!(raw instanceof Map<?, ?> map)) continue;
            PotionEffectType type = Effects.effect(String.valueOf(map.get("type")));
            if (type == null) continue;
            int amplifier = map.get("amplifier") == null ? 0
                    : (int) Double.parseDouble(String.valueOf(map.get("amplifier")));
            // An Integer.MAX_VALUE duration keeps the effect for the rest of the match; ambient
            // and particles are off and the icon is shown.
            player.addPotionEffect(new PotionEffect(type, Integer.MAX_VALUE,
                    amplifier, false, false, true));
        }
    }

    private void checkLastSurvivor() {
        if (lastSurvivorBuffed) return;
        MatchTeam humans = team(SURVIVORS);
        // Fires only when exactly one survivor is alive.
        if (humans == null || humans.aliveCount() != 1) return;
        lastSurvivorBuffed = true;
        MatchPlayer last = humans.alive().get(0);
        Player player = last.player();
        if (player == null) return;
        applyEffects(player, "last-survivor.buff");
        if (settingBool("last-survivor.glow-all", true)) player.setGlowing(true);
        if (settingBool("last-survivor.broadcast", true))
            broadcast("game.infection.last-survivor", "player", last.name());
        stat(last, "last_survivor", 1);
    }

    @Override protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        // A zombie's death changes nothing here; only a survivor's death leads to turn, crediting
        // the killer when there is one.
        if (victim.team() != null && ZOMBIES.equals(victim.team().id())) return;
        turn(victim, killer, false);
    }

    @Override protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.CUSTOM; }

    @Override protected MatchResult checkWin() {
        if (!started) return null; // the pre-infection round is never over
        MatchTeam humans = team(SURVIVORS);
        MatchTeam undead = team(ZOMBIES);
        if (humans == null || undead == null) return null;
        // The only win decided here is the zombies' win; survivors are acknowledged only through
        // onEnd on a timeout.
        if (!humans.hasAlive()) return MatchResult.teamWin(undead);
        return null;
    }

    @Override protected void onEnd(MatchResult result) {
        // Only a timed-out round is handled, announcing a survivor win if any survivor is still
        // alive.
        if (result.outcome() != MatchResult.Outcome.TIMEOUT) return;
        MatchTeam humans = team(SURVIVORS);
        if (humans != null && humans.hasAlive()) broadcast("game.infection.survivors-win");
    }

    @Override public List<String> scoreboardLines(MatchPlayer player) {
        MatchTeam humans = team(SURVIVORS);
        MatchTeam undead = team(ZOMBIES);
        List<String> lines = new ArrayList<>();
        lines.add("");
        // Shows the remaining time, unlike the HungerGames scoreboard, which shows elapsed time.
        lines.add(t("hud.time") + TimeUtil.clock(remaining()));
        lines.add("");
        lines.add(t("hud.survivors") + (humans == null ? 0 : humans.aliveCount()));
        lines.add(t("hud.zombies") + (undead == null ? 0 : undead.aliveCount()));
        lines.add("");
        if (player != null && player.team() != null)
            lines.add(t("hud.you-are") + player.team().coloredName());
        lines.add("");
        return lines;
    }
}
