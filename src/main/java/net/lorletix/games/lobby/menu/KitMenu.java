package net.lorletix.games.lobby.menu;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.gui.Menu;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.kit.Kit;
import net.lorletix.games.game.kit.KitService;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The kit picker: every kit available for the game, one tile each.
 *
 * <p>Kits that can be used are picked with a click, locked kits show what
 * they need, and a purchasable kit is bought with a shift-click. Outside a
 * match the current choice is the one stored for the game.
 */
public final class KitMenu {

    private final GamesCore core;
    private final String game;
    /**
     * Null when the menu is opened outside a match. The current selection then comes from the
     * stored choice for the game.
     */
    private final Match match;

    public KitMenu(GamesCore core, String game, Match match) {
        this.core = core;
        this.game = game;
        this.match = match;
    }

    public void open(Player player) {
        Menu menu = new Menu("kit-selector",
                core.messages().string(player, "gui.kit.title",
                        "game", core.games().get(game) == null ? game : core.games().get(game).displayName()),
                6);
        menu.refreshEvery(20, live -> {
            live.filler(Material.GRAY_STAINED_GLASS_PANE);
            List<Kit> kits = core.kits().availableFor(game);
            List<Integer> slots = new ArrayList<>(Menu.innerSlots(6));
            for (Kit placed : kits) slots.remove(Integer.valueOf(placed.slot()));
            int next = 0;
            // Inside a match the selection comes from the player's entry in the match, and is null
            // if the player has none.
            String selected = match == null
                    ? core.kits().chosen(player.getUniqueId(), game)
                    : match.of(player) == null ? null : match.of(player).kitId();

            for (int i = 0; i < kits.size(); i++) {
                Kit kit = kits.get(i);
                // A configured slot inside the 54-slot inventory wins; otherwise the kit takes the
                // next inner slot that no kit is configured for, and it is skipped when none is left.
                int slot = kit.slot() >= 0 && kit.slot() < 54
                        ? kit.slot()
                        : next < slots.size() ? slots.get(next++) : -1;
                if (slot < 0) continue;

                KitService.Access access = core.kits().access(player, kit);
                // Compared without regard to case; a null selection never matches.
                boolean chosen = kit.id().equalsIgnoreCase(selected);

                List<String> lore = new ArrayList<>(kit.description());
                lore.add("");
                // The selected kit shows only the "selected" line, even if it is also allowed or
                // locked.
                if (chosen) {
                    lore.add(core.messages().string(player, "gui.kit.selected"));
                } else if (access.allowed()) {
                    lore.add(core.messages().string(player, "gui.kit.click-choose"));
                } else {
                    lore.add("&c" + core.messages().string(player, access.reasonKey(), access.placeholders()));
                    if (kit.unlock().cost() > 0) {
                        long has = core.profiles().coins(player.getUniqueId());
                        lore.add(core.messages().string(player, "gui.coins-held", "coins", has));
                        lore.add(core.messages().string(player,
                                has >= kit.unlock().cost() ? "gui.shift-buy" : "gui.not-enough-coins"));
                    }
                }

                live.set(slot, Menu.Button.of(
                        ItemBuilder.of(access.allowed() ? kit.icon() : Material.GRAY_DYE)
                                .name((access.allowed() ? "&a" : "&7") + kit.displayName())
                                .lore(lore)
                                .glow(chosen)
                                .build(),
                        click -> handle(click, kit, access)));
            }

            live.set(49, ItemBuilder.of(Material.BARRIER)
                    .name(core.messages().string(player, "gui.close")).build(),
                    click -> click.player().closeInventory());
        });
        core.menus().open(player, menu);
    }

    private void handle(Menu.Click click, Kit kit, KitService.Access access) {
        Player player = click.player();
        if (access.allowed()) {
            core.kits().choose(player, game, kit);
            // Picking a kit closes the menu.
            player.closeInventory();
            return;
        }

        boolean buyAttempt = click.kind() == Menu.ClickKind.SHIFT_LEFT
                || click.kind() == Menu.ClickKind.SHIFT_RIGHT;
        // Kits with neither a coin nor an economy cost are never bought here; a shift-click on
        // them shows the lock reason.
        if (buyAttempt && (kit.unlock().cost() > 0 || kit.unlock().economyCost() > 0)) {
            // On a failed purchase the menu stays open and nothing further is sent from here.
            if (core.kits().purchase(player, kit)) {
                core.kits().choose(player, game, kit);
                player.closeInventory();
            }
            return;
        }
        // A plain click on a locked kit does not spend anything; it shows why
        // the kit is locked instead.
        core.messages().send(player, access.reasonKey(), access.placeholders());
    }
}
