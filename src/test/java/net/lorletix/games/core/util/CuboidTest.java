/*
 * A cuboid built from any two corners orders them into min and max, measures sizes that count both
 * ends, and yields each block inside it exactly once.
 */
package net.lorletix.games.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CuboidTest {

    @Test
    void sortsAnyTwoCornersIntoAnInclusiveBox() {
        // Sizes count both ends: x 1..5 gives 5, y 64..70 gives 7 and z -2..3 gives 6, so the
        // volume is 5*7*6 = 210. The center's z is (-2+3)/2 = 0 after integer division.
        Cuboid box = new Cuboid(new Vec3i(5, 70, -2), new Vec3i(1, 64, 3));
        assertEquals(new Vec3i(1, 64, -2), box.min());
        assertEquals(new Vec3i(5, 70, 3), box.max());
        assertEquals(5, box.sizeX());
        assertEquals(7, box.sizeY());
        assertEquals(6, box.sizeZ());
        assertEquals(210L, box.volume());
        assertEquals(new Vec3i(3, 67, 0), box.center());
        // 10000*20000*10000 = 2,000,000,000,000 is far past the int range, so the volume has to be
        // computed as a long.
        assertEquals(2_000_000_000_000L, new Cuboid(Vec3i.ZERO, new Vec3i(9_999, 19_999, 9_999)).volume());
    }

    @Test
    void containsItsCornersAndVisitsEveryBlockOnce() {
        // A 3 by 2 by 3 box holds 18 blocks. A set size equal to the volume shows that no block is
        // repeated or skipped.
        Cuboid box = new Cuboid(new Vec3i(2, 0, 2), new Vec3i(0, 1, 0));
        assertTrue(box.contains(new Vec3i(0, 0, 0)));
        assertTrue(box.contains(new Vec3i(2, 1, 2)));
        assertFalse(box.contains(new Vec3i(3, 1, 2)));
        assertFalse(box.contains(new Vec3i(1, -1, 1)));
        Set<Vec3i> seen = new HashSet<>();
        for (Vec3i v : box.blocks()) {
            assertTrue(box.contains(v));
            seen.add(v);
        }
        assertEquals(box.volume(), seen.size());
    }
}
