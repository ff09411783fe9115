/*
 * Test-side helper that every Robolectric test here drives the app through. backend() starts the
 * stub HTTP server once and publishes its address as a system property. online() fakes a connected
 * Wi-Fi network, and launch() combines both with newProcess() to open the launcher activity the
 * way a fresh process would. Tests then move time with run() and runUntil(), which advance the
 * main looper in 100 ms steps while sleeping in real time so network threads can answer.
 * current(), shownFragment(), describe() and snapshot() inspect whatever is on screen afterwards.
 */
package com.zenvoria.netutilstec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Does the host's part for the tests and the start command: the backend replacement, the launcher intent, the main looper. */
public final class AppDriver {
    /**
     * Null until backend() first runs; after that every call returns this same instance, and tests
     * read its recorded requests through it.
     */
    private static server.BackendServer backend;
    /** Moves view animations (the splash rocket) with the clock; Robolectric draws no frames. */
    public static boolean playAnimations;

    private AppDriver() {}

    /** Starts the backend replacement once and points the app at it (the app.baseUrl setting). */
    public static server.BackendServer backend() {
        // Lazy start: only the first call creates and starts a server, and later calls return it
        // unchanged.
        if (backend == null) {
            backend = new server.BackendServer(new File("stubs/server/data"));
            // Port 0 is passed, and the port actually used is read back with getPort() to build
            // the base URL.
            backend.start(0);
            // one server at a time in this JVM: an earlier test's (in its own sandbox) is stopped
            Object earlier = System.getProperties().put("app.backendServer", (Runnable) backend::stop);
            if (earlier instanceof Runnable) ((Runnable) earlier).run();
            // The URL ends with a slash, so relative routes such as app/v2/vpsNode/list resolve
            // under the server root.
            System.setProperty("app.baseUrl", "http://127.0.0.1:" + backend.getPort() + "/");
        }
        return backend;
    }

    /** Gives the device a connected Wi-Fi network, named as the app checks it (AppUtils.isNetworkConnected). */
    public static void online() {
        // Arguments: detailed state CONNECTED, type TYPE_WIFI, subtype 0, available true, state
        // CONNECTED.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // getTypeName() reads this field, and NetworkInfo has no setter for it, so it is written
        // by reflection.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing first drops entries from earlier calls, so calling online() twice still leaves
        // a single Wi-Fi network.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        // Makes this entry the one getActiveNetworkInfo() returns.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Robolectric's own default network has no type name, which no device gives.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            if (info.getTypeName() == null) ReflectionHelpers.setField(info, "mTypeName", "MOBILE");
        }
    }

    /** Launches the manifest's launcher activity, as a tap on the app's icon does, on a device that is online. */
    public static ActivityController<? extends Activity> launch() {
        // Order matters: the server and its base URL exist first, then connectivity, then static
        // state from earlier tests is wiped, and only then is the activity built.
        backend();
        online();
        newProcess();
        // a device that has been on for a while (a fresh Robolectric clock starts near 0)
        if (SystemClock.uptimeMillis() < 60000) ShadowSystemClock.advanceBy(Duration.ofMillis(60000 - SystemClock.uptimeMillis()));
        // setup() drives the activity from create through resume and makes it visible, so the
        // first looper step already runs the shown screen.
        return Robolectric.buildActivity(com.zenvoria.netutilstec.ui.activity.MainActivity.class, intent()).setup();
    }

    /** What a new process starts without: screens and caches of an earlier test in this JVM. */
    public static void newProcess() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(com.zenvoria.netutilstec.cache.ACache.class, "instances")).clear();
        // With defaultInstance null, EventBus.getDefault() builds a new bus, dropping subscribers
        // registered by earlier tests' screens. The ACache instance map is emptied just above for
        // the same reason.
        ReflectionHelpers.setStaticField(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        // Both static listener lists are emptied so callbacks registered by earlier tests no
        // longer fire into destroyed screens.
        for (String listeners : new String[] {"stateListeners", "byteCountListeners"}) {
            ((java.util.List<?>) ReflectionHelpers.getStaticField(de.blinkt.openvpn.core.VpnStatus.class, listeners)).clear();
        }
    }

    private static Intent intent() {
        // The manifest's launcher intent for the test application's own package, the same one a
        // tap on the icon sends.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Runs the main looper for the given time in 100 ms steps, giving background threads (network) real time too. */
    public static void run(long millis) {
        // Example: run(1000) makes 10 steps, moving the looper 1 s while sleeping about 100 ms of
        // real time.
        for (long t = 0; t < millis; t += 100) step();
    }

    /**
     * Runs the main looper until the condition holds or the given looper time has passed; then, without moving the
     * clock, gives background threads (network) up to 5 s of real time more.
     */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        // The condition is checked before each step, so if it already holds, true is returned
        // without moving the clock. A limit of 20000 allows up to 200 steps.
        for (long t = 0; t < millis; t += 100) {
            if (condition.getAsBoolean()) return true;
            step();
        }
        // Second phase: up to 100 rounds of 50 ms sleep (5 s of real time). idle() only runs tasks
        // that are already due, so posted network results are delivered without the clock moving.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last check, so callers can assert on the return value directly.
        return condition.getAsBoolean();
    }

    private static void step() {
        // Each 100 ms of looper time costs 10 ms of real sleep, so background threads get a tenth
        // as much wall time as the looper advances.
        sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // View animations only move while the flag is set; otherwise they stay at their start,
        // since no frames are drawn.
        if (!playAnimations) return;
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Every attached window root is walked, so animated views in dialogs move as well as those
        // in activities.
        for (String name : windows.getViewRootNames()) animate(windows.getRootView(name));
    }

    private static void animate(View view) {
        Animation animation = view.getAnimation();
        if (animation != null && !animation.hasEnded()) {
            // getTransformation at the current animation time advances the animation's state, so
            // it progresses, ends and calls its listeners. The Transformation it fills is
            // discarded.
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first over all children, so nested animated views are reached.
            for (int i = 0; i < group.getChildCount(); i++) animate(group.getChildAt(i));
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than swallowed; the wait is simply cut short.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The activity the app shows now: the one started last (built), else the given one. The splash's ad page, which
     * a splash left on the back stack may open whenever an ad loads, counts only when nothing else was started.
     */
    public static Activity current(Activity from) {
        // Each call drains the shadow's queue of started intents, so a later call only sees
        // activities started after this one.
        Intent next, last = null;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            // The first intent is always kept, and later ones replace it unless they open the ad
            // page. Example: [Privacy, AdmobAd] gives Privacy, [AdmobAd] gives AdmobAd, and
            // [AdmobAd, Main] gives Main.
            if (last == null || !next.getComponent().getClassName().endsWith(".AdmobAdActivity")) last = next;
        }
        if (last == null) return from;
        try {
            Class<? extends Activity> cls = Class.forName(last.getComponent().getClassName()).asSubclass(Activity.class);
            // Robolectric only records the start, so the activity is built and set up here from
            // the recorded intent, extras included.
            return Robolectric.buildActivity(cls, last).setup().get();
        } catch (ClassNotFoundException e) {
            // Turned into an unchecked exception so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The fragment the nav host shows, or null. */
    public static Fragment shownFragment(Activity activity) {
        if (!(activity instanceof FragmentActivity)) return null;
        // Looks two levels deep: top-level fragments (the nav host) and their children. The first
        // visible child is returned, so a visible top-level fragment without children is never
        // found.
        for (Fragment host : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            for (Fragment f : host.getChildFragmentManager().getFragments()) if (f.isVisible()) return f;
        }
        return null;
    }

    /** The activity, the fragment and the texts on screen, one line. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        Fragment f = shownFragment(activity);
        if (f != null) out.append(" / ").append(f.getClass().getSimpleName());
        out.append(":");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // An invisible or gone view skips its whole subtree, so hidden labels never appear in the
        // line.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped. Each other text is added as " [text]", giving for example
            // "MainActivity / HomeFragment: [Germany] ...".
            if (text != null && text.length() > 0) out.append(" [").append(text).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void snapshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A fixed 1080×1920 size, forced by EXACTLY specs, so pictures do not depend on
        // Robolectric's display size.
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory if it does not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
