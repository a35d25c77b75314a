/*
 * builds a four-row menu of on/off player preferences. Each time the menu is redrawn, the render
 * callback reads every setting from the profile store, using the toggle's fallback when nothing is
 * stored. It draws one icon per toggle, and the icon glows when that setting is enabled. Clicking
 * an icon writes the opposite of the value shown, and the next redraw picks up the change. A
 * barrier button closes the inventory.
 */
package net.lorletix.games.lobby.menu;

import java.util.List;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.gui.Menu;
import net.lorletix.games.core.util.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** the player's preferences. */
public final class SettingsMenu {

    /**
     * list order sets slot order, starting at slot 10. The seven entries fill slots 10 through 16.
     * More entries would carry on into slots 17 and 18 at the row edges, and the loop stops once
     * it passes slot 25.
     */
    private static final List<Toggle> TOGGLES = List.of(
            new Toggle("scoreboard", Material.OAK_SIGN, "gui.settings.scoreboard", true),
            new Toggle("bossbar", Material.DRAGON_HEAD, "gui.settings.bossbar", true),
            new Toggle("sounds", Material.NOTE_BLOCK, "gui.settings.sounds", true),
            new Toggle("particles", Material.BLAZE_POWDER, "gui.settings.particles", true),
            new Toggle("death-messages", Material.SKELETON_SKULL, "gui.settings.death-messages", true),
            new Toggle("spectator-chat", Material.PAPER, "gui.settings.spectator-chat", true),
            new Toggle("auto-rejoin", Material.CLOCK, "gui.settings.auto-rejoin", true));

    /**
     * key names the stored profile setting, nameKey is the message key for the item label, and
     * fallback is the value used when the player has no stored value.
     */
    private record Toggle(String key, Material icon, String nameKey, boolean fallback) {
    }

    private final GamesCore core;

    public SettingsMenu(GamesCore core) {
        this.core = core;
    }

    /** open the settings menu for {@code player}. */
    public void open(Player player) {
        Menu menu = new Menu("settings", core.messages().string(player, "gui.settings.title"), 4);
        menu.refreshEvery(10, gui -> {
            gui.filler(Material.GRAY_STAINED_GLASS_PANE);
            int slot = 10;
            for (Toggle toggle : TOGGLES) {
                if (slot > 25) break;
                // read again on every redraw, so a change made by a click shows up at the next
                // refresh without reopening the menu.
                boolean value = core.profiles().setting(player.getUniqueId(), toggle.key(), toggle.fallback());
                // the click handler captures value from this redraw and stores its inverse, so the
                // toggle flips relative to what the player currently sees.
                gui.set(slot++, ItemBuilder.of(toggle.icon())
                                .name(core.messages().string(player, toggle.nameKey()))
                                .lore(List.of(
                                        "",
                                        core.messages().string(player, value
                                                ? "gui.settings.enabled" : "gui.settings.disabled"),
                                        "",
                                        core.messages().string(player, "gui.settings.click-change")))
                                .glow(value)
                                .build(),
                        click -> core.profiles().setSetting(click.player().getUniqueId(),
                                toggle.key(), !value));
            }
            // slot 31 is the centre of the bottom row in a four-row menu (slots 27 to 35).
            gui.set(31, ItemBuilder.of(Material.BARRIER)
                            .name(core.messages().string(player, "gui.close")).build(),
                    click -> click.player().closeInventory());
        });
        core.menus().open(player, menu);
    }
}
