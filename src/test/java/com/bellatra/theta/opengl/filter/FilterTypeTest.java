/*
 * Checks that the GEMINI constant builds a curve filter from its named curve file after the shader
 * assets are copied to local storage, and that it caches that filter. It also checks that MONO
 * maps to a different filter class and that perse maps an integer code to its constant.
 */
package com.bellatra.theta.opengl.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.calnotor.utils.AssetFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterTypeTest {

    @Test
    public void movieFilterOfACurveTypeLoadsItsFileOnce() throws Exception {
        AssetFileUtil.moveAssetFilesToLocal(RuntimeEnvironment.getApplication(), "shader");

        Filter filter = FilterType.GEMINI.getFilter();

        assertTrue(filter instanceof ACVFilter);
        assertEquals("Process.acv", ((ACVFilter) filter).getAcvFile());
        // assertSame rather than assertEquals, so a second getFilter call must return the very
        // same instance and not build it again.
        assertSame(filter, FilterType.GEMINI.getFilter());
        assertTrue(FilterType.MONO.getFilter() instanceof Pyxis);
        assertEquals(FilterType.PERSEUS, FilterType.perse(23));
    }
}
