/*
 * Covers the two ways an item is written in config. One is a short string of a material plus an
 * optional amount or amount range. The other is a map with a name, lore, enchants, an unbreakable
 * flag, an amount range and potion effects.
 */
package net.lorletix.games.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ItemSpecTest {

    @Test
    void readsTheShortForm() {
        // Only the last colon-separated part is read as an amount, so a namespaced id keeps its
        // own colon. With no amount, the amount is 1.
        ItemSpec arrows = ItemSpec.fromString("ARROW:8");
        assertEquals("ARROW", arrows.material());
        assertEquals(8, arrows.amount());
        assertEquals(1, ItemSpec.fromString("WOODEN_SWORD").amount());
        assertEquals("AIR", ItemSpec.fromString("AIR").material());
        ItemSpec custom = ItemSpec.fromString("oraxen:ruby_sword:2");
        assertEquals("oraxen:ruby_sword", custom.material());
        assertEquals(2, custom.amount());
        // A dash between two numbers gives a range, here 2 to 5.
        assertArrayEquals(new int[]{2, 5}, ItemSpec.fromString("GOLD_INGOT:2-5").amountRange());
        // parse keeps a placeholder material as written, while fromString rejects a name that is
        // not a material. parse returns null for null and for a number.
        assertEquals("%team%_WOOL", ItemSpec.parse("%team%_WOOL").material());
        assertNull(ItemSpec.fromString("NOT_A_MATERIAL"));
        assertNull(ItemSpec.parse(null));
        assertNull(ItemSpec.parse(42));
    }

    @Test
    void readsTheMapForm() {
        Map<String, Object> raw = new LinkedHashMap<>();
        raw.put("material", "DIAMOND_SWORD");
        raw.put("amount", 2);
        raw.put("name", "&bBlade");
        // A single lore string comes back as a one-element list.
        raw.put("lore", "&7one line");
        raw.put("enchants", Map.of("sharpness", 3));
        raw.put("unbreakable", true);
        raw.put("amount-range", List.of(1, 3));
        // Each effect map is flattened to type:duration:amplifier, here speed:10s:1.
        raw.put("effects", List.of(Map.of("type", "speed", "duration", "10s", "amplifier", 1)));
        ItemSpec spec = ItemSpec.parse(raw);
        assertEquals("DIAMOND_SWORD", spec.material());
        assertEquals(2, spec.amount());
        assertEquals("&bBlade", spec.name());
        assertEquals(List.of("&7one line"), spec.lore());
        assertEquals(Map.of("sharpness", 3), spec.enchants());
        assertEquals(true, spec.unbreakable());
        assertArrayEquals(new int[]{1, 3}, spec.amountRange());
        assertEquals(List.of("speed:10s:1"), spec.potionEffects());
        // "type" works in place of "material". Enchants may be a list of name:level entries, where
        // a missing level counts as 1.
        assertEquals(Map.of("sharpness", 2, "unbreaking", 1),
                ItemSpec.parse(Map.of("type", "IRON_AXE", "enchants", List.of("sharpness:2", "unbreaking"))).enchants());
        // With neither a material nor a type there is no item.
        assertNull(ItemSpec.parse(Map.of("amount", 3)));
    }
}
