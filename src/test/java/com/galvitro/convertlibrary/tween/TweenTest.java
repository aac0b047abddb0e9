/*
 * Drives Tween operations from 10 to 30 and records each tweened value through one Recorder, which
 * serves as both update and complete listener. start adds the operation while the tween is paused
 * and resumes it afterwards. The tests then wait on latches, and they also call the easing
 * functions directly with arguments (time, start, change, duration).
 */
package com.galvitro.convertlibrary.tween;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitro.convertlibrary.tween.values.TimingFunction;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The tween engine: operations run on the shared clock with their easing, end on the end value, or drop when invalidated. */
public class TweenTest {

    /**
     * The values list is a CopyOnWriteArrayList so the test can read it while tween callbacks may
     * still add to it. completions counts onComplete calls, so a repeated completion would show.
     */
    private static class Recorder implements Tween.OnUpdateListener, Tween.OnCompleteListener {
        final List<Double> values = new CopyOnWriteArrayList<>();
        final CountDownLatch completed = new CountDownLatch(1);
        int completions;

        @Override public void onUpdate(TweenPeriod period) { values.add(period.getTweenedValue()); }

        @Override public void onComplete(TweenPeriod period) { completions++; completed.countDown(); }
    }

    private static TweenOperation start(Recorder recorder, double duration, TimingFunction easing) {
        Tween tween = Tween.Companion.newInstance();
        tween.pause();
        // The period's start time is read from the tween's own clock while the tween is paused.
        TweenPeriod period = new TweenPeriod(10.0, 30.0, duration, tween.getTimeOffset(), 0.0, 0.0);
        TweenOperation operation = tween.addTweenOperation(new TweenOperation(period, recorder, recorder, recorder, easing));
        tween.resume();
        return operation;
    }

    @Test
    public void operationEasesToItsEndValueAndCompletesOnce() throws Exception {
        Recorder recorder = new Recorder();
        start(recorder, 0.2, TimingFunction.QUAD_IN);
        assertTrue(recorder.completed.await(5, TimeUnit.SECONDS));
        List<Double> values = recorder.values;
        assertEquals(30.0, values.get(values.size() - 1), 0);
        for (int i = 1; i < values.size(); i++) assertTrue(values.get(i) >= values.get(i - 1));
        // ease-in: the first half of the time covers a quarter of the way
        assertTrue(values.get(values.size() / 2) < 20.0);
        // The extra 100 ms gives a second onComplete, if one were sent, time to arrive before the
        // count is checked.
        Thread.sleep(100);
        assertEquals(1, recorder.completions);
    }

    @Test
    public void invalidatedOperationDropsWithoutCompleting() throws Exception {
        Recorder recorder = new Recorder();
        TweenOperation operation = start(recorder, 5.0, TimingFunction.LINEAR);
        CountDownLatch dropped = new CountDownLatch(1);
        operation.setInvalidationListener(dropped::countDown);
        // The wait is no longer than the operation's 5 s duration. A completion count of 0 shows
        // that an invalidated operation does not call onComplete.
        assertTrue(dropped.await(5, TimeUnit.SECONDS));
        assertEquals(0, recorder.completions);
    }

    @Test
    public void easingCurves() {
        // With QUAD_IN at half time, 10 + 20 × 0.5² = 15. QUAD_OUT mirrors this to 10 + 20 × (1 −
        // 0.25) = 25, and QUAD_IN_OUT sits at the midpoint, 20.
        assertEquals(15.0, TimingFunction.QUAD_IN.run(0.5, 10, 20, 1), 1e-9);
        assertEquals(25.0, TimingFunction.QUAD_OUT.run(0.5, 10, 20, 1), 1e-9);
        assertEquals(20.0, TimingFunction.QUAD_IN_OUT.run(0.5, 10, 20, 1), 1e-9);
        assertEquals(30.0, TimingFunction.BOUNCE_OUT.run(1, 10, 20, 1), 1e-9);
        assertTrue(TimingFunction.BACK_IN.run(0.2, 10, 20, 1) < 10); // backs up first
        assertEquals(30.0, TimingFunction.LINEAR.run(0, 10, 20, 0), 0); // no duration: at the end
        // getFromValue matches the lowercase name, and null falls back to LINEAR.
        assertEquals(TimingFunction.EXPO_IN_OUT, TimingFunction.Companion.getFromValue("expo_in_out"));
        assertEquals(TimingFunction.LINEAR, TimingFunction.Companion.getFromValue(null));
    }
}
