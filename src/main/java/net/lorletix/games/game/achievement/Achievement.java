/*
 * Defines a tiered goal on one statistic of one game, built only through load from a config file.
 * load reads the display settings and gathers thresholds from an optional single-target shorthand
 * and from a "tiers" list. It then sorts them by target and renumbers them from 0, so each tier's
 * index equals its position and ascending threshold order. tiersReached, nextTier, progress and
 * finalTarget all depend on that ordering. load returns null when the stat or every threshold is
 * missing.
 */
package net.lorletix.games.game.achievement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.core.config.ConfigFile;

import org.bukkit.Material;

/**
 * Un obiettivo a scaglioni su una statistica: "uccidi 10 / 50 / 250 giocatori",
 * ciascun traguardo con la propria ricompensa.
 */
public final class Achievement {

    /** Un traguardo e la sua ricompensa. */
    public record Tier(int index, long target, String displayName, long coins, long xp,
                       List<String> commands) { }

    private final String id;
    private final String game;
    private final String stat;
    private String displayName;
    private List<String> description = List.of();
    private Material icon = Material.PAPER;
    private int slot = -1;
    private boolean hidden;
    private boolean broadcast;
    private String permission;

    /**
     * Immutable after load, sorted by ascending target, with index equal to list position.
     */
    private List<Tier> tiers = List.of();

    private Achievement(String id, String game, String stat) {
        this.id = id;
        this.game = game;
        this.stat = stat;
        this.displayName = id;
    }

    public String id() { return id; }
    public String game() { return game; }
    public String stat() { return stat; }
    public String displayName() { return displayName; }
    public List<String> description() { return description; }
    public Material icon() { return icon; }
    public int slot() { return slot; }
    public boolean hidden() { return hidden; }
    public boolean broadcast() { return broadcast; }
    public String permission() { return permission; }
    public List<Tier> tiers() { return tiers; }

    /** La soglia più alta: oltre questa non c'è più nulla. */
    public long finalTarget() {
        // The list is sorted, so the last tier holds the highest threshold; with no tiers this
        // returns 0.
        return tiers.isEmpty() ? 0 : tiers.get(tiers.size() - 1).target();
    }

    /** Traguardi già raggiunti, a prescindere da quanti sono stati riscattati. */
    public int tiersReached(long amount) {
        int reached = 0;
        // With targets 10, 50 and 250, an amount of 60 reaches 2 tiers.
        for (Tier t : tiers) if (amount >= t.target()) reached++;
        return reached;
    }

    /** Il prossimo traguardo, o {@code null} se li ha raggiunti tutti. */
    public Tier nextTier(long amount) {
        // With targets 10, 50 and 250, an amount of 60 returns the 250 tier; an amount of exactly
        // 250 returns null because reaching a target counts as passing it.
        for (Tier t : tiers) if (amount < t.target()) return t;
        return null;
    }

    public Tier tier(int index) {
        // An index outside the list returns null.
        return index >= 0 && index < tiers.size() ? tiers.get(index) : null;
    }

    /** 0.0–1.0, rispetto all'ultima soglia. */
    public double progress(long amount) {
        long cap = finalTarget();
        // Progress is measured against the final target: 60 of 250 gives 0.24, 300 is capped at
        // 1.0, and a cap of 0 gives 0.0.
        return cap <= 0 ? 0.0 : Math.min(1.0, (double) amount / cap);
    }

    public static Achievement load(ConfigFile config, String defaultGame) {
        // Without an explicit id, the config's own id minus its last extension is used.
        String id = config.getString("id", stripExtension(config.id()));
        String game = config.getString("game", defaultGame).toLowerCase(Locale.ROOT);
        String stat = config.getString("stat", null);
        if (stat == null || stat.isBlank()) return null;

        Achievement a = new Achievement(id, game, stat);
        a.displayName = config.getString("display-name", id);
        a.description = config.getStringList("description");
        a.icon = config.getMaterial("icon", Material.PAPER);
        a.slot = config.getInt("slot", -1);
        a.hidden = config.getBool("hidden", false);
        a.broadcast = config.getBool("broadcast", false);
        a.permission = config.getString("permission", null);

        // Traguardi: l'abbreviazione "target + reward" per una soglia sola,
        // più la lista "tiers" a gradini.
        List<Tier> tiers = new ArrayList<>();
        if (config.contains("target")) {
            // The shorthand tier defaults to a target of 1 and takes the achievement's display
            // name unless tier-name is set.
            tiers.add(new Tier(0, config.getLong("target", 1),
                    config.getString("tier-name", a.displayName),
                    config.getLong("reward.coins", 0),
                    config.getLong("reward.xp", 0),
                    config.getStringList("reward.commands")));
        }
        for (Object raw : config.getMapList("tiers")) {
            // List entries that are not maps, or that lack a target, are skipped silently.
            if (!(raw instanceof Map<?, ?> m)) continue;
            Object target = m.get("target");
            if (target == null) continue;
            Object coins = m.get("coins");
            Object xp = m.get("xp");
            Object name = m.get("name");
            Object cmds = m.get("commands");
            List<String> commands = new ArrayList<>();
            if (cmds instanceof List<?> list) for (Object c : list) commands.add(String.valueOf(c));
            // Numbers pass through Double parsing, so 10, "10" and 10.0 all work and fractions
            // truncate, e.g. 2.7 becomes 2. The default name numbers by position including the
            // shorthand tier, so with a target present the first list entry becomes "II".
            tiers.add(new Tier(tiers.size(),
                    (long) Double.parseDouble(String.valueOf(target)),
                    name == null ? a.displayName + " " + roman(tiers.size() + 1) : String.valueOf(name),
                    coins == null ? 0 : (long) Double.parseDouble(String.valueOf(coins)),
                    xp == null ? 0 : (long) Double.parseDouble(String.valueOf(xp)),
                    commands));
        }
        if (tiers.isEmpty()) return null;

        // I traguardi si riscattano a catena: si rimettono in ordine di soglia
        // e si rinumerano.
        tiers.sort(Comparator.comparingLong(Tier::target));
        List<Tier> ordered = new ArrayList<>(tiers.size());
        // Renumbering after the sort keeps index aligned with position: a list giving 50 then 10
        // ends with 10 at index 0 and 50 at index 1. The sort is stable, so equal targets keep
        // their input order.
        for (int i = 0; i < tiers.size(); i++) {
            Tier t = tiers.get(i);
            ordered.add(new Tier(i, t.target(), t.displayName(), t.coins(), t.xp(), t.commands()));
        }
        a.tiers = List.copyOf(ordered);
        return a;
    }

    /**
     * Numbers 1 through 10 become numerals; anything else stays decimal, e.g. 11 becomes "11".
     */
    private static String roman(int n) {
        return switch (n) {
            case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV"; case 5 -> "V";
            case 6 -> "VI"; case 7 -> "VII"; case 8 -> "VIII"; case 9 -> "IX"; case 10 -> "X";
            default -> String.valueOf(n);
        };
    }

    private static String stripExtension(String name) {
        // Only the part after the last dot is removed, so "a.b.yml" becomes "a.b", and a name
        // without a dot is unchanged.
        int i = name.lastIndexOf('.');
        return i < 0 ? name : name.substring(0, i);
    }
}
