package net.lorletix.games.lobby.menu;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.gui.Menu;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.game.achievement.Achievement;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Achievements screen. Every achievement is a single icon that shows all of
 * its tiers and your progress towards the next one. Achievements you are close
 * to are listed first, and the screen refreshes while it is open.
 */
public final class AchievementsMenu {

    private final GamesCore core;

    public AchievementsMenu(GamesCore core) {
        this.core = core;
    }

    /**
     * The layout is built inside the refresh callback, so the achievement list, the sort order and
     * the totals are all recomputed on every refresh rather than once at open.
     */
    public void open(Player player, String game) {
        if (!core.achievements().isEnabled()) {
            // If the licence does not include achievements, require() handles
            // it; otherwise the feature is switched off and we say so.
            if (!core.license().require(player, "license.feature.achievements")) return;
            core.messages().send(player, "achievement.disabled");
            return;
        }

        Menu menu = new Menu("achievements", core.messages().string(player, "gui.achievements.title"), 6);
        menu.refreshEvery(40, live -> {
            live.filler(Material.GRAY_STAINED_GLASS_PANE);
            List<Achievement> shown =
                    core.achievements().visibleFor(player, game);
            // Sorting happens before slots are handed out, so when there are more achievements
            // than inner slots, the ones closest to their next tier are the ones that get shown.
            sortByCloseness(player, shown);

            List<Integer> slots = Menu.innerSlots(6);
            // Stops at whichever runs out first; achievements past the last inner slot are not
            // shown at all.
            for (int i = 0; i < shown.size() && i < slots.size(); i++) {
                Achievement achievement = shown.get(i);
                live.set(slots.get(i), Menu.Button.of(icon(player, achievement), click -> {}));
            }

            int claimed = core.achievements().totalClaimed(player.getUniqueId());
            int total = core.achievements().totalTiers();
            // The total == 0 guard avoids dividing by zero when no tiers exist. For example, 3
            // claimed of 12 gives 0.25, which is 5 of the 20 cells.
            live.set(49, ItemBuilder.of(Material.BOOK)
                    .name(core.messages().string(player, "gui.achievements.summary"))
                    .lore(List.of(
                            core.messages().string(player, "gui.achievements.completed",
                                    "done", claimed, "total", total),
                            "",
                            bar(total == 0 ? 0 : (double) claimed / total, 20)))
                    .build(), click -> {});

            live.set(53, ItemBuilder.of(Material.BARRIER)
                    .name(core.messages().string(player, "gui.close")).build(),
                    click -> click.player().closeInventory());
        });
        core.menus().open(player, menu);
    }

    /**
     * Orders achievements so the ones nearest completion come first: finished
     * ones last, then by how close to the next tier you are.
     */
    private void sortByCloseness(Player player, List<Achievement> achievements) {
        // b is compared before a, so the sort is descending and higher progress comes first. This
        // sorts in place, so visibleFor must return a mutable list or List.sort throws.
        achievements.sort((a, b) -> Double.compare(progressOf(player, b), progressOf(player, a)));
    }

    private double progressOf(Player player, Achievement achievement) {
        long have = core.achievements().amount(player.getUniqueId(), achievement);
        // Reaching or overshooting the final target counts as complete.
        if (have >= achievement.finalTarget()) return -1; // complete — sink to the bottom
        return achievement.progress(have);
    }

    private ItemStack icon(Player player, Achievement achievement) {
        long have = core.achievements().amount(player.getUniqueId(), achievement);
        int reached = achievement.tiersReached(have);
        // Complete means every tier has been reached; reached is compared against the tier count,
        // not the amount.
        boolean complete = reached >= achievement.tiers().size();

        List<String> lore = new ArrayList<>(achievement.description());
        lore.add("");

        // Every tier on its own line so the full ladder is readable at a glance,
        // with a tick once it is past.
        for (Achievement.Tier tier : achievement.tiers()) {
            boolean done = have >= tier.target();
            String tick = core.messages().string(player,
                    done ? "gui.achievements.tier-done" : "gui.achievements.tier-todo");
            lore.add(tick + " &7" + tier.displayName()
                    + " &8(&f" + tier.target() + "&8)"
                    + (tier.coins() > 0 ? " &6+" + tier.coins() : "")
                    + (tier.xp() > 0 ? " &b+" + tier.xp() + "xp" : ""));
        }
        lore.add("");

        if (complete) {
            lore.add(core.messages().string(player, "gui.achievements.complete"));
        } else {
            // next can be null here even though the achievement is not complete. In that case the
            // target falls back to finalTarget, the bar shows full and the "to next" line is left
            // out.
            Achievement.Tier next = achievement.nextTier(have);
            lore.add(core.messages().string(player, "gui.achievements.progress",
                    "have", have, "target", next == null ? achievement.finalTarget() : next.target()));
            // Capped at 1 so an amount past the target cannot overfill. For example, 30 of 50
            // gives 0.6, which is 12 of the 20 cells.
            lore.add(bar(next == null ? 1 : Math.min(1.0, (double) have / next.target()), 20));
            if (next != null) {
                lore.add(core.messages().string(player, "gui.achievements.to-next",
                        "amount", next.target() - have));
            }
        }

        return ItemBuilder.of(complete ? achievement.icon() : Material.GRAY_DYE)
                .name((complete ? "&a" : "&f") + achievement.displayName()
                        + " &8[" + reached + "/" + achievement.tiers().size() + "]")
                .lore(lore)
                .glow(complete)
                .build();
    }

    /**
     * Progress is clamped to 0..1 and rounded, so the bar is always exactly length cells. For
     * example, 0.33 × 20 = 6.6 rounds to 7 green and 13 grey.
     */
    private String bar(double progress, int length) {
        int filled = (int) Math.round(Math.max(0, Math.min(1, progress)) * length);
        return "&a" + "▉".repeat(filled) + "&8" + "▉".repeat(Math.max(0, length - filled));
    }
}
