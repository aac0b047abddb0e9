/*
 * Loads presets from ViewPointGenerator and checks the projection types of presets 8 and 3 and the
 * two view points of preset 8. It then plays those points with a ViewPointPlayer. The second
 * callback records the camera's angle of view for each point it receives, and the third hands
 * control to ViewPointPlayer.continueAnimation. The fourth releases the latch when the run ends,
 * so the test can check where the angle finished.
 */
package com.galvitro.convertlibrary.tween;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galvitro.convertlibrary.tween.values.AnimationInfo;
import com.galvitro.convertlibrary.tween.values.ProjectionType;
import com.galvitro.convertlibrary.tween.values.TimingFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An animation preset from the app's animation file, played view point to view point on the tween clock. */
@RunWith(RobolectricTestRunner.class)
public class ViewPointPlayerTest {

    @Test
    public void presetPlaysThroughItsViewPoints() throws Exception {
        // Presets are looked up by number; 8 is the mirror-ball preset whose first point eases
        // with QUAD_IN.
        ViewPointGenerator generator = ViewPointGenerator.Companion.newInstance(RuntimeEnvironment.getApplication());
        AnimationInfo zoom = generator.getPresetAnimation(8);
        assertEquals(ProjectionType.MIRROR_BALL, zoom.getProjectionType());
        List<ViewPoint> points = zoom.getViewPoints();
        assertEquals(2, points.size());
        assertEquals(TimingFunction.QUAD_IN, points.get(0).getAnimationData().getEasingType());
        assertEquals(ProjectionType.LITTLE_PLANET, generator.getPresetAnimation(3).getProjectionType());

        List<Double> angles = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        ViewPointPlayer player = new ViewPointPlayer(points,
                point -> { },
                point -> angles.add(point.getCameraAngle().getAngleOfView()),
                ViewPointPlayer::continueAnimation,
                done::countDown);
        player.updateDuration(12.5); // ten times the normal speed
        player.animate(0);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // the angle of view runs from the first point's to the last point's
        assertEquals(100.0, angles.get(angles.size() - 1), 1e-6);
        // A first angle below 100 shows that intermediate values were reported before the end.
        assertTrue(angles.get(0) < 100.0);
    }
}
