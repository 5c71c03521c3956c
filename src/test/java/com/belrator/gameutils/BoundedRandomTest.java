package com.belrator.gameutils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Tests the shared bounded random numbers.*/
class BoundedRandomTest {

    /** Values fall in [0, n), for a power of two and for any other bound; a bound below 1 gives 0.*/
    @Test
    void boundedIntStaysInItsBound() {
        BoundedRandom random = new BoundedRandom();
        boolean[] seen = new boolean[7];
        for (int i = 0; i < 1000; i++) {
            // 1000 draws over 7 values should reach every one; 8 exercises the power-of-two bound.
            seen[random.boundedInt(7)] = true;
            int value = random.boundedInt(8);
            assertTrue(value >= 0 && value < 8);
        }
        assertArrayEquals(new boolean[] {true, true, true, true, true, true, true}, seen);
        assertEquals(0, random.boundedInt(0));
        assertEquals(0, random.boundedInt(-5));
    }
}
