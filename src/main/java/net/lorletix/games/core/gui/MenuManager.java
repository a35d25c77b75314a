package net.lorletix.games.core.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.lorletix.games.core.task.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Gestisce i menu aperti: blocca i clic mentre un menu è aperto, esegue le
 * azioni dei {@link Menu.Button} e ricalcola periodicamente i menu che si
 * auto-aggiornano.
 */
public final class MenuManager implements Listener {

    private final Scheduler scheduler;
    private final Map<UUID, Menu> open = new ConcurrentHashMap<>();

    public MenuManager(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void start() {
        // Ogni 10 tick (0,5s) ricalcola i menu aperti che lo chiedono.
        scheduler.repeating(10L, () -> {
            for (Map.Entry<UUID, Menu> entry : open.entrySet()) {
                Menu menu = entry.getValue();
                if (menu.refreshTicks() <= 0) continue;
                menu.rebuild();
            }
        });
    }

    /** Apre il menu al giocatore e lo registra come "aperto". */
    public void open(Player player, Menu menu) {
        MenuHolder holder = new MenuHolder(menu);
        menu.createInventory(holder);
        // Built (as the refresh loop does) and drawn before opening so the player's first view is
        // already filled.
        if (menu.refreshTicks() > 0) menu.rebuild();
        else menu.draw();
        // Registrato dopo l'apertura: la chiusura del menu precedente non deve toglierlo.
        player.openInventory(menu.inventory());
        open.put(player.getUniqueId(), menu);
    }

    /** Menu attualmente aperto dal giocatore, se è uno dei nostri. */
    public Menu current(Player player) {
        return open.get(player.getUniqueId());
    }

    /** Chiude ogni menu aperto. */
    public void closeAll() {
        // closeInventory fires onClose, which removes entries while this loop runs; the clear
        // afterwards also drops players who are offline.
        for (UUID uuid : open.keySet()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) player.closeInventory();
        }
        open.clear();
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder)) return;
        // Cancelled before any other check, so clicks in the player's own inventory, including
        // shift-clicks that would move items into the menu, are blocked too.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (event.getClickedInventory() == null) return;
        // Solo clic sull'inventario del menu, non sull'inventario del giocatore.
        if (!event.getClickedInventory().equals(event.getInventory())) return;

        Menu menu = holder.menu();
        // getSlot is the index inside the clicked inventory, which the check above limits to the
        // menu, so it matches Menu's slot numbering.
        Menu.Button button = menu.button(event.getSlot());
        if (button == null || button.action() == null) return;

        Menu.ClickKind kind = switch (event.getClick()) {
            // A double click counts as a left click.
            case LEFT, DOUBLE_CLICK -> Menu.ClickKind.LEFT;
            case RIGHT -> Menu.ClickKind.RIGHT;
            case SHIFT_LEFT -> Menu.ClickKind.SHIFT_LEFT;
            case SHIFT_RIGHT -> Menu.ClickKind.SHIFT_RIGHT;
            case MIDDLE -> Menu.ClickKind.MIDDLE;
            default -> Menu.ClickKind.OTHER;
        };
        try {
            button.action().accept(new Menu.Click(player, menu, event.getSlot(), kind));
        } catch (Exception ex) {
            // The menu is closed before the exception is rethrown so the player is not left inside
            // a menu whose action failed; closeAfter is then not reached.
            player.closeInventory();
            throw ex;
        }
        if (button.closeAfter()) player.closeInventory();
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        // Every drag is cancelled while the top inventory is a menu, even one that touches only
        // the player's own slots.
        if (event.getInventory().getHolder() instanceof MenuHolder) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onMove(InventoryMoveItemEvent event) {
        // Blocks hoppers and similar blocks from moving items into or out of a menu inventory.
        if (event.getDestination().getHolder() instanceof MenuHolder
                || event.getSource().getHolder() instanceof MenuHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        HumanEntity who = event.getPlayer();
        // The entry is removed on any inventory close, and handler exceptions are logged and not
        // rethrown so the close always completes.
        Menu menu = open.remove(who.getUniqueId());
        if (menu != null && menu.closeHandler() != null) {
            try {
                menu.closeHandler().run();
            } catch (Exception ex) {
                Bukkit.getLogger().log(Level.WARNING, "Menu close handler failed for " + who.getName(), ex);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removes the entry without running the close handler.
        open.remove(event.getPlayer().getUniqueId());
    }
}
