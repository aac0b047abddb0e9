/*
 * Checks on Robolectric that fixed resource ids still reach the resources they should. Three raw
 * shader files are loaded through GLESutil.loadShader and must each contain a known declaration.
 * Two app_name strings from different packages must match, and an integer resource must read 0.
 */
package api.ricoh.sv_glcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The hand-held R classes' fixed ids reach the resources public.xml pins to them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that loads the native libraries
public class PinnedResourceIdsTest {

    @Test
    public void handHeldIdsOpenTheirShadersAndStrings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // Each shader check looks for one declaration, so an id that opens a different shader
        // fails even though the load succeeds.
        assertTrue(GLESutil.loadShader(context, R.raw.sphereview_vsh).contains("attribute vec4 a_Position;"));
        assertTrue(GLESutil.loadShader(context, api.ricoh.sv_image_editor.R.raw.blend_fsh).contains("uniform sampler2D sourceTexture;"));
        assertTrue(GLESutil.loadShader(context, api.ricoh.sv_image_editor.R.raw.blurable_filter_fsh).contains("uniform vec4 maskColor;"));
        // The two app_name ids are separate fields, and equal text shows that both reach strings
        // with the same value.
        assertEquals(context.getString(com.calnotor.R.string.app_name),
                context.getString(com.galvitro.thetaexiflibrary.R.string.app_name));
        assertEquals(0, context.getResources().getInteger(R.integer.api_ricoh_success));
    }
}
