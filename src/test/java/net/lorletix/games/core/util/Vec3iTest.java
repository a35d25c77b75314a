/*
 * Covers quarter-turn rotation about the Y axis, and checks that parse reads back what toString
 * writes.
 */
package net.lorletix.games.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class Vec3iTest {

    @Test
    void rotatesQuarterTurnsAroundY() {
        Vec3i v = new Vec3i(1, 2, 3);
        // One turn maps (x, z) to (-z, x), so (1, 3) becomes (-3, 1). Negative turns wrap: -1
        // equals 3, and 4 is a full circle.
        assertEquals(new Vec3i(-3, 2, 1), v.rotate(1));
        assertEquals(new Vec3i(-1, 2, -3), v.rotate(2));
        assertEquals(v.rotate(3), v.rotate(-1));
        assertEquals(v, v.rotate(4));
        assertEquals(v, v.rotate(1).rotate(-1));
    }

    @Test
    void parsesWhatToStringWrites() {
        Vec3i v = new Vec3i(-12, 64, 7);
        assertEquals(v, Vec3i.parse(v.toString()));
        // Spaces around the parts are ignored. Anything other than exactly three integers gives
        // null.
        assertEquals(new Vec3i(0, 100, 0), Vec3i.parse(" 0, 100 ,0 "));
        assertNull(Vec3i.parse("null"));
        assertNull(Vec3i.parse("[1, 2]"));
        assertNull(Vec3i.parse("1,2"));
        assertNull(Vec3i.parse("a,b,c"));
    }
}
