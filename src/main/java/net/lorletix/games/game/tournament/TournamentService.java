/*
 * Runs tournaments on the server. A repeating tick moves each tournament along: an OPEN one is
 * cancelled or seeded once its start time passes, a READY one is begun, and a RUNNING one advances
 * a round once nothing of it is outstanding. Each pairing either opens a match, whose end comes
 * back through onMatchEnd keyed by match id, or is decided at once by walkover or by seed. The
 * busy counter keeps the tick from advancing while delayed round starts or match creations are
 * pending. State changes are written to storage off the main thread, and on start OPEN and READY
 * tournaments are read back with their entrants.
 */
package net.lorletix.games.game.tournament;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.storage.Database;
import net.lorletix.games.core.util.Ids;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Tournament orchestration. A tournament opens for joins, closes at its start
 * time, seeds entrants into a {@link Bracket} or round-robin, then plays rounds:
 * each pairing gets a match, and the result feeds wins to the next round until a
 * champion is settled. Walkovers advance without a match when an entrant is not
 * online. Tournament and entrant state is persisted to storage.
 */
public final class TournamentService {

  private final GamesCore core;

  /**
   * Keyed by the lowercased id, which is why get and delete lowercase their argument; insertion
   * order decides which tournament of() finds first.
   */
  private final Map<String, Tournament> tournaments = new LinkedHashMap<>();
  /** matchId -> (tournamentId, round, pairingIndex, entrant a, entrant b) for result feedback. */
  private final Map<Long, Pending> running = new LinkedHashMap<>();
  /**
   * a and b are positions in the tournament's entrant list, the same indexes t.entrant() takes;
   * index is the pairing slot within the round.
   */
  private record Pending(String tournament, int round, int index, int a, int b) {}
  /** tournamentId -> scheduled round starts and match creations still outstanding. */
  private final Map<String, Integer> busy = new HashMap<>();

  /**
   * Each +1 is paired with a -1 inside the callback of the work it guards; merge with Integer::sum
   * leaves the key at 0 rather than removing it, and the tick treats 0 or below as idle.
   */
  private void hold(Tournament t, int delta) {
    busy.merge(t.id(), delta, Integer::sum);
  }

  /**
   * Defaults used when no main config exists; start() overwrites them from it.
   */
  private boolean enabled = true;
  private int minEntrants = 4;
  private Duration betweenRounds = Duration.ofSeconds(30);

  public TournamentService(GamesCore core) {
    this.core = core;
  }

  // ---------------- lifecycle --------------------------------------------------

  public void start() {
    // With a null main config the field defaults above stay in force.
    ConfigFile m = core.configs().main();
    if (m != null) {
      enabled = m.getBool("tournaments.enabled", true);
      minEntrants = m.getInt("tournaments.min-entrants", 4, 2, 512);
      betweenRounds = m.getDuration("tournaments.between-rounds", Duration.ofSeconds(30));
    }
    // The license can switch the feature off even when the config enables it; a disabled service
    // loads nothing and never ticks, so its map stays empty.
    enabled = enabled && core.license().feature("Tournaments", core.license().limits().tournaments());
    if (!enabled) {
      return;
    }
    load();
    // Runs tick every 40 scheduler ticks; all state transitions happen from here or from match and
    // scheduler callbacks.
    core.scheduler().repeating(40L, this::tick);
  }

  public boolean isEnabled() {
    return enabled;
  }

  // ---------------- queries ----------------------------------------------------

  public List<Tournament> all() {
    // A copy, so callers cannot change the map; the Tournament objects inside are still the live
    // ones.
    return new ArrayList<>(tournaments.values());
  }

  public Tournament get(String id) {
    return id == null ? null : tournaments.get(id.toLowerCase(Locale.ROOT));
  }

  /** The active tournament a player is entered in, or null. */
  public Tournament of(UUID uuid) {
    // FINISHED and CANCELLED tournaments are skipped, so a player may enter a new tournament once
    // an earlier one is over.
    for (Tournament t : tournaments.values()) {
      if (t.state() != Tournament.State.FINISHED
          && t.state() != Tournament.State.CANCELLED
          && t.contains(uuid)) {
        return t;
      }
    }
    return null;
  }

  public int activeCount() {
    int n = 0;
    for (Tournament t : tournaments.values()) {
      if (t.state() == Tournament.State.OPEN
          || t.state() == Tournament.State.READY
          || t.state() == Tournament.State.RUNNING) {
        n++;
      }
    }
    return n;
  }

  // ---------------- create / join ---------------------------------------------

  public Tournament create(String id, String name, String game, Tournament.Format format,
                           int teamSize, Duration opens) {
    // A null id throws here; a duplicate id returns null and changes nothing.
    String key = id.toLowerCase(Locale.ROOT);
    if (tournaments.containsKey(key)) {
      return null;
    }
    Tournament t = new Tournament(key, name, game, format, teamSize, System.currentTimeMillis());
    // A negative opens duration is clamped to zero, so the tournament closes on the next tick.
    t.starts(System.currentTimeMillis() + Math.max(0L, opens.toMillis()));
    tournaments.put(key, t);
    save(t);
    core.messages().sendAll(Bukkit.getOnlinePlayers(), "tournament.announced",
        "name", name, "game", game, "time", TimeUtil.format(opens));
    return t;
  }

  public boolean join(Player player, Tournament t) {
    if (!t.isOpen()) {
      core.messages().send(player, "tournament.not-open");
      return false;
    }
    if (of(player.getUniqueId()) != null) {
      core.messages().send(player, "tournament.already-in");
      return false;
    }
    // Ranked games seed by rating, others by cached wins truncated to int; loadEntrants later
    // orders entrants by this value.
    int seed = core.ranked().isRanked(t.game())
        ? core.ranked().rating(player.getUniqueId(), t.game())
        : (int) core.stats().cached(player.getUniqueId(), t.game(), "wins");
    String team = core.parties().partyIdOf(player.getUniqueId());
    // When the tournament refuses the entrant no message is sent and nothing is stored.
    if (!t.add(player.getUniqueId(), player.getName(), team, seed)) {
      return false;
    }
    saveEntrant(t, player.getUniqueId(), player.getName(), team, seed);
    core.messages().send(player, "tournament.joined", "name", t.name(), "count", t.size());
    return true;
  }

  public boolean leave(Player player, Tournament t) {
    // The rules for leaving live in Tournament.remove; on refusal no row is deleted.
    if (!t.remove(player.getUniqueId())) {
      core.messages().send(player, "tournament.cannot-leave");
      return false;
    }
    deleteEntrant(t, player.getUniqueId());
    core.messages().send(player, "tournament.left", "name", t.name());
    return true;
  }

  // ---------------- lifecycle tick --------------------------------------------

  private void tick() {
    // Iterates a snapshot so changes to the map made while one tournament is handled do not
    // disturb the loop.
    for (Tournament t : new ArrayList<>(tournaments.values())) {
      switch (t.state()) {
        case OPEN -> {
          if (System.currentTimeMillis() >= t.starts()) {
            close(t);
          }
        }
        // begin sets RUNNING at once, so a READY tournament is begun by exactly one tick.
        case READY -> begin(t);
        case RUNNING -> {
          // A round advances only once no Pending entry, scheduled round start or match creation
          // of this tournament is left. Pairings decided by walkover or by seed never add one, so
          // such a round moves on at the next tick.
          if (!hasRunningMatches(t) && busy.getOrDefault(t.id(), 0) <= 0) {
            advanceRound(t);
          }
        }
        default -> {
          // FINISHED / CANCELLED — nothing to do.
        }
      }
    }
  }

  private boolean hasRunningMatches(Tournament t) {
    for (Pending p : running.values()) {
      if (p.tournament().equals(t.id())) {
        return true;
      }
    }
    return false;
  }

  private void close(Tournament t) {
    // With the default minimum of 4, a tournament with 3 entrants is cancelled instead of seeded.
    if (t.size() < minEntrants) {
      t.state(Tournament.State.CANCELLED);
      save(t);
      broadcast(t, "tournament.cancelled-empty", "name", t.name(), "needed", minEntrants);
      return;
    }
    t.seed();
    save(t);
    broadcast(t, "tournament.starting", "name", t.name(), "count", t.size());
  }

  private void begin(Tournament t) {
    // State is set before any round starts so the following ticks take the RUNNING branch.
    t.state(Tournament.State.RUNNING);
    if (t.format() == Tournament.Format.ELIMINATION) {
      // Settle walkovers in the current round.
      Bracket b = t.bracket();
      for (Bracket.Pairing p : b.round(t.round())) {
        Integer walk = p.walkover();
        // A non-null walkover index is advanced without spawning a match.
        if (walk != null) {
          b.advance(p.round(), p.index(), walk);
        }
      }
    }
    save(t);
    startRound(t);
  }

  private void startRound(Tournament t) {
    if (t.format() == Tournament.Format.ROUND_ROBIN) {
      startRoundRobin(t);
      return;
    }
    Bracket b = t.bracket();
    List<Bracket.Pairing> pairings = b.playable(t.round());
    // Every pairing of the round may already be settled by walkovers; then the round is skipped
    // straight away.
    if (pairings.isEmpty()) {
      // Nothing left to play in this round — move on.
      advanceRound(t);
      return;
    }
    broadcast(t, "tournament.round", "name", t.name(), "round", b.roundName(t.round()),
        "matches", pairings.size());
    for (Bracket.Pairing p : pairings) {
      startPairing(t, p.round(), p.index(), p.a(), p.b());
    }
  }

  private void startRoundRobin(Tournament t) {
    int n = t.size();
    // An odd count is padded with a bye slot to m entrants. The circle method needs m - 1 rounds,
    // so round m - 1 ends the schedule and standings decide the places.
    int m = n + n % 2;
    // With n = 5, m = 6: rounds 0 to 4 are played and round 5 finishes; with n = 4, m = 4: rounds
    // 0 to 2 are played.
    if (t.round() >= m - 1) {
      finishRoundRobin(t);
      return;
    }
    // Circle method — round r pairs (i + r) against (m-1-i + r) mod (m-1); slot 0 meets m-1.
    broadcast(t, "tournament.round", "name", t.name(),
        "round", "Giornata " + (t.round() + 1), "matches", n / 2);
    for (int i = 0; i < m / 2; i++) {
      // Tracing m = 4: round 0 gives 0 v 3 and 1 v 2, round 1 gives 1 v 3 and 2 v 0, round 2 gives
      // 2 v 3 and 0 v 1, so each pair meets exactly once.
      int a = (i + t.round()) % (m - 1);
      int b = (m - 1 - i + t.round()) % (m - 1);
      // Slot m - 1 stays fixed while the others rotate; with odd n it is the bye slot, so slot 0's
      // pairing is skipped as b >= n.
      if (i == 0) {
        b = m - 1;
      }
      // This skips any pairing that would put an entrant against itself or against the bye slot.
      if (a == b || b >= n) {
        continue;
      }
      // The loop index i serves as the pairing index stored in Pending.
      startPairing(t, t.round(), i, a, b);
    }
  }

  /**
   * Plays one pairing: opens a match for both entrants and records the
   * winner. An absent entrant loses by walkover without spawning anything.
   */
  private void startPairing(Tournament t, int round, int index, int aIndex, int bIndex) {
    Tournament.Entrant a = t.entrant(aIndex);
    Tournament.Entrant b = t.entrant(bIndex);
    // A missing entrant index leaves the pairing undecided and nothing is held.
    if (a == null || b == null) {
      return;
    }
    Player pa = Bukkit.getPlayer(a.uuid());
    Player pb = Bukkit.getPlayer(b.uuid());
    // Neither entrant online: entrant a takes the walkover; otherwise the online one wins.
    if (pa == null && pb == null) {
      decide(t, round, index, aIndex, bIndex, aIndex);
      return;
    }
    if (pa == null) {
      decide(t, round, index, aIndex, bIndex, bIndex);
      return;
    }
    if (pb == null) {
      decide(t, round, index, aIndex, bIndex, aIndex);
      return;
    }
    // The first playable arena for the game hosts the match.
    List<Arena> arenas = core.arenas().playable(t.game());
    if (arenas.isEmpty()) {
      // No arena to host — resolve by seed.
      decide(t, round, index, aIndex, bIndex, seedWinner(t, aIndex, bIndex));
      return;
    }
    GameMode gm = core.games().get(t.game());
    if (gm == null) {
      decide(t, round, index, aIndex, bIndex, seedWinner(t, aIndex, bIndex));
      return;
    }
    // Held before the asynchronous creation so the tick cannot advance the round while the match
    // is being built.
    hold(t, 1);
    // exceptionally turns a failed creation into null, so a failure and a null match both fall
    // back to a seed decision; the work is moved to the main thread through sync.
    core.matches().createMatch(gm, arenas.get(0)).exceptionally(e -> null).thenAccept(match -> {
      if (match == null) {
        core.scheduler().sync(() -> {
          hold(t, -1);
          decide(t, round, index, aIndex, bIndex, seedWinner(t, aIndex, bIndex));
        });
        return;
      }
      core.scheduler().sync(() -> {
        hold(t, -1);
        match.join(pa, false);
        match.join(pb, false);
        // Registered before forceStart so a result reported from then on finds its pairing.
        running.put(match.id(), new Pending(t.id(), round, index, aIndex, bIndex));
        core.messages().send(pa, "tournament.your-match", "opponent", b.name());
        core.messages().send(pb, "tournament.your-match", "opponent", a.name());
        match.forceStart();
      });
    });
  }

  private int seedWinner(Tournament t, int aIndex, int bIndex) {
    Tournament.Entrant a = t.entrant(aIndex);
    Tournament.Entrant b = t.entrant(bIndex);
    if (a == null) {
      return bIndex;
    }
    if (b == null) {
      return aIndex;
    }
    // The higher seed wins and a tie goes to a; seeds 1200 and 1200 give aIndex.
    return a.seed() >= b.seed() ? aIndex : bIndex;
  }

  /** A match settled — feed the result into its pairing. */
  public void onMatchEnd(Match match, MatchResult result) {
    // Removing the entry means each result is fed at most once; matches outside any tournament
    // return here.
    Pending p = running.remove(match.id());
    if (p == null) {
      return;
    }
    Tournament t = get(p.tournament());
    if (t == null) {
      return;
    }
    Tournament.Entrant a = t.entrant(p.a());
    Tournament.Entrant b = t.entrant(p.b());
    if (a == null || b == null) {
      return;
    }
    // Entrant a wins unless a winning participant has b's uuid; a result with no winner is then
    // resolved by seed.
    int winner = p.a();
    for (MatchPlayer mp : match.participants()) {
      if (result.won(mp) && mp.uuid().equals(b.uuid())) {
        winner = p.b();
      }
    }
    if (!result.hasWinner()) {
      winner = seedWinner(t, p.a(), p.b());
    }
    decide(t, p.round(), p.index(), p.a(), p.b(), winner);
  }

  private void decide(Tournament t, int round, int index, int aIndex, int bIndex, int winner) {
    // The loser is whichever of the two indexes is not the winner.
    int loser = winner == aIndex ? bIndex : aIndex;
    Tournament.Entrant w = t.entrant(winner);
    Tournament.Entrant l = t.entrant(loser);
    if (w == null || l == null) {
      return;
    }
    // Wins are counted in both formats; only elimination moves the bracket and places the loser.
    t.recordWin(w.uuid());
    if (t.format() == Tournament.Format.ELIMINATION) {
      t.bracket().advance(round, index, winner);
      // The loser's place is the number of entrants still remaining, taken after the bracket has
      // advanced.
      t.place(l.uuid(), t.remaining().size());
    }
    save(t);
    broadcast(t, "tournament.result", "winner", w.name(), "loser", l.name());
  }

  // ---------------- round advance ---------------------------------------------

  private void advanceRound(Tournament t) {
    if (t.format() == Tournament.Format.ROUND_ROBIN) {
      // Round robin only bumps the counter here; after the pause startRoundRobin either plays the
      // next round or finishes.
      t.round(t.round() + 1);
      save(t);
      // Round robin never checks for a champion here. startRoundRobin finishes once the round
      // counter reaches m - 1 (n padded to an even count).
      hold(t, 1);
      // The state check stops a tournament cancelled or stopped during the pause from starting
      // another round.
      core.scheduler().later(TimeUtil.ticks(betweenRounds), () -> {
        hold(t, -1);
        if (t.state() == Tournament.State.RUNNING) {
          startRoundRobin(t);
        }
      });
      return;
    }
    Bracket b = t.bracket();
    // A bracket that already has a champion ends the tournament before any round count check.
    Integer champion = b.champion();
    if (champion != null) {
      finish(t, champion);
      return;
    }
    // Reached when the last round index has been played without the bracket naming a champion.
    if (t.round() + 1 >= b.roundCount()) {
      // No rounds left — the first remaining entrant takes the title.
      List<Tournament.Entrant> remaining = t.remaining();
      // With nobody remaining index 0 is passed, and finish copes with an entrant that does not
      // exist.
      finish(t, remaining.isEmpty() ? 0 : t.indexOf(remaining.get(0).uuid()));
      return;
    }
    t.round(t.round() + 1);
    save(t);
    // Settle walkovers of the new round.
    for (Bracket.Pairing p : b.round(t.round())) {
      Integer walk = p.walkover();
      if (walk != null) {
        b.advance(p.round(), p.index(), walk);
      }
    }
    // Held until the delayed start runs, so ticks during the pause do not advance again.
    hold(t, 1);
    core.scheduler().later(TimeUtil.ticks(betweenRounds), () -> {
      hold(t, -1);
      if (t.state() == Tournament.State.RUNNING) {
        startRound(t);
      }
    });
  }

  private void finishRoundRobin(Tournament t) {
    List<Tournament.Entrant> standings = t.standings();
    for (int i = 0; i < standings.size(); i++) {
      // Standings order gives places: the first entry gets place 1, the next place 2, and so on.
      t.place(standings.get(i).uuid(), i + 1);
    }
    finish(t, standings.isEmpty() ? 0 : t.indexOf(standings.get(0).uuid()));
  }

  private void finish(Tournament t, int championIndex) {
    Tournament.Entrant champ = t.entrant(championIndex);
    // Finished state is set and saved even when no champion entrant exists.
    t.state(Tournament.State.FINISHED);
    if (champ != null) {
      t.place(champ.uuid(), 1);
    }
    save(t);
    if (champ == null) {
      return;
    }
    core.messages().sendAll(Bukkit.getOnlinePlayers(), "tournament.won",
        "player", champ.name(), "name", t.name());
    // Best-effort reward.
    ConfigFile m = core.configs().main();
    // With a config present but keys unset the reward is 5000 coins and 2000 xp; without a config
    // both are 0.
    long coins = m == null ? 0 : m.getLong("tournaments.reward.coins", 5000);
    long xp = m == null ? 0 : m.getLong("tournaments.reward.xp", 2000);
    if (coins > 0) {
      core.profiles().addCoins(champ.uuid(), coins);
    }
    if (xp > 0) {
      core.profiles().addXp(champ.uuid(), xp);
    }
    core.stats().record(champ.uuid(), t.game(), "tournaments_won", 1L);
    // Every entrant, champion included, is counted as having played.
    for (Tournament.Entrant e : t.entrants()) {
      core.stats().record(e.uuid(), t.game(), "tournaments_played", 1L);
    }
    for (String cmd : m == null ? List.<String>of()
        : m.getStringList("tournaments.reward.commands")) {
      // The champion's name passes through Ids.commandArgument before substitution; the result
      // runs as the console.
      String command = cmd.replace("%player%", Ids.commandArgument(champ.name()))
          .replace("%tournament%", t.name());
      Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }
  }

  /** Cancels a tournament that has not finished. */
  public boolean cancel(Tournament t, String reason) {
    if (t.state() == Tournament.State.FINISHED) {
      return false;
    }
    t.state(Tournament.State.CANCELLED);
    // Pending entries are dropped so later results of those matches are ignored; the matches
    // themselves are not stopped here.
    running.entrySet().removeIf(e -> e.getValue().tournament().equals(t.id()));
    save(t);
    broadcast(t, "tournament.cancelled", "name", t.name(), "reason", reason);
    return true;
  }

  public boolean delete(String id) {
    // Removes the tournament whatever its state, then deletes its rows.
    Tournament t = tournaments.remove(id.toLowerCase(Locale.ROOT));
    if (t == null) {
      return false;
    }
    deleteRows(t);
    return true;
  }

  private void broadcast(Tournament t, String key, Object... p) {
    // Goes to every online player, not only entrants.
    core.messages().sendAll(Bukkit.getOnlinePlayers(), key, p);
  }

  // ---------------- persistence ------------------------------------------------

  private void save(Tournament t) {
    // Without storage tournaments live only in memory and are lost on restart.
    if (!core.hasStorage()) {
      return;
    }
    Database db = core.db();
    // The bracket is encoded and the server id read on the calling thread before the asynchronous
    // write; an empty string stands for no bracket.
    String bracket = t.bracket() == null ? "" : t.bracket().encode();
    String server = core.network().serverId();
    // On an existing id only name, state, starts and bracket are updated; the other columns keep
    // their first values.
    core.scheduler().async(() -> db.update(c -> {
      try (PreparedStatement ps = c.prepareStatement(db.upsert(db.tTournaments,
          "id, name, game, format, team_size, state, server, created, starts, bracket",
          "?, ?, ?, ?, ?, ?, ?, ?, ?, ?",
          "name = VALUES(name), state = VALUES(state), starts = VALUES(starts), "
              + "bracket = VALUES(bracket)"))) {
        ps.setString(1, t.id());
        ps.setString(2, t.name());
        ps.setString(3, t.game());
        ps.setString(4, t.format().name());
        ps.setInt(5, t.teamSize());
        ps.setString(6, t.state().name());
        ps.setString(7, server);
        ps.setLong(8, t.created());
        ps.setLong(9, t.starts());
        ps.setString(10, bracket);
        ps.executeUpdate();
      } catch (SQLException ex) {
        core.log().warning("tournament save: " + ex.getMessage());
      }
    }));
  }

  private void saveEntrant(Tournament t, UUID uuid, String name, String team, int seed) {
    if (!core.hasStorage()) {
      return;
    }
    Database db = core.db();
    core.scheduler().async(() -> db.update(c -> {
      // New entrant rows start with place 0 and not eliminated; a repeat join updates only name
      // and seed.
      try (PreparedStatement ps = c.prepareStatement(db.upsert(db.tTournamentPlayers,
          "tournament, uuid, name, team, seed, place, eliminated",
          "?, ?, ?, ?, ?, 0, FALSE",
          "name = VALUES(name), seed = VALUES(seed)"))) {
        ps.setString(1, t.id());
        ps.setBytes(2, Database.toBytes(uuid));
        ps.setString(3, name);
        ps.setString(4, team);
        ps.setInt(5, seed);
        ps.executeUpdate();
      } catch (SQLException ex) {
        core.log().warning("tournament entrant: " + ex.getMessage());
      }
    }));
  }

  private void deleteEntrant(Tournament t, UUID uuid) {
    if (!core.hasStorage()) {
      return;
    }
    Database db = core.db();
    core.scheduler().async(() -> db.update(c -> {
      try (PreparedStatement ps = c.prepareStatement(
          "DELETE FROM " + db.tTournamentPlayers + " WHERE tournament = ? AND uuid = ?")) {
        ps.setString(1, t.id());
        ps.setBytes(2, Database.toBytes(uuid));
        ps.executeUpdate();
      } catch (SQLException ignored) {
        // best-effort
      }
    }));
  }

  private void deleteRows(Tournament t) {
    if (!core.hasStorage()) {
      return;
    }
    Database db = core.db();
    core.scheduler().async(() -> db.update(c -> {
      // Entrant rows are deleted before the tournament row, both in one connection callback.
      try (PreparedStatement a = c.prepareStatement(
               "DELETE FROM " + db.tTournamentPlayers + " WHERE tournament = ?");
           PreparedStatement b = c.prepareStatement(
               "DELETE FROM " + db.tTournaments + " WHERE id = ?")) {
        a.setString(1, t.id());
        a.executeUpdate();
        b.setString(1, t.id());
        b.executeUpdate();
      } catch (SQLException ignored) {
        // best-effort
      }
    }));
  }

  private void load() {
    if (!core.hasStorage()) {
      return;
    }
    Database db = core.db();
    // Rows are read off the main thread; the map is filled only later inside the sync callback.
    core.scheduler().async(() -> {
      Map<String, String> brackets = new HashMap<>();
      List<Tournament> loaded = db.query(c -> {
        List<Tournament> out = new ArrayList<>();
        // Only OPEN and READY tournaments are resumed; stop() marks RUNNING ones CANCELLED.
        try (PreparedStatement ps = c.prepareStatement(
                 "SELECT id, name, game, format, team_size, state, created, starts, bracket FROM "
                     + db.tTournaments + " WHERE state IN ('OPEN','READY')");
             ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            Tournament.Format format;
            try {
              // An unrecognised stored format falls back to ELIMINATION and an unrecognised state
              // to OPEN.
              format = Tournament.Format.valueOf(rs.getString(4));
            } catch (IllegalArgumentException e) {
              format = Tournament.Format.ELIMINATION;
            }
            Tournament t = new Tournament(rs.getString(1), rs.getString(2), rs.getString(3),
                format, rs.getInt(5), rs.getLong(7));
            t.starts(rs.getLong(8));
            // Brackets are kept aside by id because they can be decoded only after the entrants
            // are loaded.
            brackets.put(t.id(), rs.getString(9));
            try {
              t.state(Tournament.State.valueOf(rs.getString(6)));
            } catch (IllegalArgumentException e) {
              t.state(Tournament.State.OPEN);
            }
            out.add(t);
          }
        }
        return out;
      }, List.of());
      // Reload entrants for every resumed tournament. add() takes entrants only while OPEN, so the
      // stored state comes back after them, and a READY bracket is decoded over their count.
      for (Tournament t : loaded) {
        Tournament.State state = t.state();
        t.state(Tournament.State.OPEN);
        loadEntrants(t);
        t.state(state);
        if (state == Tournament.State.READY) {
          t.bracket(Bracket.decode(t.size(), brackets.get(t.id())));
        }
      }
      core.scheduler().sync(() -> {
        for (Tournament t : loaded) {
          tournaments.put(t.id(), t);
        }
        if (!loaded.isEmpty()) {
          core.log().info("Tournaments resumed: " + loaded.size() + ".");
        }
      });
    });
  }

  private void loadEntrants(Tournament t) {
    Database db = core.db();
    // Runs on the asynchronous thread inside load; ORDER BY seed DESC adds the highest seed first,
    // so it receives entrant index 0.
    List<Tournament.Entrant> entrants = db.query(c -> {
      List<Tournament.Entrant> out = new ArrayList<>();
      try (PreparedStatement ps = c.prepareStatement(
          "SELECT uuid, name, team, seed FROM " + db.tTournamentPlayers
              + " WHERE tournament = ? ORDER BY seed DESC")) {
        ps.setString(1, t.id());
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            // The uuid column holds bytes written by Database.toBytes and is read back with
            // fromBytes.
            out.add(new Tournament.Entrant(Database.fromBytes(rs.getBytes(1)),
                rs.getString(2), rs.getString(3), rs.getInt(4)));
          }
        }
      }
      return out;
    }, List.of());
    for (Tournament.Entrant e : entrants) {
      t.add(e.uuid(), e.name(), e.team(), e.seed());
    }
  }

  /** Cancels running tournaments on shutdown. */
  public void stop() {
    // Only RUNNING tournaments are cancelled; OPEN and READY ones stay stored and are resumed by
    // load.
    for (Tournament t : tournaments.values()) {
      if (t.state() == Tournament.State.RUNNING) {
        t.state(Tournament.State.CANCELLED);
        save(t);
      }
    }
  }
}
