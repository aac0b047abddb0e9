/*
 * Tests ViewPointPlayer on view points that differ only in x rotation and angle of view. One test
 * plays two points to completion on the tween clock. It records each reported angle of view and
 * checks the last one and the range. Another checks that the total duration adds the delay of each
 * point that starts a segment and ignores the final point's delay. Two more check that the easing
 * type survives saving to and loading from JSON under "EasingType".
 */
package com.calnotor.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitro.convertlibrary.tween.values.TimingFunction;
import com.jalnevo.util.Vector2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** View-point animation: the player tweens from one point to the next on the tween clock. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.calnotor.CalnoTorApplication.class)
public class ViewPointPlayerTest {

    /**
     * Every other constructor argument is fixed, including linear timing and the short direction,
     * so the angle of view changes linearly between points.
     */
    private static ViewPoint point(double x, double aov) {
        return new ViewPoint(0, 0, new Vector2(x, 0), aov, 0.3f, TimingFunction.LINEAR,
                ViewPoint.AnimationDirection.kDirectionShort, null);
    }

    @Test
    public void playsFromTheFirstPointToTheLastAndCompletes() throws Exception {
        List<ViewPoint> points = Arrays.asList(point(0, 60), point(1, 90));
        final List<Double> aovs = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The second callback records each angle under a lock because the tween thread writes the
        // list while the test thread reads it later; the third calls continueAnimation at once so
        // the player never waits; the last counts down the latch on completion.
        ViewPointPlayer player = new ViewPointPlayer(points,
                viewPoint -> { },
                viewPoint -> { synchronized (aovs) { aovs.add(viewPoint.angleOfView); } },
                p -> p.continueAnimation(),
                done::countDown);
        player.animate();
        // Checked straight after animate: the player reports itself running before any tween step
        // has had time to finish.
        assertFalse(player.isStoppedAnimation());

        // The 10-second bound turns a stalled player into a failure instead of a hang.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Polls up to 100 times at 10 ms, about one second, for the stopped flag that is set just
        // after completion.
        for (int i = 0; i < 100 && !player.isStoppedAnimation(); i++) {
            Thread.sleep(10);       // the tween thread clears its operation just after the completion callback
        }
        assertTrue(player.isStoppedAnimation());
        synchronized (aovs) {
            // With linear easing from 60 to 90, the last value must be the second point's 90 and
            // every value must lie in [60, 90], within 1e-6.
            assertEquals(90.0, aovs.get(aovs.size() - 1), 1e-6);
            for (double aov : aovs) {
                assertTrue(aov >= 60.0 - 1e-6 && aov <= 90.0 + 1e-6);
            }
        }
    }

    @Test
    public void durationCountsTheDelayOfEachSegmentsStartPoint() {
        List<ViewPoint> points = Arrays.asList(point(0, 60), point(1, 90), point(2, 60));
        ViewPointPlayer player = new ViewPointPlayer(points, p -> { }, p -> { }, p -> { }, () -> { });
        // A baseline taken before any delay is changed; the result must be recomputed from the
        // current delayTime values on each call.
        double moves = player.getAnimationDuration();
        points.get(0).delayTime = 2.0;   // the first segment waits this long before it moves
        points.get(2).delayTime = 5.0;   // the last point starts no segment
        // Three points form two segments, which start at points 0 and 1, so point 0's 2.0 is added
        // and point 2's 5.0 is not: if the baseline is D, the result is D + 2.0.
        assertEquals(moves + 2.0, player.getAnimationDuration(), 1e-9);
    }

    @Test
    public void aQuadOutPointIsSavedAsQuadOut() throws Exception {
        ViewPoint quadOut = point(0, 60);
        quadOut.easingType = TimingFunction.QUAD_OUT;
        // The enum is saved as the lower-case name "quad_out".
        assertEquals("quad_out", quadOut.getJSONObject().getString("EasingType"));
    }

    @Test
    public void aQuadInPointLoadsAsQuadIn() throws Exception {
        ViewPoint loaded = point(0, 60);
        // An object holding only "EasingType" is loaded, so the easing type can be read without
        // the other keys.
        loaded.setJSONObject(new JSONObject().put("EasingType", "quad_in"));
        assertEquals(TimingFunction.QUAD_IN, loaded.easingType);
    }
}
