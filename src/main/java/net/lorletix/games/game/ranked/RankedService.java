/*
 * Rates ranked matches, sizes matchmaking windows, rolls seasons and applies inactivity decay.
 * start() reads the settings, and until it runs the field defaults apply. After a match, apply()
 * drops spectators, assigns placements and snapshots every rating. It then builds each player's
 * opponent list, solo or per team, and asks Elo.delta for the change. Finally it stores the new
 * rating, games-played count and activity day, then announces the changes. Every stored value sits
 * under a key built from the season field, so changing the season sends all later reads and writes
 * to fresh keys.
 */
package net.lorletix.games.game.ranked;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Rating, divisions and seasons for ranked matches.
 *
 * A season is a storage namespace: rating and games-played are kept under a
 * season-qualified statistic key, so starting a new season does not destroy the
 * old one.
 */
public final class RankedService {

    private final GamesCore core;

    /**
     * Defaults stay in force when the main config is missing; start() overwrites them from config.
     */
    private List<Division> ladder = Division.defaults();
    private boolean enabled = true;
    private int startRating = 1000;
    private int baseK = 24;
    private int minPlayers = 2;
    /**
     * Current season name; ratingKey, playedKey and the activity key all derive from it, so
     * changing it switches every rating read and write.
     */
    private String season = "s1";

    public RankedService(GamesCore core) {
        this.core = core;
    }

    public void start() {
        ConfigFile config = core.configs().main();
        if (config != null) {
            enabled = config.getBool("ranked.enabled", true);
            // Each getInt call passes a default and a range, e.g. k-factor falls back to 24 and is
            // held within 1 to 200.
            startRating = config.getInt("ranked.start-rating", 1000, 0, 100000);
            baseK = config.getInt("ranked.k-factor", 24, 1, 200);
            minPlayers = config.getInt("ranked.min-players", 2, 2, 200);
            // toDays truncates, so a grace of 36 hours counts as 1 day.
            decayGraceDays = config.getDuration("ranked.decay-grace", Duration.ofDays(14)).toDays();
            decayPerDay = config.getInt("ranked.decay-per-day", 2, 0, 100);
            ladder = Division.load(config, "ranked.divisions");
        }
        // Ranked needs both the config switch and the license feature; when off, isRanked is false
        // everywhere, which makes apply, compatible and fits return early.
        enabled = enabled && core.license().feature("Ranked, divisions and seasons",
            core.license().limits().ranked());
        if (core.hasStorage()) {
            // The stored season name replaces the built-in one, with the current name passed as
            // the fallback.
            season = core.db().meta("ranked_season", season);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<Division> ladder() {
        return ladder;
    }

    public String season() {
        return season;
    }

    public int startRating() {
        return startRating;
    }

    /** A game counts as ranked only when its file opts in. */
    public boolean isRanked(String gameId) {
        // Requires both the global switch and an opt-in in the game's own file; a game with no
        // config is never ranked.
        if (!enabled) {
            return false;
        }
        ConfigFile config = core.configs().game(gameId);
        return config != null && config.getBool("ranked.enabled", false);
    }

    /** Every ranked game id. */
    public List<String> rankedGames() {
        List<String> out = new ArrayList<>();
        // Scans every registered game on each call; decay and season start call it once per
        // player.
        for (String id : core.games().ids()) {
            if (isRanked(id)) {
                out.add(id);
            }
        }
        return out;
    }

    private String ratingKey() {
        // Season "s2" gives the key "elo_s2".
        return "elo_" + season;
    }

    private String playedKey() {
        return "ranked_played_" + season;
    }

    public int rating(UUID player, String gameId) {
        long stored = core.stats().cached(player, gameId, ratingKey());
        // Anything stored at zero or below reads as the start rating, so stored ratings are kept
        // at 1 or above.
        return stored <= 0 ? startRating : (int) stored;
    }

    public int matchesPlayed(UUID player, String gameId) {
        // Stays below PLACEMENT_MATCHES until the player has that many ranked games this season.
        return (int) core.stats().cached(player, gameId, playedKey());
    }

    public boolean inPlacement(UUID player, String gameId) {
        return matchesPlayed(player, gameId) < Elo.PLACEMENT_MATCHES;
    }

    public int placementLeft(UUID player, String gameId) {
        // With 7 games played this gives 3, and it is clamped to 0 once placement is over.
        return Math.max(0, Elo.PLACEMENT_MATCHES - matchesPlayed(player, gameId));
    }

    public Division divisionOf(UUID player, String gameId) {
        // The ladder comes from Division.load or defaults, both sorted by minimum as Division.of
        // requires.
        return Division.of(ladder, rating(player, gameId));
    }

    /** Points left to the next division, or -1 when already at the top. */
    public int toNextDivision(UUID player, String gameId) {
        int rating = rating(player, gameId);
        Division next = Division.next(ladder, rating);
        // With the default ladder, rating 1050 has gold (1100) next, so this returns 50.
        return next == null ? -1 : next.minimum() - rating;
    }

    /** What a player should see: placement progress during placement, division and rating after it. */
    public String describe(UUID player, String gameId) {
        if (inPlacement(player, gameId)) {
            return core.messages().string("ranked.placement", "left", placementLeft(player, gameId));
        }
        Division division = divisionOf(player, gameId);
        // The display name carries its own colour codes; the rating is appended in grey brackets.
        return division.displayName() + " &7(&f" + rating(player, gameId) + "&7)";
    }

    /** One participant's rating change after a match. */
    public record Change(UUID uuid, int before, int after, Division fromDivision, Division toDivision) {

        public int delta() {
            return after - before;
        }

        public boolean promoted() {
            // A division change counts as a promotion only when the rating also went up.
            return !fromDivision.id().equals(toDivision.id()) && after > before;
        }

        public boolean demoted() {
            return !fromDivision.id().equals(toDivision.id()) && after < before;
        }
    }

    /**
     * Works out and stores each participant's new rating, announces the changes
     * and returns them.
     */
    public java.util.List<Change> apply(Match match, MatchResult result) {
        // Unranked games and matches that don't count for stats return an empty list and store
        // nothing.
        if (!isRanked(match.gameId())) {
            return List.of();
        }
        // A match that doesn't count for stats must not move any rating.
        if (!result.countsForStats()) {
            return List.of();
        }
        // Only spectators are dropped; every other status is rated.
        List<MatchPlayer> ranked = new ArrayList<>();
        for (MatchPlayer participant : match.participants()) {
            if (participant.status() == MatchPlayer.Status.SPECTATOR) {
                continue;
            }
            ranked.add(participant);
        }
        // minPlayers is clamped to at least 2, so a lone player is never rated.
        if (ranked.size() < minPlayers) {
            return List.of();
        }

        Map<UUID, Integer> placements = placementsOf(match, result, ranked);
        if (placements.isEmpty()) {
            return List.of();
        }

        // Snapshot before anyone is rated, so every delta is computed against the
        // same field and rating order cannot bias the result.
        Map<UUID, Integer> before = new LinkedHashMap<>();
        for (MatchPlayer participant : ranked) {
            before.put(participant.uuid(), rating(participant.uuid(), match.gameId()));
        }

        // Solo matches and single-team matches rate each player against every other player
        // individually.
        boolean teamGame = !match.isSolo() && match.teams().size() > 1;
        List<Change> changes = new ArrayList<>();

        for (MatchPlayer participant : ranked) {
            UUID uuid = participant.uuid();
            Integer place = placements.get(uuid);
            if (place == null) {
                continue;
            }
            int current = before.get(uuid);
            // Opponents are built from the before snapshot, not from ratings already updated in
            // this loop.
            List<Elo.Opponent> opponents = teamGame
                ? teamOpponents(match, participant, before, placements)
                : soloOpponents(uuid, before, placements);
            // A player with nobody to be measured against, e.g. when no other team has a rated
            // member, gets no change and no stored game.
            if (opponents.isEmpty()) {
                continue;
            }
            // matchesPlayed is read before the count is raised below, so the tenth game still uses
            // the placement K (9 < 10).
            int delta = Elo.delta(current, place, matchesPlayed(uuid, match.gameId()), baseK, opponents);
            // Elo.delta already stops the sum at zero; the floor of 1 keeps the stored value from
            // reading back as unrated, which rating() would turn into the start rating.
            int updated = Math.max(1, current + delta);

            core.stats().set(uuid, match.gameId(), ratingKey(), updated);
            // Adds this game to the season's games-played count that placement is judged by.
            core.stats().record(uuid, match.gameId(), playedKey(), 1L);
            // Activity date (in days) that decay measures inactivity from.
            core.stats().set(uuid, match.gameId(), "elo_seen_" + season, System.currentTimeMillis() / 86_400_000L);

            changes.add(new Change(uuid, current, updated,
                Division.of(ladder, current), Division.of(ladder, updated)));
        }

        // Messages go out only after every rating has been stored.
        announce(match, changes);
        return changes;
    }

    /**
     * Per-player placement. When the match reported real placements they are
     * used as-is; otherwise winners beat everyone else, and with no winner all draw.
     */
    private Map<UUID, Integer> placementsOf(Match match, MatchResult result, List<MatchPlayer> ranked) {
        // Returns an entry for each ranked participant, in participant order.
        Map<UUID, Integer> out = new LinkedHashMap<>();
        boolean anyRecorded = false;
        for (MatchPlayer participant : ranked) {
            if (participant.placement() > 0) {
                anyRecorded = true;
            }
        }
        for (MatchPlayer participant : ranked) {
            if (anyRecorded) {
                // Once any placement is recorded, unplaced players rank below everyone: with 4
                // players, an unplaced one gets 5.
                out.put(participant.uuid(),
                    participant.placement() > 0 ? participant.placement() : ranked.size() + 1);
            } else if (result.hasWinner()) {
                // Winners get 1 and losers 2, so a winner scores a full win against each loser and
                // winners tie among themselves.
                out.put(participant.uuid(), result.won(participant) ? 1 : 2);
            } else {
                // No placements and no winner: everyone shares place 1, so every pairing scores as
                // a tie.
                out.put(participant.uuid(), 1);
            }
        }
        return out;
    }

    /**
     * Each other snapshotted player is one opponent with their pre-match rating and placement.
     */
    private List<Elo.Opponent> soloOpponents(UUID self, Map<UUID, Integer> ratings,
                                             Map<UUID, Integer> placements) {
        List<Elo.Opponent> out = new ArrayList<>();
        for (Map.Entry<UUID, Integer> entry : ratings.entrySet()) {
            if (entry.getKey().equals(self)) {
                continue;
            }
            Integer place = placements.get(entry.getKey());
            if (place != null) {
                out.add(new Elo.Opponent(entry.getValue(), place));
            }
        }
        return out;
    }

    /**
     * Each opposing team is one opponent: the mean of its members' snapshotted ratings and its
     * best (lowest) placement, e.g. members at 1200 and 1000 placed 2 and 3 give Opponent(1100,
     * 2).
     */
    private List<Elo.Opponent> teamOpponents(Match match, MatchPlayer self,
                                             Map<UUID, Integer> ratings,
                                             Map<UUID, Integer> placements) {
        List<Elo.Opponent> out = new ArrayList<>();
        for (MatchTeam team : match.teams().values()) {
            // Compared by reference, so the player's own team object is skipped.
            if (team == self.team()) {
                continue;
            }
            java.util.List<Integer> members = new ArrayList<>();
            int place = Integer.MAX_VALUE;
            for (MatchPlayer member : team.members()) {
                Integer rating = ratings.get(member.uuid());
                Integer memberPlace = placements.get(member.uuid());
                // Members missing from the snapshot, such as spectators, add neither rating nor
                // placement.
                if (rating != null) {
                    members.add(rating);
                }
                if (memberPlace != null) {
                    place = Math.min(place, memberPlace);
                }
            }
            // A team left with no rated or placed member is not an opponent.
            if (members.isEmpty() || place == Integer.MAX_VALUE) {
                continue;
            }
            out.add(new Elo.Opponent(Elo.average(members), place));
        }
        return out;
    }

    private void announce(Match match, List<Change> changes) {
        for (Change change : changes) {
            // Only online players are messaged; a zero delta still uses the gained message.
            Player player = Bukkit.getPlayer(change.uuid());
            if (player == null) {
                continue;
            }
            core.messages().send(player,
                change.delta() >= 0 ? "ranked.gained" : "ranked.lost",
                "delta", Math.abs(change.delta()),
                "rating", change.after(),
                "division", change.toDivision().displayName());
            if (change.promoted()) {
                core.messages().send(player, "ranked.promoted",
                    "division", change.toDivision().displayName());
                // Promotions are also broadcast to the match; demotions are told only to the
                // player.
                match.broadcast("ranked.promoted-broadcast",
                    "player", player.getName(),
                    "division", change.toDivision().displayName());
            } else if (change.demoted()) {
                core.messages().send(player, "ranked.demoted",
                    "division", change.toDivision().displayName());
            }
        }
    }

    /** Rating window around a rating that widens the longer a player waits. */
    public int tolerance(long waitingMillis) {
        ConfigFile config = core.configs().main();
        int base = config == null ? 150 : config.getInt("ranked.match-window", 150, 10, 5000);
        int max = config == null ? 800 : config.getInt("ranked.match-window-max", 800, 10, 10000);
        // Widen by 50 every 10 seconds of waiting, capped at the configured maximum.
        long steps = waitingMillis / 10_000;
        // With base 150, a 35-second wait gives 3 steps and a window of 300; the default cap of
        // 800 is reached after 130 seconds.
        return (int) Math.min(max, base + steps * 50);
    }

    /** Could these two ratings sensibly share a lobby? */
    public boolean compatible(UUID a, UUID b, String gameId, long waitingMillis) {
        if (!isRanked(gameId)) {
            return true;
        }
        // Players in placement have no settled rating; never gate them.
        if (inPlacement(a, gameId) || inPlacement(b, gameId)) {
            return true;
        }
        // The bound is inclusive: a gap equal to the window still matches.
        return Math.abs(rating(a, gameId) - rating(b, gameId)) <= tolerance(waitingMillis);
    }

    /** Is this lobby a reasonable place for the player right now? */
    public boolean fits(UUID player, Match match) {
        if (!isRanked(match.gameId())) {
            return true;
        }
        if (match.playerCount() == 0) {
            // An empty lobby is yours by definition.
            return true;
        }
        if (inPlacement(player, match.gameId())) {
            return true;
        }
        java.util.List<Integer> present = new ArrayList<>();
        for (MatchPlayer participant : match.participants()) {
            if (participant.status() == MatchPlayer.Status.SPECTATOR) {
                continue;
            }
            // Placement players are left out of the lobby average, as their ratings are not
            // settled.
            if (inPlacement(participant.uuid(), match.gameId())) {
                continue;
            }
            present.add(rating(participant.uuid(), match.gameId()));
        }
        if (present.isEmpty()) {
            return true;
        }
        // The lobby's age since startedAt widens the window, clamped at zero if startedAt lies
        // ahead of the clock.
        long open = Math.max(0, System.currentTimeMillis() - match.startedAt());
        return Math.abs(rating(player, match.gameId()) - Elo.average(present)) <= tolerance(open);
    }

    /** Starts a new season and returns the previous one's name. */
    public String startSeason(String name) {
        String previous = season;
        // Lowercased so stat keys stay consistent however the name is typed.
        season = name.toLowerCase(Locale.ROOT);
        if (core.hasStorage()) {
            core.db().setMeta("ranked_season", season);
        }
        // Online players carry forward the midpoint of their old rating and the start rating.
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (String gameId : rankedGames()) {
                // The previous key is built by hand because ratingKey() already points at the new
                // season.
                long old = core.stats().cached(player.getUniqueId(), gameId, "elo_" + previous);
                if (old <= 0) {
                    continue;
                }
                // An old rating of 1400 with start 1000 carries over as 1200; players offline now
                // have no value under the new key and read as the start rating.
                int carried = (int) ((old + startRating) / 2);
                core.stats().set(player.getUniqueId(), gameId, ratingKey(), carried);
            }
            core.messages().send(player, "ranked.season-started", "season", season);
        }
        return previous;
    }

    /**
     * Set by start() from config; these values apply when the main config is missing.
     */
    private long decayGraceDays = 14;
    private int decayPerDay = 2;

    /**
     * Lets a player's rating slip while they are away.
     *
     * Decay never takes a rating below the start rating.
     */
    public void applyDecay(UUID player) {
        // A per-day loss of 0 turns decay off entirely.
        if (!enabled || decayPerDay <= 0) {
            return;
        }
        long today = System.currentTimeMillis() / 86_400_000L;
        for (String gameId : rankedGames()) {
            long lastSeen = core.stats().cached(player, gameId, "elo_seen_" + season);
            // No activity day this season means the player has never played it, so there is
            // nothing to decay.
            if (lastSeen <= 0) {
                continue;
            }
            int current = rating(player, gameId);
            // Rating 1300, start 1000, 20 days away with 14 grace and 2 per day loses 12 and
            // becomes 1288.
            int decayed = Elo.decay(current, startRating, today - lastSeen, decayGraceDays, decayPerDay);
            if (decayed == current) {
                continue;
            }
            core.stats().set(player, gameId, ratingKey(), decayed);
            // Resetting the activity day means the next call counts only days after this one,
            // instead of subtracting the same days again from the lowered rating.
            core.stats().set(player, gameId, "elo_seen_" + season, today);
            Player online = Bukkit.getPlayer(player);
            if (online != null) {
                core.messages().send(online, "ranked.decayed",
                    "game", gameId, "lost", current - decayed, "rating", decayed);
            }
        }
    }

    /** Statistic key the leaderboard reads for the current season. */
    public String leaderboardKey() {
        // Follows the season, so the leaderboard shows only the current season's ratings.
        return ratingKey();
    }

    public String formatWait(long millis) {
        return TimeUtil.format(Duration.ofMillis(millis));
    }
}
