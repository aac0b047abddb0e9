/*
 * Checks halfway interpolation: 0 to 1 gives 0.5, and 179° to −179° meets at ±π, across the 2° gap
 * rather than through 0.
 */
package com.galvitro.convertlibrary.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TilterTest {

    @Test
    public void interpolatesTheShorterWayRound() {
        assertEquals(0.5, Tilter.interpolationByEulerAng(0.0, 1.0, 0.5), 1e-9);
        double nearPi = Math.toRadians(179);
        assertEquals(Math.PI, Math.abs(Tilter.interpolationByEulerAng(nearPi, -nearPi, 0.5)), 1e-9);
    }
}
