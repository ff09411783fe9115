/*
 * Prints the app's start sequence second by second. It launches with animations playing and
 * pictures the splash. For 15 s it then runs the looper, finds the current screen and prints it
 * only when its description changes, accepting the privacy terms whenever that screen appears.
 */
package com.zenvoria.netutilstec;

import android.app.Activity;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the backend replacement, launches the app from its launcher intent in
 * Robolectric, runs the main looper through the splash and prints what each screen shows; writes target/start-*.png.
 */
@RunWith(FreshRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Prints the server address before the app is launched.
     */
    @BeforeClass
    public static void backend() {
        System.out.println("backend replacement at " + AppDriver.backend().getBaseUrl());
    }

    @Test
    public void start() throws Exception {
        // Without this flag, step() never moves the splash's view animations, so they would stay
        // at their start.
        AppDriver.playAnimations = true;
        Activity activity = AppDriver.launch().get();
        System.out.println("START " + AppDriver.describe(activity));
        AppDriver.snapshot(activity, new File("target/start-splash.png"));
        String last = "";
        for (int second = 1; second <= 15; second++) {
            AppDriver.run(1000);
            Activity shown = AppDriver.current(activity);
            String now = AppDriver.describe(shown);
            if (!now.equals(last)) System.out.println("after " + second + " s: " + now);
            last = now;
            if (shown instanceof com.zenvoria.netutilstec.ui.activity.PrivacyActivity) {
                AppDriver.snapshot(shown, new File("target/start-privacy.png"));
                System.out.println("the user accepts the privacy terms");
                // The screen this opens is picked up by current() on the next one-second round.
                shown.findViewById(R.id.btn_accept).performClick();
            }
        }
        // This picture is of the first launched activity, not of the last one current() built.
        AppDriver.snapshot(activity, new File("target/start-home.png"));
        System.out.println("screen pictures: target/start-*.png");
    }
}
