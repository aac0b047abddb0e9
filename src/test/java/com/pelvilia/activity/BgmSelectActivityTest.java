package com.pelvilia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calnotor.R;
import com.pelvilia.edit.BgmType;
import com.pelvilia.model.Bgm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BgmSelectActivityTest {

    @Test
    public void sampleMusicIsListedAndTheChosenTrackIsReturned() {
        Context context = RuntimeEnvironment.getApplication();
        // as BgmMainState opens it
        Intent intent = new Intent(context, BgmSelectActivity.class)
                .putExtra(BgmType.class.getName(), BgmType.SAMPLE);
        BgmSelectActivity activity = Robolectric.buildActivity(BgmSelectActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.search_layout).getVisibility());
        ListView list = activity.findViewById(R.id.bgm_list);
        assertEquals(8, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        View row = list.getChildAt(2);
        assertEquals("Infinite Sky", ((TextView) row.findViewById(R.id.item_title)).getText().toString());

        row.findViewById(R.id.select_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(BgmType.SAMPLE, result.getSerializableExtra(BgmType.class.getName()));
        Bgm bgm = result.getParcelableExtra(Bgm.class.getName());
        assertEquals(3, bgm.id);
        // the third sample file of the expansion file
        assertEquals(Uri.fromFile(new File(new File(context.getCacheDir(), "obb"), "hash1_infinite_sky_finalmix.m4a")), bgm.uri);
    }
}
