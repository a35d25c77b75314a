package net.lorletix.games.game.ranked;

import java.util.List;

/**
 * Pure Elo arithmetic, kept free of Bukkit and the database.
 *
 * Team modes are scored against each opposing team as one opponent, using the
 * team's average rating and its best placement.
 */
public final class Elo {

    /** Games a player plays before their rating is trusted and ladder counts. */
    public static final int PLACEMENT_MATCHES = 10;

    private Elo() {
    }

    /** Probability that a player at {@code rating} beats a player at {@code against}. */
    public static double expected(double rating, double against) {
        // A 400-point gap gives 10:1 odds: expected(1000, 1400) = 1 / (1 + 10), about 0.09. Equal
        // ratings give 0.5.
        return 1.0 / (1.0 + Math.pow(10.0, (against - rating) / 400.0));
    }

    /**
     * Effective K for a player. New players move fast so placement finds their
     * level quickly; strong players move slowly.
     */
    public static int kFactor(int rating, int matchesPlayed, int base) {
        // Placement players move three times as fast: a base of 24 becomes 72.
        if (matchesPlayed < PLACEMENT_MATCHES) {
            return base * 3;
        }
        // With base 24: 12 at 2000 or more, 18 from 1600. The floors of 8 and 12 only apply to
        // small bases.
        if (rating >= 2000) {
            return Math.max(8, base / 2);
        }
        if (rating >= 1600) {
            return Math.max(12, base * 3 / 4);
        }
        return base;
    }

    /**
     * Rating change for a player, given their rating, placement and games played,
     * and the ratings and placements of everyone they competed against.
     */
    public static int delta(int rating, int placement, int matchesPlayed, int base,
                            List<Opponent> opponents) {
        if (opponents.isEmpty()) {
            return 0;
        }
        double actual = 0.0;
        double predicted = 0.0;
        for (Opponent other : opponents) {
            actual += score(placement, other.placement());
            predicted += expected(rating, other.rating());
        }
        double k = kFactor(rating, matchesPlayed, base);
        // Dividing by the field size keeps multi-player games on one K scale. With K 24, three
        // opponents, all beaten and 0.5 expected each: 24 * (3 - 1.5) / 3 = 12.
        double change = k * (actual - predicted) / opponents.size();
        int rounded = (int) Math.round(change);
        // A decided result above 0.1 moves the rating by at least 1, for example 0.3 becomes +1.
        // Changes of 0.1 or less stay 0.
        if (rounded == 0 && Math.abs(change) > 0.1) {
            rounded = change > 0 ? 1 : -1;
        }
        // Never push a rating below zero.
        return Math.max(rounded, -rating);
    }

    /** 1 for a win, 0.5 for a tie, 0 for a loss; lower placement is better. */
    private static double score(int placement, int otherPlacement) {
        if (placement == otherPlacement) {
            return 0.5;
        }
        return placement < otherPlacement ? 1.0 : 0.0;
    }

    /** One opposing entity as seen from the player being scored. */
    public record Opponent(int rating, int placement) {
    }

    /** Mean rating, used to give every member of a team the same opponent field. */
    public static int average(java.util.List<Integer> ratings) {
        if (ratings.isEmpty()) {
            return 0;
        }
        // Summing into a long avoids int overflow. The division truncates, so 1001 and 1002
        // average to 1001.
        long total = 0;
        for (int rating : ratings) {
            total += rating;
        }
        return (int) (total / ratings.size());
    }

    /**
     * How much of a rating is left after inactivity. The first {@code graceDays}
     * are free, and the floor is the start rating so decay never goes below it.
     */
    public static int decay(int rating, int start, long daysInactive, long graceDays, int perDay) {
        // Ratings at or below the start value, and absences within grace, are untouched.
        if (daysInactive <= graceDays || rating <= start) {
            return rating;
        }
        // For 20 days away, 14 of grace and 2 per day, 12 points are lost. 1010 with start 1000
        // stops at 1000.
        long lost = (daysInactive - graceDays) * perDay;
        return (int) Math.max(start, rating - lost);
    }
}
