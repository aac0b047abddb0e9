/*
 * Builds VideoJoinBottomMenuView over a VideoJoinInfo of 320×160 clips of length 2000. A
 * java.lang.reflect.Proxy serves as the listener, so each listener call is logged by method name
 * without writing out every method. The first test clicks five buttons, compares the log in order,
 * and then checks the resulting sub-menu mode and the full-screen panel. The second test sets the
 * playing state, replays a configuration change and checks which drawable the full-screen play
 * button shows.
 */
package com.pelvilia.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import com.calnotor.R;
import com.pelvilia.model.videojoin.VideoJoinInfo;
import com.pelvilia.model.videojoin.VideoJoinItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The join screen's bottom menu: playback buttons reach the listener, theme and full screen switch the sub menu. */
@RunWith(RobolectricTestRunner.class)
public class VideoJoinBottomMenuViewTest {

    @Test
    public void buttonsReachTheJoinScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoJoinInfo info = new VideoJoinInfo();
        for (String clip : new String[]{"a.MP4", "b.MP4"}) {
            Bitmap frame = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
            // The same bitmap is passed for both frame arguments.
            info.addVideoJoinItem(new VideoJoinItem(activity, Uri.parse("file:///sdcard/" + clip), 2000, new Size(320, 160), frame, frame));
        }
        VideoJoinBottomMenuView menu = new VideoJoinBottomMenuView(activity);
        menu.setVideoJoinInfo(info);
        activity.setContentView(menu);
        // Idles so layout and any posted setup finish before the listener is attached and buttons
        // are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        menu.setListener((VideoJoinBottomMenuView.VideoJoinBottomMenuViewListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{VideoJoinBottomMenuView.VideoJoinBottomMenuViewListener.class},
                (proxy, method, args) -> {
                    // Arguments after the first are appended in brackets, so a call whose later
                    // arguments are Theme and Close logs as onChangeSubMenuMode[Theme, Close];
                    // calls with a single argument log the bare name.
                    calls.add(method.getName() + (args.length > 1 ? Arrays.toString(Arrays.copyOfRange(args, 1, args.length)) : ""));
                    return null;
                }));

        for (int id : new int[]{R.id.play_button, R.id.prev_video_button, R.id.next_video_button, R.id.theme_button,
                R.id.fullscreen_button}) {
            menu.findViewById(id).performClick();
        }

        // The full-screen click logs two mode changes: Theme is closed first, then Full opens from
        // Close, so each call reports the new mode followed by the old one.
        assertEquals(List.of("onClickPlay", "onClickPrev", "onClickNext", "onChangeSubMenuMode[Theme, Close]",
                "onChangeSubMenuMode[Close, Theme]", "onChangeSubMenuMode[Full, Close]"), calls);
        assertEquals(VideoJoinBottomMenuView.SubMenuMode.Full, menu.getSubMenuMode());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.fullscreen_panel).getVisibility());
    }

    @Test
    public void fullScreenPanelStillShowsPauseAfterRotatingWhilePlaying() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoJoinInfo info = new VideoJoinInfo();
        Bitmap frame = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
        info.addVideoJoinItem(new VideoJoinItem(activity, Uri.parse("file:///sdcard/a.MP4"), 2000, new Size(320, 160), frame, frame));
        VideoJoinBottomMenuView menu = new VideoJoinBottomMenuView(activity);
        menu.setVideoJoinInfo(info);
        activity.setContentView(menu);
        // Playing is set before the configuration change so the test shows whether the rebuilt
        // panel keeps that state.
        menu.setPlayVideo(true);

        // Called directly with the current configuration, as a rotation would deliver it.
        menu.onConfigurationChanged(activity.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();

        ImageView icon = menu.findViewById(R.id.fullscreen_icon_play_button);
        // getCreatedFromResId gives the resource the icon was loaded from; video_join_pose is the
        // one expected while playing.
        assertEquals(R.mipmap.video_join_pose, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
