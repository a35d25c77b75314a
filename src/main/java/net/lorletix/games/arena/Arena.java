package net.lorletix.games.arena;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.games.arena.world.MatchWorld;

/**
 * Runtime arena: a spec plus the operational state (readiness, round robin
 * stats, instances). Game agnostic.
 */
public final class Arena {

    public enum State {
        DISABLED,
        READY,
        BROKEN,
        RELOAD_PENDING
    }

    private final ArenaSpec spec;
    /**
     * A new arena starts READY, so it is playable until another state is set.
     */
    private State state = State.READY;
    private final List<String> problems = new ArrayList<>();

    /* piscina di mondi della partita. Più istanze solo se worldMode != STATIC. */
    private final List<MatchWorld> instances = new ArrayList<>();

    // round robin statistics
    private long lastPlayed;
    private int plays;

    public Arena(ArenaSpec spec) {
        this.spec = spec;
    }

    public ArenaSpec spec() {
        return spec;
    }

    public String id() {
        return spec.id();
    }

    public String game() {
        return spec.game();
    }

    public State state() {
        return state;
    }

    public List<String> problems() {
        // Returns the live list, so changes made by callers go straight into the arena.
        return problems;
    }

    public List<MatchWorld> instances() {
        return instances;
    }

    /* ===== mutation ===== */

    public void state(State state) {
        this.state = state;
    }

    public void problems(List<String> problems) {
        // Replaces the problems rather than appending to them. A null list only clears them.
        // Entries are copied into this arena's own list.
        this.problems.clear();
        if (problems != null) {
            this.problems.addAll(problems);
        }
    }

    /** True if the arena can be extracted to host a match. */
    public boolean isPlayable() {
        // RELOAD_PENDING still counts as playable, so an arena waiting for a reload keeps hosting
        // matches. DISABLED and BROKEN do not.
        return state == State.READY || state == State.RELOAD_PENDING;
    }

    public String displayName() {
        return spec.displayName();
    }

    /* ===== istanze (piscina) ===== */

    public void addInstance(MatchWorld world) {
        instances.add(world);
    }

    public void removeInstance(MatchWorld world) {
        // Removes by equals. A world that is not in the pool is ignored.
        instances.remove(world);
    }

    public int instanceCount() {
        return instances.size();
    }

    public int inUseCount() {
        int n = 0;
        for (MatchWorld w : instances) {
            if (w.state() == MatchWorld.State.IN_USE) {
                n++;
            }
        }
        return n;
    }

    /** Prende (segnandola IN_USE) la prima istanza libera della piscina, o null. */
    public MatchWorld takeReadyInstance() {
        // Scans in insertion order and marks the first READY world IN_USE before returning it, so
        // the next call skips that world.
        for (MatchWorld w : instances) {
            if (w.state() == MatchWorld.State.READY) {
                w.state(MatchWorld.State.IN_USE);
                return w;
            }
        }
        return null;
    }

    /** True se c'è almeno un'istanza libera pronta a ospitare una partita. */
    public boolean hasReadyInstance() {
        for (MatchWorld w : instances) {
            if (w.state() == MatchWorld.State.READY) {
                return true;
            }
        }
        return false;
    }

    /** True se questa arena può ospitare partite concorrenti (WorldMode != STATIC). */
    public boolean allowsMultipleInstances() {
        return spec.worldMode() != ArenaSpec.WorldMode.STATIC;
    }

    /* ===== round robin ===== */

    public void recordPlay() {
        this.plays++;
        // Wall-clock milliseconds. A value of 0 stands for "never played" in sinceLastPlayed.
        this.lastPlayed = System.currentTimeMillis();
    }

    public long lastPlayed() {
        return lastPlayed;
    }

    public int plays() {
        return plays;
    }

    /** Millisecondi dall'ultimo utilizzo (Long.MAX_VALUE se mai usata). */
    public long sinceLastPlayed() {
        // With Long.MAX_VALUE, an arena that was never used counts as idle longer than any used
        // one.
        return lastPlayed == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - lastPlayed;
    }

    @Override
    public String toString() {
        return spec.game() + "/" + spec.id() + " (" + state + ", " + instances.size() + " istanze)";
    }
}
