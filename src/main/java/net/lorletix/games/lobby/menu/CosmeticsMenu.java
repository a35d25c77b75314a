/*
 * Builds the lobby cosmetics screens: a root menu with one tile per cosmetic type, and a page per
 * type where each cosmetic can be equipped, unequipped or bought. Both screens redraw through
 * refreshEvery, so ownership, the equipped cosmetic and the coin balance are read again on each
 * pass. A type tile opens openType, that page's back arrow returns to open, and each cosmetic tile
 * sends its click to handle, which changes the choice through the cosmetics service and then
 * forces a rebuild so the change shows at once.
 */
package net.lorletix.games.lobby.menu;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.gui.Menu;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.game.cosmetic.Cosmetic;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The cosmetics screen: one tile per category on the root level, and
 * everything inside each category on its own page.
 *
 * <p>Cosmetics with a configured slot are placed there; the rest fill the
 * free inner slots in order.
 */
public final class CosmeticsMenu {

    private final GamesCore core;

    public CosmeticsMenu(GamesCore core) {
        this.core = core;
    }

    public void open(Player player) {
        // No menu opens in either branch; the disabled message is sent only when require returns
        // true.
        if (!core.cosmetics().isEnabled()) {
            // Same gating as achievements: only fall back to the plain message
            // when the licence itself includes the feature.
            if (!core.license().require(player, "license.feature.cosmetics")) return;
            core.messages().send(player, "cosmetic.disabled");
            return;
        }

        // Five rows make 45 slots, so the close button at 40 is the middle of the bottom row.
        Menu menu = new Menu("cosmetics", core.messages().string(player, "gui.cosmetics.title"), 5);
        menu.refreshEvery(40, live -> {
            live.filler(Material.GRAY_STAINED_GLASS_PANE);

            // Each category is pinned to a fixed slot on the root screen.
            int[] slots = {10, 12, 14, 16, 20, 22, 24};
            // Types pair with slots by enum order; any type past the seventh gets no tile.
            Cosmetic.Type[] types = Cosmetic.Type.values();
            for (int i = 0; i < types.length && i < slots.length; i++) {
                Cosmetic.Type type = types[i];
                int owned = 0;
                List<Cosmetic> ofType = core.cosmetics().of(type);
                // Counts only the cosmetics of this type, giving owned out of ofType.size().
                for (Cosmetic cosmetic : ofType) if (core.cosmetics().owns(player, cosmetic)) owned++;

                // A null result means nothing of this type is equipped, so the tile shows the
                // type's default icon, the "none" text and no glow.
                Cosmetic equipped = core.cosmetics().chosen(player, type);
                List<String> lore = new ArrayList<>();
                lore.add("&7" + core.messages().string(player, "cosmetic.desc." + type.folder()));
                lore.add("");
                lore.add(core.messages().string(player, "gui.cosmetics.equipped-line",
                        "cosmetic", equipped == null
                                ? core.messages().string(player, "gui.cosmetics.none")
                                : "&a" + equipped.displayName()));
                lore.add(core.messages().string(player, "gui.cosmetics.unlocked",
                        "owned", owned, "total", ofType.size()));
                lore.add("");
                lore.add(core.messages().string(player,
                        ofType.isEmpty() ? "gui.cosmetics.none-of-type" : "gui.cosmetics.click-open"));

                live.set(slots[i], Menu.Button.of(
                        ItemBuilder.of(equipped == null ? type.defaultIcon() : equipped.icon())
                                .name("&b" + core.messages().string(player,
                                        "cosmetic.type." + type.folder()))
                                .lore(lore)
                                .glow(equipped != null)
                                .build(),
                        click -> {
                            // A type with no cosmetics still gets a tile, but clicking it does
                            // nothing.
                            if (!ofType.isEmpty()) openType(click.player(), type);
                        }));
            }

            live.set(40, ItemBuilder.of(Material.BARRIER)
                    .name(core.messages().string(player, "gui.close")).build(),
                    click -> click.player().closeInventory());
        });
        core.menus().open(player, menu);
    }

    private void openType(Player player, Cosmetic.Type type) {
        Menu menu = new Menu("cosmetics-" + type.folder(), core.messages().string(player,
                "gui.cosmetics.type-title", "type",
                core.messages().string(player, "cosmetic.type." + type.folder())), 6);
        menu.refreshEvery(20, live -> {
            live.filler(Material.GRAY_STAINED_GLASS_PANE);
            List<Cosmetic> ofType = core.cosmetics().of(type);
            // A mutable copy is needed because every configured slot is removed first, so
            // auto-placed cosmetics never land on a claimed slot; a value such as -1 that is not
            // an inner slot matches nothing and leaves the list unchanged.
            List<Integer> slots = new ArrayList<>(Menu.innerSlots(6));
            for (Cosmetic placed : ofType) slots.remove(Integer.valueOf(placed.slot()));
            int next = 0;
            Cosmetic equipped = core.cosmetics().chosen(player, type);

            for (int i = 0; i < ofType.size(); i++) {
                Cosmetic cosmetic = ofType.get(i);
                // Use the configured slot if it is inside the inventory;
                // otherwise take the next inner slot.
                int slot = cosmetic.slot() >= 0 && cosmetic.slot() < 54
                        ? cosmetic.slot()
                        : next < slots.size() ? slots.get(next++) : -1;
                // For example, with configured slots 10 and 11 and a cosmetic whose slot is -1,
                // the range check fails, so it takes slots.get(0), the first inner slot left after
                // 10 and 11 were removed; once next reaches slots.size() the result is -1 and the
                // cosmetic is not drawn.
                if (slot < 0) continue;

                boolean owns = core.cosmetics().owns(player, cosmetic);
                boolean worn = equipped != null && equipped.id().equals(cosmetic.id());
                List<String> lore = new ArrayList<>(cosmetic.description());
                lore.add("");
                if (worn) {
                    lore.add(core.messages().string(player, "gui.cosmetics.equipped"));
                    lore.add(core.messages().string(player, "gui.cosmetics.click-unequip"));
                } else if (owns) {
                    lore.add(core.messages().string(player, "gui.cosmetics.click-equip"));
                } else {
                    String reason = core.cosmetics().lockReason(player, cosmetic);
                    lore.add("&c" + core.messages().string(player, reason,
                            "level", cosmetic.unlock().level(),
                            "cost", cosmetic.unlock().cost(),
                            "money", cosmetic.unlock().economyCost()));
                    // The balance lines appear only for a coin price; a cosmetic priced only in
                    // economyCost shows its lock reason alone.
                    if (cosmetic.unlock().cost() > 0) {
                        long balance = core.profiles().coins(player.getUniqueId());
                        lore.add(core.messages().string(player, "gui.coins-held", "coins", balance));
                        lore.add(core.messages().string(player,
                                balance >= cosmetic.unlock().cost() ? "gui.shift-buy" : "gui.not-enough-coins"));
                    }
                }
                live.set(slot, Menu.Button.of(
                        ItemBuilder.of(owns ? cosmetic.icon() : Material.GRAY_DYE)
                                .name((owns ? "&a" : "&7") + cosmetic.displayName())
                                .lore(lore)
                                .glow(worn)
                                .build(),
                        click -> handle(click, type, cosmetic, owns, worn)));
            }

            live.set(48, ItemBuilder.of(Material.ARROW)
                    .name(core.messages().string(player, "gui.back")).build(),
                    click -> open(click.player()));
            live.set(50, ItemBuilder.of(Material.BARRIER)
                    .name(core.messages().string(player, "gui.close")).build(),
                    click -> click.player().closeInventory());
        });
        core.menus().open(player, menu);
    }

    /**
     * Checks run worn, then owned, then locked: clicking the worn cosmetic unequips it by choosing
     * null, clicking an owned one equips it, and only a locked one can reach a purchase.
     */
    private void handle(Menu.Click click, Cosmetic.Type type, Cosmetic cosmetic,
                        boolean owns, boolean worn) {
        Player player = click.player();
        if (worn) {
            core.cosmetics().choose(player, type, null);
            click.menu().rebuild();
            return;
        }
        if (owns) {
            core.cosmetics().choose(player, type, cosmetic);
            click.menu().rebuild();
            return;
        }
        // Only a shift-click buys. A plain click on a locked item falls through
        // to the lock reason below, so it never spends money by accident.
        boolean buyAttempt = click.kind() == Menu.ClickKind.SHIFT_LEFT
                || click.kind() == Menu.ClickKind.SHIFT_RIGHT;
        // A shift-click on a cosmetic with neither a coin nor an economy cost falls through to the
        // lock reason; a failed purchase returns with no message from here and no rebuild.
        if (buyAttempt && (cosmetic.unlock().cost() > 0 || cosmetic.unlock().economyCost() > 0)) {
            if (core.cosmetics().purchase(player, cosmetic)) {
                core.cosmetics().choose(player, type, cosmetic);
                click.menu().rebuild();
            }
            return;
        }
        core.messages().send(player, core.cosmetics().lockReason(player, cosmetic),
                "level", cosmetic.unlock().level(),
                "cost", cosmetic.unlock().cost(),
                "money", cosmetic.unlock().economyCost());
    }
}
