package net.lorletix.games.game.tournament;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-elimination bracket.
 * <p/>
 * Sizes are the next power of two at or above the entrant count; top seeds (entrants with a
 * lower index, we seed by score descending up front) receive the byes. The round-1 layout
 * follows the classic seeding order ({@code 1 vs N, 2 vs N-1, ...}) so the strongest pairs
 * only meet in the final.
 * <p/>
 * Entrants are referenced by **index** into the tournament roster, which keeps the bracket
 * persistable as a compact string and free of object graphs.
 */
public final class Bracket {

    /**
     * One pairing. {@code a}/{@code b} are entrant indices; {@code null} means a bye (the
     * other side advances automatically).
     */
    public record Pairing(int round, int index, Integer a, Integer b) {

        public boolean isBye() {
            return a == null || b == null;
        }

        /**
         * The advancing index when this is a bye, otherwise null.
         */
        public Integer walkover() {
            if (a != null && b == null) {
                return a;
            }
            if (b != null && a == null) {
                return b;
            }
            return null;
        }
    }

    private final int entrants;
    private final int size;
    private final List<List<Pairing>> rounds = new ArrayList<>();
    private Integer champion;

    private Bracket(int entrants) {
        this.entrants = entrants;
        // Never below 2, so 0 or 1 entrants still get one pairing. 5 entrants give size 8.
        this.size = nextPowerOfTwo(Math.max(2, entrants));
    }

    public static Bracket of(int entrants) {
        Bracket bracket = new Bracket(entrants);
        bracket.build();
        return bracket;
    }

    /**
     * Only round 0 is filled in. Later rounds start as all-null pairings that advance() fills.
     * Byes are not advanced automatically; a caller has to pass walkover() to advance().
     */
    private void build() {
        List<Integer> order = seedOrder(size);
        List<Pairing> first = new ArrayList<>();
        for (int i = 0; i < size; i += 2) {
            // Seeds at or above the entrant count become byes. With 5 entrants and size 8, round 0
            // is 0/-, 3/4, 1/-, 2/-.
            Integer a = slot(order.get(i));
            Integer b = slot(order.get(i + 1));
            first.add(new Pairing(0, first.size(), a, b));
        }
        rounds.add(first);
        int count = first.size();
        int round = 1;
        // Each round halves the pairings. Size 8 gives 4, 2 and 1 pairings, so 3 rounds.
        while (count > 1) {
            count /= 2;
            List<Pairing> next = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                next.add(new Pairing(round, i, null, null));
            }
            rounds.add(next);
            round++;
        }
    }

    private Integer slot(int seed) {
        return seed < entrants ? seed : null;
    }

    /**
     * The classic bracket seed order for a power-of-two size: recursive doubling.
     */
    static List<Integer> seedOrder(int size) {
        List<Integer> order = new ArrayList<>(List.of(0));
        int current = 1;
        while (current < size) {
            current *= 2;
            List<Integer> expanded = new ArrayList<>(current);
            for (int seed : order) {
                expanded.add(seed);
                // Each seed is paired with its mirror, so every pair sums to current - 1. Size 8
                // gives 0,7,3,4,1,6,2,5.
                expanded.add(current - 1 - seed);
            }
            order = expanded;
        }
        return order;
    }

    static int nextPowerOfTwo(int value) {
        // Returns 1 for any value of 1 or less.
        int result = 1;
        while (result < value) {
            result *= 2;
        }
        return result;
    }

    public int entrants() {
        return entrants;
    }

    public int size() {
        return size;
    }

    public int roundCount() {
        return rounds.size();
    }

    public List<Pairing> round(int index) {
        // An index out of range returns an empty list that cannot be modified. A valid index
        // returns the live round.
        return index >= 0 && index < rounds.size() ? rounds.get(index) : List.of();
    }

    public String roundName(int index) {
        // Names are counted back from the final. With 3 rounds, index 0 is "Quarti". Five or more
        // rounds before the final fall back to "Turno n".
        int remaining = rounds.size() - index;
        return switch (remaining) {
            case 1 -> "Finale";
            case 2 -> "Semifinale";
            case 3 -> "Quarti";
            case 4 -> "Ottavi";
            default -> "Turno " + (index + 1);
        };
    }

    /**
     * Advances {@code winner} out of pairing {@code index} of {@code round} into its slot of
     * the next round.
     */
    public void advance(int round, int index, int winner) {
        if (round < 0 || round >= rounds.size()) {
            return;
        }
        if (round + 1 >= rounds.size()) {
            champion = winner; // the final advances to the podium
            return;
        }
        List<Pairing> next = rounds.get(round + 1);
        // Pairings 2 and 3 both feed pairing 1 of the next round: the even index fills side a and
        // the odd index fills side b. Calling again replaces that side.
        int target = index / 2;
        Pairing slot = next.get(target);
        next.set(target, (index % 2 == 0)
                ? new Pairing(round + 1, target, winner, slot.b())
                : new Pairing(round + 1, target, slot.a(), winner));
    }

    /**
     * The pairings in {@code round} that actually need a match (both entrants present).
     */
    public List<Pairing> playable(int round) {
        List<Pairing> out = new ArrayList<>();
        for (Pairing pairing : round(round)) {
            // Skips byes, and also later-round pairings that are still waiting for one side.
            if (pairing.a() != null && pairing.b() != null) {
                out.add(pairing);
            }
        }
        return out;
    }

    public Integer champion() {
        return champion;
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Round-major serialization: ';' between rounds, ',' between pairings, each pairing as
     * {@code a/b} with '-' for empty, then '|' and the champion once known.
     */
    public String encode() {
        // The 5-entrant bracket before any play encodes as "0/-,3/4,1/-,2/-;-/-,-/-;-/-". Once a
        // champion is set, "|0" is appended.
        StringBuilder out = new StringBuilder();
        for (List<Pairing> round : rounds) {
            if (!out.isEmpty()) {
                out.append(';');
            }
            for (int i = 0; i < round.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                Pairing pairing = round.get(i);
                out.append(pairing.a() == null ? "-" : pairing.a())
                        .append('/')
                        .append(pairing.b() == null ? "-" : pairing.b());
            }
        }
        if (champion != null) {
            out.append('|').append(champion);
        }
        return out.toString();
    }

    public static Bracket decode(int entrants, String encoded) {
        Bracket bracket = new Bracket(entrants);
        // The bracket is rebuilt purely from the string. Its round count is not checked against
        // entrants.
        bracket.rounds.clear();
        if (encoded == null || encoded.isBlank()) {
            bracket.build();
            return bracket;
        }
        String working = encoded;
        // The champion is read after the last '|'. If it does not parse, the champion stays null,
        // but the rounds are still read.
        int pipe = working.lastIndexOf('|');
        if (pipe >= 0) {
            try {
                bracket.champion = Integer.parseInt(working.substring(pipe + 1));
            } catch (NumberFormatException ignored) {
                // keep null
            }
            working = working.substring(0, pipe);
        }
        String[] roundParts = working.split(";");
        for (int r = 0; r < roundParts.length; r++) {
            List<Pairing> round = new ArrayList<>();
            String[] pairs = roundParts[r].split(",");
            for (int i = 0; i < pairs.length; i++) {
                // The -1 limit keeps trailing empty sides, so "3/" gives two sides and the second
                // reads as null.
                String[] sides = pairs[i].split("/", -1);
                round.add(new Pairing(r, i, parse(sides, 0), parse(sides, 1)));
            }
            bracket.rounds.add(round);
        }
        // A string made only of ';' separators splits into no rounds at all, and falls back to a
        // fresh build.
        if (bracket.rounds.isEmpty()) {
            bracket.build();
        }
        return bracket;
    }

    private static Integer parse(String[] sides, int index) {
        // A missing side, an empty side, "-", or a non-number all become null, which reads as a
        // bye.
        if (index >= sides.length) {
            return null;
        }
        String value = sides[index];
        if (value.isEmpty() || value.equals("-")) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
