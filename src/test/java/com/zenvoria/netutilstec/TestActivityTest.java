/*
 * Checks which Lottie frame segments TestActivity's buttons play. Each @Before builds the
 * activity, waits for the animation's composition, makes the drawable visible and pauses
 * Robolectric's choreographer. frames() then advances main-looper time in 16 ms steps and samples
 * view.getFrame() after each step. The assertions read the resulting frame list for each segment's
 * range, its looping and its end.
 */
package com.zenvoria.netutilstec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.airbnb.lottie.LottieAnimationView;
import com.zenvoria.netutilstec.ui.activity.TestActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** Issue 15: TestActivity's Lottie segments on its buttons (frames of res/raw/test_animation.json). */
@RunWith(FreshRunner.class)
public class TestActivityTest {
    private TestActivity activity;
    private LottieAnimationView view;

    /** The app's start (AppStatusListener) fetches the ad config: ApiConfig must read the backend replacement's URL. */
    @BeforeClass
    public static void backend() {
        AppDriver.backend();
    }

    @Before
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class);
        activity = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        view = activity.findViewById(R.id.animation_views);
        // The segment bounds are checked against the loaded composition, so setup waits up to 3000
        // ms for it to be set.
        assertTrue(AppDriver.runUntil(() -> view.getComposition() != null, 3000));
        // The host's window never turns visible (getWindowVisibility() stays GONE), so the drawable is made visible as
        // a device's window does; display frames come only when frames() lets the looper time pass.
        view.getDrawable().setVisible(true, false);
        // While paused, display-frame callbacks run only when looper time advances, one every 16
        // ms, so each sample in frames() follows exactly one frame.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @Test
    public void play2RunsTo112ThenLoops112To202() {
        activity.findViewById(R.id.btn_play2).performClick();
        // 8000 ms gives 500 samples.
        List<Integer> frames = frames(8000);
        // reached is the first sample showing frame 112; samples before it must lie in the first
        // segment, 40 to 112.
        int first = frames.get(0), reached = frames.indexOf(112);
        assertTrue("starts in 40-112: " + frames, first >= 40 && first < 112);
        assertTrue("reaches 112: " + frames, reached > 0);
        for (int f : frames.subList(0, reached)) assertTrue(frames.toString(), f >= 40 && f <= 112);
        boolean wrapped = false;
        for (int i = reached; i < frames.size(); i++) {
            assertTrue(frames.toString(), frames.get(i) >= 112 && frames.get(i) <= 202);
            // A sample lower than its predecessor after frame 112 means the 112–202 segment
            // restarted, which is how looping is detected.
            if (i > reached && frames.get(i) < frames.get(i - 1)) wrapped = true;
        }
        assertTrue("loops back to 112: " + frames, wrapped);
        // The loop keeps the animation running after 8000 ms.
        assertTrue(view.isAnimating());
    }

    @Test
    public void play4EndsHolding216To217() {
        activity.findViewById(R.id.btn_play4).performClick();
        // 2000 ms gives 125 samples, enough to pass frame 216 and finish the short hold segment.
        List<Integer> frames = frames(2000);
        assertTrue(frames.toString(), frames.get(0) >= 202 && frames.get(0) < 216);
        assertTrue(frames.toString(), frames.contains(216));
        // then the hold segment 216-217 has played once and stopped at its end
        assertFalse(view.isAnimating());
        assertEquals(216f, view.getMinFrame(), 0f);
        assertEquals(frames.toString(), 217, view.getFrame());
    }

    /** The frame shown after each 16 ms display frame, for the given looper time. */
    private List<Integer> frames(long millis) {
        List<Integer> frames = new ArrayList<>();
        for (long t = 0; t < millis; t += 16) {
            // idleFor moves the paused looper's clock 16 ms ahead and runs whatever became due,
            // including the choreographer's frame callback.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            frames.add(view.getFrame());
        }
        return frames;
    }
}
