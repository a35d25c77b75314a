package net.lorletix.games.license;

import java.util.Locale;
import java.util.Set;

/**
 * What the plugin will let you do within the current tier.
 *
 * <p>Numeric caps (negative means unlimited), the games that can be
 * activated, and a switch for each independent feature.</p>
 */
public record Limits(
        int maxOnlinePlayers,
        int maxMatches,
        int maxArenas,
        /** Game ids that can be activated. Empty means all games. */
        Set<String> games,

        // Independent features (each either on or off):
        boolean mysql,
        boolean network,
        boolean ranked,
        boolean tournaments,
        boolean cosmetics,
        boolean achievements,
        boolean customContent,
        boolean branding) {

  /** The games available in the free edition. */
  public static final Set<String> FREE_GAMES =
          Set.of("skywars", "spleef", "tntrun", "oitc", "parkour");

  /** Limited, but complete. */
  public static final Limits FREE = new Limits(
          30, 3, 6,
          FREE_GAMES,
          false, false, false, false, false, false, false,
          true);

  /** Premium or Creator: everything runs. */
  public static final Limits FULL = new Limits(
          -1, -1, -1,
          Set.of(),
          true, true, true, true, true, true, true,
          false);

  /** {@code true} when no numeric cap applies and every game is allowed. */
  public boolean unlimited() {
    // FULL qualifies. FREE never does, because of its caps and game list.
    return maxOnlinePlayers < 0 && maxMatches < 0 && maxArenas < 0 && games.isEmpty();
  }

  public boolean allowsGame(String gameId) {
    // Ids are lowercased before the lookup, so the set entries must be lowercase. A null id passes
    // only when every game is allowed.
    return games.isEmpty() || (gameId != null && games.contains(gameId.toLowerCase(Locale.ROOT)));
  }

  /**
   * Inclusive, unlike the match and arena checks. Example: 30 online with a cap of 30 is still
   * allowed.
   */
  public boolean allowsPlayers(int currentlyOnline) {
    // Reaching exactly the maximum is still allowed.
    return maxOnlinePlayers < 0 || currentlyOnline <= maxOnlinePlayers;
  }

  public boolean allowsAnotherMatch(int currentlyRunning) {
    // The count is taken before adding, so with a cap of 3, two running allow a third and three
    // running refuse.
    return maxMatches < 0 || currentlyRunning < maxMatches;
  }

  public boolean allowsAnotherArena(int currentlyLoaded) {
    return maxArenas < 0 || currentlyLoaded < maxArenas;
  }

  /** For messages. */
  public static String describe(int limit) {
    // Any negative value gives the fixed word; otherwise the number itself, e.g. 6 gives "6".
    return limit < 0 ? "illimitato" : String.valueOf(limit);
  }
}
