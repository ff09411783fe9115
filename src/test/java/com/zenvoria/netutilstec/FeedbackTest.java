/*
 * Exercises the feedback form: opening it from the home screen and picking an image through a
 * gallery result. It also checks the submit button's colour, the validation toasts, the post to
 * the feedback route, and a failed post once the stub is stopped. fill and submitColor work on any
 * FeedBackActivity. sentWith finds a test's post by its email, because the stub keeps requests
 * from every test and each test uses a different address.
 */
package com.zenvoria.netutilstec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import com.alibaba.fastjson.JSONObject;
import com.zenvoria.netutilstec.ui.activity.FeedBackActivity;
import com.zenvoria.netutilstec.ui.fragment.HomeFragment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: the feedback form, opened from the home screen, posts to app/v2/feedback/add. */
@RunWith(FreshRunner.class)
public class FeedbackTest {
    private static final String ROUTE = "app/v2/feedback/add";
    /** A large square photo, 2000x2000 PNG, as the gallery hands it over. */
    private static byte[] squarePhoto() throws Exception {
        // A blank 2000x2000 RGB image encoded with the JVM's ImageIO, so the app decodes real PNG
        // bytes from the resolver stream.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2000, 2000, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    @BeforeClass
    public static void backend() {
        AppDriver.backend();
    }

    private static void fill(Activity a, int typeOption, String email, String content) {
        // iv_select opens the type options; an option of 0 skips the choice and leaves the type
        // empty, which the submit check rejects.
        a.findViewById(R.id.iv_select).performClick();
        if (typeOption != 0) a.findViewById(typeOption).performClick();
        ((EditText) a.findViewById(R.id.et_feedback_email)).setText(email);
        ((EditText) a.findViewById(R.id.et_feedback_content)).setText(content);
    }

    /** The submit button's colour: blue when all fields are filled, grey otherwise. */
    private static int submitColor(Activity a) {
        // Assumes the submit background is a GradientDrawable and reads the default colour of its
        // colour list.
        return ((GradientDrawable) a.findViewById(R.id.iv_submit).getBackground()).getColor().getDefaultColor();
    }

    private static JSONObject sentWith(String email) {
        // Returns the first post with this email, or null if the stub received none.
        List<JSONObject> got = AppDriver.backend().getReceived(ROUTE);
        for (JSONObject r : got) if (email.equals(r.getString("email"))) return r;
        return null;
    }

    @Test
    public void filledFormWithPickedImageReachesServerAndCloses() throws Exception {
        Activity main = AppDriver.launch().get();
        assertTrue(AppDriver.runUntil(() -> AppDriver.shownFragment(main) instanceof HomeFragment, 20000));
        main.findViewById(R.id.iv_main_feedback).performClick();
        // The activity the feedback tap started, which must be the feedback form.
        Activity a = AppDriver.current(main);
        assertTrue(a instanceof FeedBackActivity);

        // the preview opens the gallery; the picked image comes back as a result
        a.findViewById(R.id.iv_image).performClick();
        // Tapping the preview must start a gallery pick for a result.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a resource Uri: the preview resolves it without file descriptors, which this JVM's Robolectric cannot close;
        // the app's stream reads give the PNG registered with the ContentResolver shadow
        Uri image = Uri.parse("android.resource://" + a.getPackageName() + "/drawable/ic_add_image");
        byte[] photo = squarePhoto();
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(photo));
        // The picked Uri comes back as the result's data, and the form then reads the PNG
        // registered above.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

        // Option tv2 sets the type field to the third feedback type string.
        fill(a, R.id.tv2, "user@example.com", "it works");
        assertEquals(a.getString(R.string.string_feedback_type3),
                ((EditText) a.findViewById(R.id.et_feedback_type)).getText().toString());
        // Blue, because every field is filled.
        assertEquals(0xFF1E88E5, submitColor(a));
        a.findViewById(R.id.iv_submit).performClick();
        // After a successful post the form finishes itself; the test waits up to 5 s.
        assertTrue(AppDriver.runUntil(a::isFinishing, 5000));

        JSONObject sent = sentWith("user@example.com");
        assertEquals("10021", sent.getString("appId"));
        assertEquals(a.getString(R.string.string_feedback_type3), sent.getString("title"));
        assertEquals("it works", sent.getString("content"));
        assertFalse(sent.getString("deviceId").isEmpty());
        assertTrue(sent.getString("versionName").startsWith(a.getString(R.string.app_name_for_data)));
        // decoded at a quarter of its size, as (int) (2000 / 480) = 4
        assertEquals(500, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(sent.getString("imageData")))).getWidth());
        assertEquals(a.getString(R.string.string_feedback_toast_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldOrBadEmailGivesToastAndSendsNothing() {
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        int before = AppDriver.backend().getReceived(ROUTE).size();

        fill(a, 0, "empty@example.com", "no type chosen");
        // Grey, because no type was chosen, and the submit gives the general failure toast.
        assertEquals(0xFF8A8A8A, submitColor(a));
        a.findViewById(R.id.iv_submit).performClick();
        assertEquals(a.getString(R.string.string_feedback_toast_failed), ShadowToast.getTextOfLatestToast());

        // tv0 now fills the type, so only the malformed email is left, and it gets its own toast.
        fill(a, R.id.tv0, "not-an-email", "text");
        a.findViewById(R.id.iv_submit).performClick();
        assertEquals(a.getString(R.string.string_feedback_toast_failed_email), ShadowToast.getTextOfLatestToast());

        // Waits 500 ms so a late post would show up in the count.
        AppDriver.run(500);
        assertEquals(before, AppDriver.backend().getReceived(ROUTE).size());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aSubmitThatFailsKeepsTheFormOpenWithoutSuccess() {
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        // Stops the stub before the submit, so the post fails.
        AppDriver.backend().stop(); // the server is down
        fill(a, R.id.tv0, "down@example.com", "not sent yet");
        a.findViewById(R.id.iv_submit).performClick();
        // The loading overlay is hidden again after the failure; the form stays open and keeps its
        // text.
        assertTrue(AppDriver.runUntil(() -> a.findViewById(R.id.fl_loading).getVisibility() == View.GONE, 5000));
        assertFalse(a.isFinishing());
        assertNotEquals(a.getString(R.string.string_feedback_toast_success), ShadowToast.getTextOfLatestToast());
        assertEquals("not sent yet", ((EditText) a.findViewById(R.id.et_feedback_content)).getText().toString());
    }
}
