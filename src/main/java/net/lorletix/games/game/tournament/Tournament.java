/*
 * Tracks one tournament from registration to finish: an ordered entrant list, a lifecycle state,
 * the current round, a Bracket built from the entrant count, and per-uuid maps of final places and
 * win counts. add and remove only succeed while the state is OPEN. seed sorts entrants by seed
 * value, highest first, and builds the bracket, so from then on an entrant's list index is its
 * bracket index. State, round and bracket can also be set from outside through plain setters, and
 * remaining and describe read places, wins and the bracket to report progress.
 */
package net.lorletix.games.game.tournament;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.games.core.text.MessageService;

/**
 * A tournament rolling through its life: open registration, a seeded bracket and final
 * places. Entrants can only join or leave while registration is open.
 */
public final class Tournament {

    /**
     * Only seed moves the state here, to READY; every other change comes through state(State).
     */
    public enum State {
        OPEN,
        READY,
        RUNNING,
        FINISHED,
        CANCELLED
    }

    public enum Format {
        ELIMINATION,
        ROUND_ROBIN
    }

    /**
     * seed is the sort key used by seed(), highest first.
     */
    public record Entrant(UUID uuid, String name, String team, int seed) {
    }

    private final String id;
    private final String name;
    private final String game;
    private final Format format;
    private final int teamSize;
    private final long created;
    private State state = State.OPEN;
    private long starts;
    private int round;
    private final List<Entrant> entrants = new ArrayList<>();
    /**
     * Standings position by uuid (1 = winner).
     */
    private final Map<UUID, Integer> places = new LinkedHashMap<>();
    /**
     * Match wins by uuid — the round-robin points.
     */
    private final Map<UUID, Integer> wins = new LinkedHashMap<>();
    private Bracket bracket;

    public Tournament(String id, String name, String game, Format format, int teamSize, long created) {
        // id and game are stored lowercased with Locale.ROOT, so the result does not depend on the
        // default locale.
        this.id = id.toLowerCase(Locale.ROOT);
        this.name = name;
        this.game = game.toLowerCase(Locale.ROOT);
        this.format = format;
        // A team size of 0 or less becomes 1.
        this.teamSize = Math.max(1, teamSize);
        this.created = created;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String game() {
        return game;
    }

    public Format format() {
        return format;
    }

    public int teamSize() {
        return teamSize;
    }

    public long created() {
        return created;
    }

    public State state() {
        return state;
    }

    public void state(State value) {
        this.state = value;
    }

    public long starts() {
        return starts;
    }

    public void starts(long value) {
        this.starts = value;
    }

    public int round() {
        return round;
    }

    public void round(int value) {
        this.round = value;
    }

    public Bracket bracket() {
        return bracket;
    }

    public void bracket(Bracket value) {
        this.bracket = value;
    }

    /**
     * The live list is returned; editing it directly skips the OPEN check that add and remove
     * apply.
     */
    public List<Entrant> entrants() {
        return entrants;
    }

    public int size() {
        return entrants.size();
    }

    public boolean isOpen() {
        return state == State.OPEN;
    }

    public boolean contains(UUID uuid) {
        return indexOf(uuid) >= 0;
    }

    /**
     * Linear scan; the result lines up with bracket indices only after seed has sorted the list.
     */
    public int indexOf(UUID uuid) {
        for (int i = 0; i < entrants.size(); i++) {
            if (entrants.get(i).uuid().equals(uuid)) {
                return i;
            }
        }
        return -1;
    }

    public Entrant entrant(int index) {
        return index >= 0 && index < entrants.size() ? entrants.get(index) : null;
    }

    public boolean add(UUID uuid, String playerName, String team, int seed) {
        // A duplicate uuid or closed registration returns false and adds nothing.
        if (contains(uuid) || state != State.OPEN) {
            return false;
        }
        entrants.add(new Entrant(uuid, playerName, team, seed));
        return true;
    }

    public boolean remove(UUID uuid) {
        if (state != State.OPEN) {
            return false;
        }
        // True only if an entrant with that uuid was actually removed.
        return entrants.removeIf(entrant -> entrant.uuid().equals(uuid));
    }

    /**
     * Locks registration: seeds strongest-first and builds the bracket.
     */
    public void seed() {
        // Descending by seed; List.sort is stable, so seeds 5, 9, 5 become 9, then the first 5,
        // then the second.
        entrants.sort((a, b) -> Integer.compare(b.seed(), a.seed()));
        // The bracket is sized from the count at this moment, with index 0 as the top seed.
        bracket = Bracket.of(entrants.size());
        round = 0;
        state = State.READY;
    }

    public void recordWin(UUID uuid) {
        // The first win stores 1, later wins add 1.
        wins.merge(uuid, 1, Integer::sum);
    }

    public int winsOf(UUID uuid) {
        return wins.getOrDefault(uuid, 0);
    }

    public void place(UUID uuid, int position) {
        // putIfAbsent keeps the first recorded place; later calls for the same uuid are ignored.
        places.putIfAbsent(uuid, position);
    }

    public int placeOf(UUID uuid) {
        // 0 means no place recorded yet, which remaining relies on.
        return places.getOrDefault(uuid, 0);
    }

    public Map<UUID, Integer> places() {
        return places;
    }

    /**
     * Entrants ordered by wins (round-robin standings).
     */
    public List<Entrant> standings() {
        List<Entrant> sorted = new ArrayList<>(entrants);
        // Stable sort, so entrants with equal wins keep their seeded order.
        sorted.sort((a, b) -> Integer.compare(winsOf(b.uuid()), winsOf(a.uuid())));
        return sorted;
    }

    public List<Entrant> remaining() {
        // In round robin everyone stays in; in elimination only entrants without a recorded place
        // remain.
        if (format == Format.ROUND_ROBIN) {
            return new ArrayList<>(entrants);
        }
        List<Entrant> out = new ArrayList<>();
        for (Entrant entrant : entrants) {
            if (placeOf(entrant.uuid()) == 0) {
                out.add(entrant);
            }
        }
        return out;
    }

    public String describe(MessageService messages) {
        // The switch covers every State; RUNNING names the current round from the bracket, or a
        // generic in-progress text when no bracket is set.
        return switch (state) {
            case OPEN -> messages.string("tournament.state.open", "count", size());
            case READY -> messages.string("tournament.state.ready", "count", size());
            case RUNNING -> messages.string("tournament.state.running",
                    "round", bracket == null ? messages.string("tournament.state.in-progress") : bracket.roundName(round),
                    "left", remaining().size());
            case FINISHED -> messages.string("tournament.state.finished");
            case CANCELLED -> messages.string("tournament.state.cancelled");
        };
    }
}
