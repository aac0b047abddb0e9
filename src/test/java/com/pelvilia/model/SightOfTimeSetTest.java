/*
 * Checks SightOfTimeSet, the time-keyed list of view positions. It covers how addTime thins runs
 * of equal views and places an inserted keyframe, how getSightOfTime interpolates yaw between
 * keyframes and holds it after the last one, and that the view read back keeps its vertical
 * position. Each test builds its own set with the same projection arguments.
 */
package com.pelvilia.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.bellatra.theta.opengl.model.SightPosition;
import com.calnotor.model.Projection;

import org.junit.Test;

/** The view path recorded by the manual video crop. */
public class SightOfTimeSetTest {

    /**
     * Only yaw is set, so two sights built with the same yaw count as equal views in the tests
     * below.
     */
    private static SightPosition sight(float yaw) {
        SightPosition sight = new SightPosition();
        sight.setYaw(yaw);
        return sight;
    }

    @Test
    public void recordingKeepsFirstAndLatestOfARunOfEqualViews() {
        SightOfTimeSet set = new SightOfTimeSet(Projection.ProjectionType.RECTILINEAR, false);
        // An empty set with no initial view gives null.
        assertNull(set.getSightOfTime(0));
        set.addTime(0, sight(10), null);
        set.addTime(100, sight(10), null);
        set.addTime(200, sight(10), null);
        set.addTime(300, sight(20), null);
        set.addTime(400, sight(20), null);
        // Of the equal views at 0, 100 and 200, the first and the latest stay and 100 is dropped.
        // The run at 300 and 400 keeps both, since it is only two long.
        assertArrayEquals(new long[]{0, 200, 300, 400}, set.getTimeList());

        // an inserted keyframe goes to its place in time; deleting by time removes it again
        set.addTime(250, sight(90), null, true);
        assertArrayEquals(new long[]{0, 200, 250, 300, 400}, set.getTimeList());
        assertEquals(3, set.getIndex(250));
        set.deleteSightOfTime(250);
        assertArrayEquals(new long[]{0, 200, 300, 400}, set.getTimeList());
        // After the delete, the latest recorded time is again the one from the last addTime of the
        // run.
        assertEquals(400, set.getLastRecordedTime());
    }

    @Test
    public void viewsBetweenKeyframesAreInterpolatedTheShortWayRound() {
        SightOfTimeSet set = new SightOfTimeSet(Projection.ProjectionType.RECTILINEAR, false);
        set.setInitSightOfTime(sight(300), null);
        set.addTime(1000, sight(350), null);
        set.addTime(2000, sight(10), null);

        // From 350 to 10 the short way is +20 degrees; halfway adds 10, and 360 wraps to 0.
        assertEquals(0f, set.getSightOfTime(1500).yaw, 0.001f);      // 350 -> 10 passes 0, not 180
        // Halfway between 300 at time 0 and 350 at time 1000.
        assertEquals(325f, set.getSightOfTime(500).yaw, 0.001f);     // from the initial view at time 0
        SightOfTime last = set.getSightOfTime(1000);
        assertSame(last, set.getSightOfTime(1000));                   // a keyframe is returned as it is
        assertEquals(10f, set.getSightOfTime(5000).yaw, 0.001f);     // after the last keyframe it holds
    }

    @Test
    public void theReadViewKeepsTheRecordedVerticalPosition() {
        SightOfTimeSet set = new SightOfTimeSet(Projection.ProjectionType.RECTILINEAR, false);
        SightPosition low = sight(10);
        low.setPosY(-0.2f);
        set.addTime(0, low, null);
        set.setCurrentTime(0);
        assertEquals(-0.2f, set.getSightPosition(0).getPosY(), 0.001f);
    }
}
