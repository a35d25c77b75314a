/*
 * Builds the purchase menu and the team-upgrade menu for one match from the game's shop
 * definition, which is fetched once in the constructor. Each menu redraws itself through a refresh
 * callback, so costs, colours and hidden tiers follow the player's inventory and progress. A
 * purchase checks the tier, the material costs counted from the inventory and a once-per-game
 * flag, then removes the materials and gives the item or armour. Player state lives on MatchPlayer
 * under keys such as "tier:<group>", "tier-item:<group>" and "bought:<slot>". Team state lives on
 * MatchTeam under "upgrade:<id>", "enchants" and "armour-enchants", and an upgrade raises the team
 * level by one and applies its effect through UpgradeEffects.
 */
package net.lorletix.games.game.shop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.gui.Menu;
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The buy-and-upgrade menu built out of a game's shop.
 *
 * <p>One menu holds two kinds of thing. Categories of purchases, where
 * an item costs a set of materials from the player's inventory, and team
 * upgrades, which apply to everyone on the team.</p>
 */
public final class ShopMenu {

    private final GamesCore core;
    private final Match match;
    /**
     * Null when the game has no shop; every open and buy path then does nothing.
     */
    private final ShopService.Shop shop;

    public ShopMenu(GamesCore core, Match match) {
        this.core = core;
        this.match = match;
        this.shop = core.shops().of(match.gameId());
    }

    /** Whether this game has a shop to open. */
    public boolean available() {
        return shop != null;
    }

    /** Opens the shop on its first category. */
    public void open(Player player) {
        // With no categories the id is null, and find then yields null, so only the filler is
        // drawn.
        open(player, shop == null || shop.categories().isEmpty() ? null
                : shop.categories().get(0).id());
    }

    /** Opens the shop on a given category. */
    public void open(Player player, String categoryId) {
        if (shop == null) {
            return;
        }
        // Only participants of this match can open the shop.
        MatchPlayer participant = match.of(player);
        if (participant == null) {
            return;
        }

        Menu menu = new Menu("shop", shop.title(), shop.rows());
        // The callback rebuilds every slot on each refresh. The category is captured, so clicking
        // a tab opens a new menu rather than changing this one.
        menu.refreshEvery(10, target -> {
            target.filler(org.bukkit.Material.GRAY_STAINED_GLASS_PANE);

            // The category tabs.
            for (ShopService.Category category : shop.categories()) {
                boolean active = category.id().equals(categoryId);
                target.set(category.slot(),
                        ItemBuilder.of(category.icon())
                                .name(category.name())
                                .glow(active)
                                .build(),
                        click -> open(click.player(), category.id()));
            }

            // An id that matches no category falls back to the first one.
            ShopService.Category current = find(categoryId);
            if (current == null) {
                return;
            }

            for (ShopService.Entry entry : current.entries()) {
                // Hide entries the player has already bought up from,
                // so a tiered row shows only the next upgrade.
                if (hiddenByTier(participant, entry)) {
                    continue;
                }
                // The click handler uses the participant captured when the menu opened, not one
                // looked up again.
                target.set(entry.slot(),
                        Menu.Button.of(render(player, participant, entry),
                                click -> buy(click.player(), participant, entry)));
            }
        });

        core.menus().open(player, menu);
    }

    private ShopService.Category find(String id) {
        for (ShopService.Category category : shop.categories()) {
            if (category.id().equals(id)) {
                return category;
            }
        }
        return shop.categories().isEmpty() ? null : shop.categories().get(0);
    }

    private boolean hiddenByTier(MatchPlayer participant, ShopService.Entry entry) {
        if (entry.tierGroup() == null) {
            return false;
        }
        // The owned tier defaults to 0, and an entry is hidden when its tier is at or below it.
        // Example: owning tier 2 hides tiers 1 and 2 of that group. Entries without a group are
        // never hidden.
        int owned = participant.number("tier:" + entry.tierGroup(), 0);
        return entry.tier() <= owned;
    }

    private ItemStack render(Player player, MatchPlayer participant,
                             ShopService.Entry entry) {
        ItemStack icon;
        // Entries without a give spec are armour sets and are shown as the set's chestplate.
        if (entry.give() != null) {
            icon = entry.give().build(core.suite()::customItem, null,
                    teamPlaceholders(participant));
        } else {
            icon = ItemBuilder.of(armourIcon(entry.armourSet())).build();
        }

        List<String> lore = new ArrayList<>();
        lore.add("");
        // One line per cost material, green when the inventory holds enough and red otherwise.
        for (Map.Entry<org.bukkit.Material, Integer> cost : entry.cost().entrySet()) {
            int have = count(player, cost.getKey());
            boolean enough = have >= cost.getValue();
            lore.add((enough ? "&a" : "&c") + cost.getValue() + " "
                    + friendly(cost.getKey())
                    + core.messages().string(player, "gui.shop.you-have",
                            "have", have));
        }
        lore.addAll(entry.extraLore());
        lore.add("");
        // The closing line depends on whether every cost is met together, not on any single one.
        lore.add(core.messages().string(player,
                affordable(player, entry) ? "gui.shop.click-buy" : "gui.shop.not-enough"));

        return ItemBuilder.copy(icon).lore(lore).build();
    }

    private Object[] teamPlaceholders(MatchPlayer participant) {
        // A player with no team is treated as white; the placeholder "team" gets the upper-cased
        // colour prefix.
        String colour = participant.team() == null ? "white"
                : participant.team().color();
        return new Object[]{"team", ColorPalette.prefix(colour).toUpperCase(Locale.ROOT)};
    }

    private org.bukkit.Material armourIcon(String set) {
        if (set == null) {
            return org.bukkit.Material.LEATHER_CHESTPLATE;
        }
        // Falls back to a leather chestplate when no set is given or no material resolves from the
        // name.
        org.bukkit.Material material = Effects.material(set + "_CHESTPLATE");
        return material == null ? org.bukkit.Material.LEATHER_CHESTPLATE : material;
    }

    private String friendly(org.bukkit.Material material) {
        // Example: DIAMOND_SWORD becomes "diamond sword".
        return material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private int count(Player player, org.bukkit.Material material) {
        int total = 0;
        // Adds up the amounts of every matching stack returned by getContents; empty slots are
        // null and are skipped.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                total += item.getAmount();
            }
        }
        return total;
    }

    /**
     * Every cost must be met; an entry with no costs is always affordable.
     */
    private boolean affordable(Player player, ShopService.Entry entry) {
        for (Map.Entry<org.bukkit.Material, Integer> cost : entry.cost().entrySet()) {
            if (count(player, cost.getKey()) < cost.getValue()) {
                return false;
            }
        }
        return true;
    }

    // ----- buying

    private void buy(Player player, MatchPlayer participant, ShopService.Entry entry) {
        // The tier is re-read at click time, because the menu may still show a tier that was
        // bought past since the last refresh.
        if (hiddenByTier(participant, entry)) {
            // The click only plays the fail sound, with no message.
            playFail(player);
            return;
        }
        if (!affordable(player, entry)) {
            core.messages().send(player, "shop.not-enough");
            playFail(player);
            return;
        }
        // The once-per-game flag is keyed by slot number and checked after affordability, so an
        // unaffordable repeat gets the not-enough message instead.
        if (entry.oncePerGame() && participant.flag("bought:" + entry.slot())) {
            core.messages().send(player, "shop.already-bought");
            return;
        }

        // Materials are taken only after all checks pass, and removeItem pulls the amount from as
        // many stacks as needed.
        for (Map.Entry<org.bukkit.Material, Integer> cost : entry.cost().entrySet()) {
            player.getInventory().removeItem(new ItemStack(cost.getKey(), cost.getValue()));
        }

        // An armour set takes priority over a give spec when an entry has both.
        if (entry.armourSet() != null) {
            giveArmour(player, participant, entry.armourSet());
        } else if (entry.give() != null) {
            ItemStack item = entry.give().build(core.suite()::customItem, null,
                    teamPlaceholders(participant));
            if (entry.tierGroup() != null) {
                // A tiered purchase replaces the item it upgrades.
                removeTier(player, participant, entry.tierGroup());
                // The tier number and the item's material are recorded after the old item is
                // removed, so the next tier in the group knows what to take away.
                participant.setNumber("tier:" + entry.tierGroup(), entry.tier());
                participant.set("tier-item:" + entry.tierGroup(), item.getType());
            }
            // Team enchantments go on before the item enters the inventory.
            applyTeamEnchants(participant, item);
            player.getInventory().addItem(item);
            if (entry.permanent()) {
                // Material names are appended to the participant's list, which starts empty the
                // first time.
                List<String> permanent = participant.get("permanent", new ArrayList<>());
                permanent.add(item.getType().name());
                participant.set("permanent", permanent);
            }
        }

        // The flag is set only after a successful purchase, so a failed click can be retried.
        if (entry.oncePerGame()) {
            participant.flag("bought:" + entry.slot(), true);
        }
        core.messages().send(player, "shop.bought");
        playSuccess(player);
    }

    private void removeTier(Player player, MatchPlayer participant, String group) {
        // Inventory.remove(Material) removes every stack of that material, not just one.
        org.bukkit.Material previous = participant.get("tier-item:" + group, null);
        if (previous != null) {
            player.getInventory().remove(previous);
        }
    }

    private void giveArmour(Player player, MatchPlayer participant, String set) {
        // Only leggings and boots are set, replacing whatever is worn there; names that resolve to
        // no material are skipped.
        String prefix = set.toUpperCase(Locale.ROOT);
        org.bukkit.Material leggings = Effects.material(prefix + "_LEGGINGS");
        org.bukkit.Material boots = Effects.material(prefix + "_BOOTS");
        if (leggings != null) {
            player.getInventory().setLeggings(new ItemStack(leggings));
        }
        if (boots != null) {
            player.getInventory().setBoots(new ItemStack(boots));
        }
        // Remember the bought set.
        participant.set("armour", set);
        // New pieces come without enchantments, so the team's armour enchantments are applied
        // again to everything worn.
        applyTeamArmourEnchants(participant, player);
    }

    /** Applies a team's enchantments to an item being bought. */
    private void applyTeamEnchants(MatchPlayer participant, ItemStack item) {
        MatchTeam team = participant.team();
        if (team == null) {
            return;
        }
        // Maps enchantment names to levels; an absent map applies nothing.
        Map<String, Integer> enchants = team.get("enchants", new LinkedHashMap<>());
        for (Map.Entry<String, Integer> entry : enchants.entrySet()) {
            Enchantment enchantment = ItemBuilder.enchantment(entry.getKey());
            // canEnchantItem filters out enchantments that do not fit the item;
            // addUnsafeEnchantment allows levels above the normal maximum.
            if (enchantment != null && enchantment.canEnchantItem(item)) {
                item.addUnsafeEnchantment(enchantment, entry.getValue());
            }
        }
    }

    /** Applies a team's armour enchantments to the armour it wears now. */
    private void applyTeamArmourEnchants(MatchPlayer participant, Player player) {
        MatchTeam team = participant.team();
        if (team == null) {
            return;
        }
        Map<String, Integer> enchants = team.get("armour-enchants", new LinkedHashMap<>());
        // Unlike applyTeamEnchants, there is no canEnchantItem check here; every listed
        // enchantment goes on each worn piece.
        for (ItemStack piece : player.getInventory().getArmorContents()) {
            if (piece == null) {
                continue;
            }
            for (Map.Entry<String, Integer> entry : enchants.entrySet()) {
                Enchantment enchantment = ItemBuilder.enchantment(entry.getKey());
                if (enchantment != null) {
                    piece.addUnsafeEnchantment(enchantment, entry.getValue());
                }
            }
        }
    }

    // ----- team upgrades

    /** Opens the team upgrade menu. */
    public void openUpgrades(Player player) {
        // Needs upgrades in the shop and a team for the player; otherwise nothing opens.
        if (shop == null || shop.upgrades().isEmpty()) {
            return;
        }
        MatchPlayer participant = match.of(player);
        if (participant == null || participant.team() == null) {
            return;
        }
        MatchTeam team = participant.team();

        Menu menu = new Menu("upgrades", shop.upgradeTitle(), shop.upgradeRows());
        menu.refreshEvery(10, target -> {
            target.filler(org.bukkit.Material.GRAY_STAINED_GLASS_PANE);
            for (ShopService.Upgrade upgrade : shop.upgrades()) {
                // The level defaults to 0, and a null next level means the upgrade is maxed.
                int level = team.number("upgrade:" + upgrade.id(), 0);
                ShopService.UpgradeLevel next = nextLevel(upgrade, level);

                List<String> lore = new ArrayList<>();
                lore.add(core.messages().string(player, "gui.shop.current-level",
                        "level", level, "max", upgrade.maxLevel()));
                lore.add("");
                if (next == null) {
                    lore.add(core.messages().string(player, "gui.shop.maxed"));
                } else {
                    lore.addAll(next.lore());
                    for (Map.Entry<org.bukkit.Material, Integer> cost
                            : next.cost().entrySet()) {
                        int have = count(player, cost.getKey());
                        // Unlike purchase entries, upgrade cost lines omit how much the player
                        // has.
                        lore.add((have >= cost.getValue() ? "&a" : "&c")
                                + cost.getValue() + " " + friendly(cost.getKey()));
                    }
                    lore.add("");
                    lore.add(core.messages().string(player, "gui.shop.click-buy"));
                }

                target.set(upgrade.slot(),
                        ItemBuilder.of(upgrade.icon())
                                .name(upgrade.name())
                                .lore(lore)
                                .glow(level > 0)
                                .build(),
                        click -> buyUpgrade(click.player(), team, upgrade));
            }
        });

        core.menus().open(player, menu);
    }

    private ShopService.UpgradeLevel nextLevel(ShopService.Upgrade upgrade, int current) {
        for (ShopService.UpgradeLevel level : upgrade.levels()) {
            // Matches on the level number, not list position, so order does not matter. A gap ends
            // the chain: with levels 1, 2 and 4 defined, a team at 2 shows as maxed.
            if (level.level() == current + 1) {
                return level;
            }
        }
        return null;
    }

    private void buyUpgrade(Player player, MatchTeam team, ShopService.Upgrade upgrade) {
        // The level is read again at click time, so a stale menu still buys only the level after
        // the team's current one.
        int current = team.number("upgrade:" + upgrade.id(), 0);
        ShopService.UpgradeLevel next = nextLevel(upgrade, current);
        if (next == null) {
            return;
        }
        // All costs are checked before any are taken, so a failure leaves the inventory untouched.
        for (Map.Entry<org.bukkit.Material, Integer> cost : next.cost().entrySet()) {
            if (count(player, cost.getKey()) < cost.getValue()) {
                core.messages().send(player, "shop.not-enough");
                playFail(player);
                return;
            }
        }
        for (Map.Entry<org.bukkit.Material, Integer> cost : next.cost().entrySet()) {
            player.getInventory().removeItem(
                    new ItemStack(cost.getKey(), cost.getValue()));
        }

        // The new level is stored before the effect is applied.
        team.setNumber("upgrade:" + upgrade.id(), next.level());
        new UpgradeEffects(core, match).apply(team, next.effect());

        // Tell the whole team.
        for (MatchPlayer member : team.members()) {
            Player memberPlayer = member.player();
            if (memberPlayer != null) {
                core.messages().send(memberPlayer, "shop.team-upgrade",
                        "upgrade", upgrade.name(), "level", next.level(),
                        "player", player.getName());
            }
        }
        playSuccess(player);
    }

    private void playSuccess(Player player) {
        // A high pitch of 1.5 marks success and a low 0.5 marks failure; nothing plays if the
        // sound name does not resolve.
        Sound sound = Effects.sound("entity.item.pickup");
        if (sound != null) {
            player.playSound(player.getLocation(), sound, 1, 1.5f);
        }
    }

    private void playFail(Player player) {
        Sound sound = Effects.sound("block.note_block.bass");
        if (sound != null) {
            player.playSound(player.getLocation(), sound, 1, 0.5f);
        }
    }
}
