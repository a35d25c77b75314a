package net.lorletix.games.arena;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.games.arena.marker.MarkerSet;
import net.lorletix.games.arena.marker.MarkerType;

/**
 * What a game needs to exist in an arena, expressed as counts of marker
 * types. A game declares this once; the arena author fills the schematics
 * with markers; the check answers "can this arena be played as this game?".
 *
 * <p>A requirement can be optional ({@link Builder#want}): a game that runs
 * without certain markers may still use them when they are present. An
 * optional requirement never fails the check; it only shows up in the
 * report lines.</p>
 */
public final class ArenaRequirements {

    /**
     * One line of the requirements. {@code minimum}/{@code maximum} are
     * counts, with {@link ArenaRequirements#PER_TEAM} standing in for "as
     * many as there are teams" - resolved at check time, when the
     * configured number of teams is known.
     */
    public record Rule(MarkerType type, int minimum, int maximum, boolean required, String hint) {}

    /**
     * Only meaningful as a minimum or maximum; check() replaces it with the team count.
     */
    public static final int PER_TEAM = -1;

    private final List<Rule> rules;

    private ArenaRequirements(List<Rule> rules) {this.rules = rules;}

    public List<Rule> rules() {return rules;}

    public static Builder builder() {return new Builder();}

    /** Requirements that accept anything. */
    public static ArenaRequirements none() {return new ArenaRequirements(List.of());}

    public record Check(boolean ok, List<String> lines, List<String> failures) {}

    /**
     * Checks a set of markers against the requirements. Returns one line per
     * rule and the failures that make the arena unusable, each with the
     * expected and the found count.
     */
    public Check check(MarkerSet markers, int teamCount) {
        List<String> lines = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        for (Rule rule : rules) {
            int found = markers.count(rule.type());
            // Example: perTeam with 4 teams becomes exactly 4.
            int minimum = rule.minimum() == PER_TEAM ? teamCount : rule.minimum();
            int maximum = rule.maximum() == PER_TEAM ? teamCount : rule.maximum();
            String expectation = minimum == maximum
                    ? "esattamente " + minimum
                    : (maximum == Integer.MAX_VALUE ? "minimo " + minimum : minimum + "-" + maximum);
            boolean satisfied = found >= minimum && found <= maximum;
            // An optional rule shows what it found but never fails the check.
            if (!rule.required() && found == 0) {
                lines.add("  " + pad(rule.type().id()) + found + " / opzionale    ok");
                continue;
            }
            lines.add("  " + pad(rule.type().id()) + found + " / " + expectation
                    + (satisfied ? "    ok" : "    MANCA"));
            // Only required rules reach the failures list, which alone decides ok.
            if (!satisfied && rule.required()) {
                StringBuilder failure = new StringBuilder("needs " + expectation
                        + " marker " + rule.type().id() + ", ne ho trovati " + found);
                if (rule.hint() != null && !rule.hint().isBlank()) failure.append(" (").append(rule.hint()).append(')');
                failures.add(failure.toString());
            }
        }
        return new Check(failures.isEmpty(), lines, failures);
    }

    private static String pad(String value) {
        // Pads ids to 18 columns; longer ids get two spaces so the count never touches the name.
        return value.length() >= 18 ? value + "  " : value + " ".repeat(18 - value.length());
    }

    /** Fluent builder for requirements. */
    public static final class Builder {
        private final List<Rule> rules = new ArrayList<>();
        private MarkerType pending;
        private boolean pendingRequired = true;
        private String pendingHint;

        public Builder need(MarkerType type) {
            // Calling need or want again without a count closes the previous type at "at least
            // one".
            flush();
            pending = type;
            pendingRequired = true;
            return this;
        }
        /** An optional type: the arena is valid without it. */
        public Builder want(MarkerType type) {
            flush();
            pending = type;
            pendingRequired = false;
            return this;
        }
        public Builder hint(String text) {pendingHint = text; return this;}
        public Builder atLeast(int count) {return add(count, Integer.MAX_VALUE);}
        public Builder exactly(int count) {return add(count, count);}
        public Builder between(int min, int max) {return add(min, max);}
        /** As many as the configured teams. */
        public Builder perTeam() {return add(PER_TEAM, PER_TEAM);}
        public Builder any() {return add(0, Integer.MAX_VALUE);}

        private Builder add(int min, int max) {
            // A count with no pending type is ignored.
            if (pending == null) return this;
            rules.add(new Rule(pending, min, max, pendingRequired, pendingHint));
            pending = null;
            pendingHint = null;
            // Reset after every rule, so hint and optional never carry over to the next type.
            pendingRequired = true;
            return this;
        }

        private void flush() {
            if (pending != null) add(1, Integer.MAX_VALUE); // default: at least one
        }

        public ArenaRequirements build() {
            flush();
            // The rule list is copied into an immutable list, so later builder calls do not change
            // built requirements.
            return new ArenaRequirements(List.copyOf(rules));
        }
    }
}
