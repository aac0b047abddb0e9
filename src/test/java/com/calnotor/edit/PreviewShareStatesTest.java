package com.calnotor.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;

import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.jalnevo.opengl.ShadowHostGl;
import com.jalnevo.opengl.ShadowHostGlSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

/** Preview, then save and share: the edited image written to the gallery and sent on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowHostGl.class, ShadowHostGlSurfaceView.class})
public class PreviewShareStatesTest {

    static void share(EditMainActivity2 activity, int titleIndex) throws Exception {
        StampTextStatesTest.tap(activity, R.id.write_btn);
        assertSame(PreviewEditState.getInstance(), activity.getState());
        StampTextStatesTest.tap(activity, R.id.edit_top_share_button);
        assertSame(ShareEditState.getInstance(), activity.getState());
        Thread.sleep(610);
        ((ViewGroup) activity.findViewById(R.id.id_share_menu)).getChildAt(titleIndex)
                .findViewById(R.id.share_button).performClick();
    }

    @Test
    public void previewThenOthersSharesTheSavedImage() throws Exception {
        EditMainActivity2 activity = EditScreen.open();
        share(activity, 5);   // "Others"
        EditScreen.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = activity.getContentResolver().openInputStream(saved)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        assertEquals("image/jpeg", bounds.outMimeType);
        assertTrue(bounds.outWidth > 0);
        // the edit is kept in the edit history
        assertNotNull(activity.getMediaEditEntry());
    }
}
