/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.block;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A block with an inventory; the inventory is the world's one at that position (live). */
public class Container extends BlockState implements InventoryHolder {
    public Container(Block block) {
        super(block);
    }

    /** Slots of a container material, 0 for other materials. */
    static int sizeOf(Material type) {
        String name = type.name();
        if (name.endsWith("SHULKER_BOX")) return 27;
        return switch (type) {
            case CHEST, TRAPPED_CHEST, BARREL -> 27;
            case DISPENSER, DROPPER -> 9;
            case HOPPER, BREWING_STAND -> 5;
            case FURNACE, BLAST_FURNACE, SMOKER -> 3;
            default -> 0;
        };
    }

    @Override
    public Inventory getInventory() {
        Block block = getBlock();
        return block.getWorld().blockInventory(block.getX(), block.getY(), block.getZ(),
                () -> new Inventory(this, sizeOf(getType()), Component.text(title(getType()))));
    }

    /** "TRAPPED_CHEST" -> "Trapped Chest". */
    private static String title(Material type) {
        StringBuilder out = new StringBuilder();
        for (String word : type.name().split("_")) {
            if (!out.isEmpty()) out.append(' ');
            out.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }
}
