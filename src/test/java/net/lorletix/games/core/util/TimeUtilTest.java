/*
 * Covers duration parsing from config strings, conversion to game ticks, and the clock and text
 * formats shown to players.
 */
package net.lorletix.games.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class TimeUtilTest {

    @Test
    void parsesConfigDurations() {
        assertEquals(Duration.ofSeconds(30), TimeUtil.parse("30s"));
        // A bare number counts as seconds.
        assertEquals(Duration.ofSeconds(30), TimeUtil.parse("30"));
        assertEquals(Duration.ofMinutes(5), TimeUtil.parse("5m"));
        assertEquals(Duration.ofMinutes(90), TimeUtil.parse("1h30m"));
        // Units may be chained with or without spaces, so 1h30m is 90 minutes.
        assertEquals(Duration.ofMinutes(90), TimeUtil.parse("1h 30m"));
        assertEquals(Duration.ofMillis(1200), TimeUtil.parse("1200ms"));
        assertEquals(Duration.ofMillis(1500), TimeUtil.parse("1.5s"));
        assertEquals(Duration.ZERO, TimeUtil.parse("0"));
    }

    @Test
    void refusesWhatIsNotADuration() {
        assertNull(TimeUtil.parse(null));
        assertNull(TimeUtil.parse("null"));
        assertNull(TimeUtil.parse(""));
        // Spelled-out units and negative values are refused, and parseOr falls back to its default
        // on anything parse rejects.
        assertNull(TimeUtil.parse("5 minutes"));
        assertNull(TimeUtil.parse("-5s"));
        assertEquals(Duration.ofSeconds(10), TimeUtil.parseOr("null", Duration.ofSeconds(10)));
    }

    @Test
    void convertsToTicks() {
        // 20 ticks per second, so 1200 ms is 24 ticks. For a huge duration, ticksInt clamps to
        // Integer.MAX_VALUE instead of wrapping.
        assertEquals(20L, TimeUtil.ticks(Duration.ofSeconds(1)));
        assertEquals(24, TimeUtil.ticksInt(Duration.ofMillis(1200)));
        assertEquals(Integer.MAX_VALUE, TimeUtil.ticksInt(Duration.ofDays(10_000)));
    }

    @Test
    void formatsForPlayers() {
        assertEquals("01:05", TimeUtil.clock(Duration.ofSeconds(65)));
        // Hours appear only when nonzero and are not padded, and negatives clamp to 00:00.
        // formatMillis shows 65120 ms as 1 minute, 05 seconds and 120 ms.
        assertEquals("1:02:05", TimeUtil.clock(Duration.ofSeconds(3725)));
        assertEquals("00:00", TimeUtil.clock(Duration.ofSeconds(-3)));
        assertEquals("1h 30m", TimeUtil.format(Duration.ofMinutes(90)));
        assertEquals("5m 20s", TimeUtil.format(Duration.ofSeconds(320)));
        assertEquals("0s", TimeUtil.format(Duration.ZERO));
        assertEquals("12.345s", TimeUtil.formatMillis(12_345));
        assertEquals("1:05.120", TimeUtil.formatMillis(65_120));
    }
}
