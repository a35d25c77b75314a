package net.lorletix.games.core.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.core.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Buttons are kept per slot and only reach the inventory through draw(), so changing buttons alone
 * does not change what the player sees.
 */
public final class Menu {

    /**
     * Cosa è successo sul clic: chi, su quale menu, dove, e col
     * bottone premuto.
     */
    public record Click(Player player, Menu menu, int slot, ClickKind kind) {}

    public enum ClickKind { LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, MIDDLE, OTHER }

    /**
     * Un pulsante: icona, azione opzionale e se deve chiudere il
     * menu dopo l'uso. Gli elementi "solo estetici" hanno
     * {@code action == null} e non reagiscono ai clic.
     */
    public record Button(ItemStack icon, Consumer<Click> action, boolean closeAfter) {
        public static Button of(ItemStack icon, Consumer<Click> action) {
            return new Button(icon, action, false);
        }
        public static Button display(ItemStack icon) {
            return new Button(icon, null, false);
        }
    }

    private final String id;
    private final Component title;
    private final int rows;
    private final Map<Integer, Button> buttons = new HashMap<>();
    /** Cosa c'è realmente nell'inventario: serve per ridisegnare solo ciò che cambia. */
    private final Map<Integer, ItemStack> drawn = new HashMap<>();

    private Inventory inventory;
    private Consumer<Menu> refresher;
    private Runnable onClose;
    private int refreshTicks = 0;
    private Object payload;

    public Menu(String id, String rawTitle, int rows) {
        this.id = id;
        this.title = Text.of(rawTitle);
        // Rows are clamped to 1..6, so size() is 9 to 54; e.g. rows 0 becomes 1 and rows 8 becomes
        // 6.
        this.rows = Math.max(1, Math.min(6, rows));
    }

    public String id() { return id; }
    public int rows() { return rows; }
    public int size() { return rows * 9; }
    public Inventory inventory() { return inventory; }
    public int refreshTicks() { return refreshTicks; }
    public Runnable closeHandler() { return onClose; }

    /** Un dato libero dell'app appeso al menu. */
    @SuppressWarnings("unchecked")
    public <T> T payload() { return (T) payload; }
    public Menu payload(Object value) { this.payload = value; return this; }

    /**
     * Ricalcola periodicamente il menu mentre è aperto: qui si piazzano
     * i pulsanti per lo stato corrente. {@code ticks = 0} lo disattiva.
     */
    public Menu refreshEvery(int ticks, Consumer<Menu> action) {
        // Negative ticks become 0. A positive value only turns refreshing on; MenuManager's shared
        // loop decides how often rebuild runs.
        this.refreshTicks = Math.max(0, ticks);
        this.refresher = action;
        return this;
    }

    public Menu onClose(Runnable action) {
        this.onClose = action;
        return this;
    }

    public Menu set(int slot, Button button) {
        // Out-of-range slots are ignored without notice, so a button past size() never appears.
        if (slot < 0 || slot >= size()) return this;
        buttons.put(slot, button);
        return this;
    }

    public Menu set(int slot, ItemStack icon, Consumer<Click> action) {
        return set(slot, Button.of(icon, action));
    }

    public Menu display(int slot, ItemStack icon) {
        return set(slot, Button.display(icon));
    }

    public Menu clear() {
        buttons.clear();
        return this;
    }

    /** Riempie ogni slot libero con vetri/pannelli anonimi: il menu non sembra vuoto. */
    public Menu filler(Material material) {
        // Only slots without a button are filled, so call this after placing the real buttons; a
        // later set overwrites a pane.
        if (material == null || material == Material.AIR) return this;
        ItemStack pane = ItemBuilder.of(material).name(" ").hideAll().build();
        for (int slot = 0; slot < size(); slot++) {
            if (!buttons.containsKey(slot)) display(slot, pane);
        }
        return this;
    }

    /** Mette una cornice dei materiali dati attorno al menu (bordo), lasciando il centro libero. */
    public Menu border(Material material) {
        if (material == null || material == Material.AIR) return this;
        ItemStack pane = ItemBuilder.of(material).name(" ").hideAll().build();
        for (int slot = 0; slot < size(); slot++) {
            int row = slot / 9;
            int column = slot % 9;
            // With one or two rows every slot is an edge, so the whole menu becomes border.
            boolean edge = row == 0 || row == rows - 1 || column == 0 || column == 8;
            if (edge && !buttons.containsKey(slot)) display(slot, pane);
        }
        return this;
    }

    /** Gli slot del riquadro interno, senza toccare la cornice. */
    public static List<Integer> innerSlots(int rows) {
        List<Integer> slots = new ArrayList<>();
        // Row 0, row rows-1 and columns 0 and 8 are skipped; e.g. rows 3 gives slots 10 to 16, and
        // rows 2 or fewer gives an empty list.
        for (int row = 1; row < rows - 1; row++) {
            for (int column = 1; column <= 7; column++) slots.add(row * 9 + column);
        }
        return slots;
    }

    Button button(int slot) {
        return buttons.get(slot);
    }

    void createInventory(MenuHolder holder) {
        // Each call replaces the inventory; it must run before draw, which does nothing while the
        // inventory is null.
        this.inventory = Bukkit.createInventory(holder, size(), title);
    }

    /**
     * Allinea l'inventario ai pulsanti: gli slot già a posto vengono
     * lasciati stare, così l'aggiornamento periodico non "lampeggia".
     */
    void draw() {
        if (inventory == null) return;
        for (int slot = 0; slot < size(); slot++) {
            Button button = buttons.get(slot);
            ItemStack want = button == null ? null : button.icon();
            // The comparison is against the copy last written into drawn, not against the current
            // inventory contents.
            ItemStack have = drawn.get(slot);
            if (want == null && have == null) continue;
            // Amount is compared separately because isSimilar does not look at stack size.
            if (want != null && want.isSimilar(have) && want.getAmount() == have.getAmount()) continue;
            inventory.setItem(slot, want);
            // A clone is stored so that later edits to the button's icon object still count as a
            // change on the next draw.
            drawn.put(slot, want == null ? null : want.clone());
        }
    }

    /** Ricalcola ora il menu (senza aspettare il tick), se ha un refresher. */
    public void rebuild() {
        if (refresher != null) {
            // Buttons are wiped before the refresher runs, so it must place every button again,
            // including filler and border panes.
            buttons.clear();
            refresher.accept(this);
        }
        draw();
    }
}
