package com.pelvilia.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device rule the video editor checks before a save: long full-size exports are refused on the listed device. */
@RunWith(RobolectricTestRunner.class)
public class ExporterBlackListUtilTest {

    @Test
    public void onlyLongFullSizeExportsOnTheListedDeviceAreRefused() {
        ExporterBlackListUtil rule = new ExporterBlackListUtil();
        assertFalse(rule.canExport("Nexus 5", 19, 1920, 960, 30, 1_200_001));
        assertTrue(rule.canExport("Nexus 5", 19, 1920, 960, 30, 1_200_000));
        assertTrue(rule.canExport("Nexus 5", 19, 1919, 960, 30, 1_200_001));
        assertTrue(rule.canExport("Nexus 5", 21, 1920, 960, 30, 1_200_001));
        assertTrue(rule.canExport("Pixel 8", 19, 3840, 1920, 30, 3_600_000));
    }
}
