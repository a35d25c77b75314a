/*
 * Records each player's match rewards in a per-UUID ledger as they are earned, then pays them out
 * once when the match ends. Reward amounts come from a reward block looked up first in the arena's
 * config and then in the game's config. At the end of a match, award adds the win or lose, play
 * and per-minute grants for each non-spectator. It then calls payOut, which multiplies the totals,
 * lets a GameRewardEvent adjust or cancel them, credits profiles, stats and the economy, and shows
 * a summary. The multiplier combines the configured global value, a timed server-wide event value,
 * a VIP perk value and a personal booster stored as a profile setting of the form
 * "multiplier:expiryMillis".
 */
package net.lorletix.games.game.reward;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.games.GamesCore;
import net.lorletix.games.api.event.GameRewardEvent;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Ids;
import net.lorletix.games.core.util.ItemSpec;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Grants, stacks and pays out post-match rewards.
 *
 * <p>Rewards are not paid the instant they are earned. Every grant is
 * recorded against the player, so that when the match ends the whole
 * breakdown, win bonus, per-minute bonus and so on, can be shown in
 * one summary and multipliers can be applied to the total.</p>
 */
public final class RewardService {

    /** A player's not-yet-paid rewards for the current match. */
    public static final class Ledger {

        /** reason to [coins, xp]. */
        final Map<String, long[]> lines = new LinkedHashMap<>();
        /**
         * Money is kept as one running total rather than per reason, so the summary's per-reason
         * lines can only show coins and xp.
         */
        double money;

        /**
         * Repeated grants under the same reason merge into one line; the first creates a zeroed
         * pair, and the LinkedHashMap keeps reasons in the order first earned. Example: two grants
         * of ("kill", 5, 2, 0) leave kill at [10, 4].
         */
        void add(String reason, long coins, long xp, double money) {
            long[] line = lines.computeIfAbsent(reason, key -> new long[2]);
            line[0] += coins;
            line[1] += xp;
            this.money += money;
        }

        /**
         * Sums the coin column of every line; an empty ledger gives 0.
         */
        public long coins() {
            long total = 0;
            for (long[] line : lines.values()) {
                total += line[0];
            }
            return total;
        }

        public long xp() {
            long total = 0;
            for (long[] line : lines.values()) {
                total += line[1];
            }
            return total;
        }

        public double money() {
            return money;
        }

        /**
         * Returns the live map itself, so changes made through it alter the ledger.
         */
        public Map<String, long[]> lines() {
            return lines;
        }
    }

    private final GamesCore core;
    /**
     * One ledger per player UUID. Entries stay until award clears them.
     */
    private final Map<UUID, Ledger> ledgers = new ConcurrentHashMap<>();

    /**
     * Stays true until start reads the config; while false, grants are ignored and award drops
     * every ledger unpaid.
     */
    private boolean enabled = true;
    /** Multiplier applied to every payout. */
    private double globalMultiplier = 1.0;
    /** End timestamp of an active multiplier event. */
    private long multiplierUntil;
    /**
     * Counts only while multiplierUntil is in the future; readers compare against the clock
     * instead of resetting this value on expiry.
     */
    private double eventMultiplier = 1.0;

    public RewardService(GamesCore core) {
        this.core = core;
    }

    /**
     * Must run before the config values take effect; if the main config is missing, the defaults
     * of enabled and 1.0 stay.
     */
    public void start() {
        ConfigFile main = core.configs().main();
        if (main != null) {
            enabled = main.getBool("rewards.enabled", true);
            globalMultiplier = main.getDouble("rewards.global-multiplier", 1.0);
        }
    }

    // ----- granting

    /**
     * Grants the rewards configured for a reason.
     */
    public void grant(Match match, MatchPlayer participant, String reason) {
        if (!enabled) {
            return;
        }
        // The block is read fresh on each call, so config edits apply to the next grant.
        ConfigurationSection section = rewardSection(match, reason);
        if (section == null) {
            return;
        }
        // The amounts go through the explicit overload, whose zero check only skips the ledger
        // entry; items, commands and message still run when the block has no coins, xp or money.
        grant(match, participant, reason,
                section.getLong("coins", 0),
                section.getLong("xp", 0),
                section.getDouble("money", 0));
        runExtras(participant, section);
    }

    /** Grants explicit amounts under a reason. */
    public void grant(Match match, MatchPlayer participant, String reason,
                      long coins, long xp, double money) {
        if (!enabled || participant == null) {
            return;
        }
        // An all-zero grant creates no ledger, so a player who earned nothing has none and payOut
        // skips them. Negative amounts pass and lower the totals.
        if (coins == 0 && xp == 0 && money == 0) {
            return;
        }
        // On the ConcurrentHashMap, computeIfAbsent creates a player's ledger atomically on their
        // first grant.
        Ledger ledger = ledgers.computeIfAbsent(participant.uuid(), id -> new Ledger());
        ledger.add(reason, coins, xp, money);
        Player player = participant.player();
        // Only positive coin grants are announced; xp-only or money-only grants and grants to
        // offline players are recorded silently.
        if (player != null && coins > 0) {
            core.messages().send(player, "reward.earned",
                    "coins", coins, "reason", reason);
        }
    }

    /**
     * The arena's whole block wins over the game's, with no merging. Example: if the arena defines
     * rewards.win and the game defines rewards.win and rewards.play, win comes from the arena and
     * play from the game; a reason found in neither gives null.
     */
    private ConfigurationSection rewardSection(Match match, String reason) {
        ConfigFile arena = match.arena().spec().file();
        ConfigurationSection section = arena.section("rewards." + reason);
        if (section != null) {
            return section;
        }
        ConfigFile game = core.configs().game(match.gameId());
        return game == null ? null : game.section("rewards." + reason);
    }

    /** Runs the item, command and message parts of a reward block. */
    private void runExtras(MatchPlayer participant, ConfigurationSection section) {
        Player player = participant.player();
        if (player == null) {
            return;
        }
        // Entries that ItemSpec cannot parse are skipped; addItem's leftovers for a full inventory
        // are not used here.
        for (Object entry : section.getList("items", List.of())) {
            ItemSpec spec = ItemSpec.parse(entry);
            if (spec != null) {
                player.getInventory().addItem(spec.build());
            }
        }
        // Commands run as the console, with %player% replaced by the name passed through
        // Ids.commandArgument.
        for (String command : section.getStringList("commands")) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    command.replace("%player%", Ids.commandArgument(player.getName())));
        }
        String message = section.getString("message");
        if (message != null && !message.isBlank()) {
            player.sendMessage(Text.of(message));
        }
    }

    // ----- payout at the end of a match

    /**
     * Pays out everything a finished match earned and shows a summary to
     * each participant. Covers win and lose rewards, the per-minute
     * bonus, and the per-play bonus.
     */
    public void award(Match match, MatchResult result) {
        if (!enabled) {
            ledgers.clear();
            return;
        }
        // Whole minutes, truncated: 4 minutes 59 seconds counts as 4. The max keeps a negative
        // elapsed time at 0.
        long minutes = Math.max(0, match.elapsed().toMinutes());
        for (MatchPlayer participant : match.participants()) {
            // Spectators get no grants and no payout, but the cleanup after the loop still removes
            // their ledgers.
            if (participant.status() == MatchPlayer.Status.SPECTATOR) {
                continue;
            }
            grant(match, participant, result.won(participant) ? "win" : "lose");
            grant(match, participant, "play");

            // Only the amounts of the per-minute block are used, scaled by minutes; its items,
            // commands and message never run. Example: coins 2 over 7 minutes grants 14 coins
            // under "per-minute".
            ConfigurationSection perMinute = rewardSection(match, "per-minute");
            if (perMinute != null && minutes > 0) {
                grant(match, participant, "per-minute",
                        perMinute.getLong("coins", 0) * minutes,
                        perMinute.getLong("xp", 0) * minutes,
                        perMinute.getDouble("money", 0) * minutes);
            }
            // Runs after this participant's end grants, so the ledger already holds them when it
            // is totalled.
            payOut(match, participant);
        }
        // Clears this match's ledgers, spectators included, and those of players who left and are
        // in no match now; a player still in another match keeps theirs.
        ledgers.keySet().removeIf(id -> {
            Match in = core.matches().of(id);
            return in == null || in == match;
        });
    }

    /** Turns one player's ledger into actual coins, xp and money. */
    private void payOut(Match match, MatchPlayer participant) {
        // No ledger means nothing is credited and no summary is shown.
        Ledger ledger = ledgers.get(participant.uuid());
        if (ledger == null) {
            return;
        }
        // The multiplier applies to the totals, not to each line, and Math.round rounds halves up:
        // 15 coins at 1.5 gives 22.5, paid as 23.
        double multiplier = multiplierFor(participant.uuid());
        long coins = Math.round(ledger.coins() * multiplier);
        long xp = Math.round(ledger.xp() * multiplier);
        double money = ledger.money() * multiplier;

        Player player = participant.player();
        if (player != null) {
            // Listeners see the multiplied amounts and may replace them or cancel. A cancel
            // credits nothing and shows no summary, though award still clears the ledger.
            GameRewardEvent event = new GameRewardEvent(player, match.id(),
                    match.gameId(), coins, xp, money);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            // For an offline player no event fires and the computed amounts are credited
            // unchanged.
            coins = event.coins();
            xp = event.xp();
            money = event.money();
        }

        // Coins, xp and both stats are written even when zero; money is deposited only when
        // positive.
        core.profiles().addCoins(participant.uuid(), coins);
        core.profiles().addXp(participant.uuid(), xp);
        core.stats().record(participant.uuid(), match.gameId(), "coins_earned", coins);
        core.stats().record(participant.uuid(), match.gameId(), "xp_earned", xp);
        if (money > 0) {
            core.economy().deposit(participant.uuid(), money);
        }

        if (player != null) {
            // The summary lists the pre-multiplier lines beside the post-event totals, so the
            // lines need not add up to the total shown.
            showSummary(player, ledger, multiplier, coins, xp, money);
        }
    }

    /** Shows the end-of-match breakdown. */
    private void showSummary(Player player, Ledger ledger, double multiplier,
                             long coins, long xp, double money) {
        List<String> lines = new ArrayList<>();
        lines.add(core.messages().string(player, "reward.summary-header"));
        for (Map.Entry<String, long[]> line : ledger.lines().entrySet()) {
            // Reasons that carry neither coins nor xp, such as money-only grants, get no line.
            if (line.getValue()[0] == 0 && line.getValue()[1] == 0) {
                continue;
            }
            lines.add(core.messages().string(player, "reward.summary-line",
                    "reason", core.messages().string(player, "reward.reason."
                            + line.getKey()),
                    "coins", line.getValue()[0],
                    "xp", line.getValue()[1]));
        }
        // Shown only when the multiplier is not exactly 1.0. ROOT locale keeps a dot as the
        // decimal mark: 1.5 prints as "1.50".
        if (multiplier != 1.0) {
            lines.add(core.messages().string(player, "reward.summary-multiplier",
                    "multiplier", String.format(Locale.ROOT, "%.2f", multiplier)));
        }
        lines.add(core.messages().string(player, "reward.summary-total",
                "coins", coins, "xp", xp));
        if (money > 0) {
            lines.add(core.messages().string(player, "reward.summary-money",
                    "money", String.format(Locale.ROOT, "%.2f", money)));
        }
        for (String line : lines) {
            player.sendMessage(Text.of(line));
        }
    }

    // ----- multipliers

    /** Gets the multiplier that applies to one player right now. */
    public double multiplierFor(UUID uuid) {
        // The factors multiply. Example: global 1.0, a live event of 2.0, VIP 1.5 and no booster
        // give 3.0.
        double multiplier = globalMultiplier;
        if (multiplierUntil > System.currentTimeMillis()) {
            multiplier *= eventMultiplier;
        }
        // The perk name comes from rewards.vip-multiplier-perk, falling back to
        // games.reward-multiplier when the key or the main config is missing; the VIP lookup
        // defaults to 1.0.
        String perk = core.configs().main() == null ? "games.reward-multiplier"
                : core.configs().main().getString("rewards.vip-multiplier-perk",
                        "games.reward-multiplier");
        multiplier *= core.suite().vipMultiplier(uuid, perk, 1.0);
        multiplier *= personalBooster(uuid);
        return multiplier;
    }

    // ----- booster

    /** Gives a player a personal reward booster. */
    public void giveBooster(UUID uuid, double multiplier, Duration duration) {
        // A negative duration is clamped to zero, so the booster is already expired. The stored
        // multiplier has a floor of 0.1 and replaces any earlier booster. Example: 2 for 30
        // minutes stores "2.00:" followed by now plus 1800000.
        long until = System.currentTimeMillis() + Math.max(0, duration.toMillis());
        core.profiles().setSetting(uuid, "booster",
                String.format(Locale.ROOT, "%.2f:%d",
                        Math.max(0.1d, multiplier), until));
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            // The message shows the multiplier as passed in, to one decimal.
            core.messages().send(player, "reward.booster-active",
                    "multiplier", String.format(Locale.ROOT, "%.1f", multiplier),
                    "time", TimeUtil.format(duration));
        }
    }

    /** Removes a player's booster. */
    public void clearBooster(UUID uuid) {
        // With the setting null, personalBooster returns 1.0 and boosterLeft returns zero.
        core.profiles().setSetting(uuid, "booster", (String) null);
    }

    /** Gets the booster multiplier currently active for a player. */
    public double personalBooster(UUID uuid) {
        // Any missing, malformed or expired value gives 1.0; expired settings are left stored, not
        // removed.
        String stored = core.profiles().settingString(uuid, "booster", null);
        if (stored == null) {
            return 1.0;
        }
        int colon = stored.indexOf(':');
        // A result of -1 means there is no colon, and 0 means the multiplier part is empty; both
        // count as no booster.
        if (colon <= 0) {
            return 1.0;
        }
        try {
            long until = Long.parseLong(stored.substring(colon + 1));
            if (until <= System.currentTimeMillis()) {
                return 1.0;
            }
            return Double.parseDouble(stored.substring(0, colon));
        } catch (NumberFormatException exception) {
            return 1.0;
        }
    }

    /** How much of a player's booster is left. */
    public Duration boosterLeft(UUID uuid) {
        // Parses the same stored format as personalBooster and returns zero on any parse failure
        // or expiry.
        String stored = core.profiles().settingString(uuid, "booster", null);
        if (stored == null) {
            return Duration.ZERO;
        }
        int colon = stored.indexOf(':');
        if (colon <= 0) {
            return Duration.ZERO;
        }
        try {
            long left = Long.parseLong(stored.substring(colon + 1))
                    - System.currentTimeMillis();
            return left <= 0 ? Duration.ZERO : Duration.ofMillis(left);
        } catch (NumberFormatException exception) {
            return Duration.ZERO;
        }
    }

    // ----- event multiplier

    /** Sets a server-wide reward multiplier that ends on its own. */
    public void setEventMultiplier(double multiplier, Duration duration) {
        // Replaces any current event, with a floor of 0.1. A negative duration sets an end time
        // already in the past.
        this.eventMultiplier = Math.max(0.1, multiplier);
        this.multiplierUntil = System.currentTimeMillis() + duration.toMillis();
        // Announcing defaults to on, and also happens when the main config is missing.
        if (core.configs().main() == null
                || core.configs().main().getBool("rewards.announce-multiplier", true)) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                core.messages().send(online, "reward.multiplier-active",
                        "multiplier",
                        String.format(Locale.ROOT, "%.1f", this.eventMultiplier),
                        "time", TimeUtil.format(duration));
            }
        }
    }

    /** Removes the active multiplier event. */
    public void clearEventMultiplier() {
        // An end time of 0 is always in the past, so the event stops at once.
        this.multiplierUntil = 0;
        this.eventMultiplier = 1.0;
    }

    /**
     * Returns 1.0 once the event has expired, though the field keeps its last value.
     */
    public double eventMultiplier() {
        return multiplierUntil > System.currentTimeMillis() ? eventMultiplier : 1.0;
    }

    public Duration eventMultiplierLeft() {
        long left = multiplierUntil - System.currentTimeMillis();
        return left <= 0 ? Duration.ZERO : Duration.ofMillis(left);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
