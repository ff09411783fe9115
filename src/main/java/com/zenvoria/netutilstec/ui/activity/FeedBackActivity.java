/*
 * Collects a feedback form (a type picked from a six-item menu, an email, a message and an
 * optional image) and posts it as JSON to the feedback endpoint through the shared Volley queue.
 * Text watchers on the three inputs restyle the submit button, while onSubmitClick validates the
 * fields again before sending. The image goes from onPickImageClick to onActivityResult, which
 * downsamples, compresses and Base64-encodes it into imageData for the next submit. canSubmit
 * blocks taps while a request is in flight. The success callback, the error callback and a queue
 * finish listener between them reset it and the loading overlay.
 */
package com.zenvoria.netutilstec.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvoria.netutilstec.App;
import com.zenvoria.netutilstec.R;
import com.zenvoria.netutilstec.config.ApiConfig;
import com.zenvoria.netutilstec.utils.ApiJsonRequest;
import com.zenvoria.netutilstec.utils.TokenUtils;
import com.zenvoria.netutilstec.utils.AppUtils;
import com.zenvoria.netutilstec.utils.VolleyRequestManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements TextWatcher {
    private ImageView backButton;
    private EditText contentInput;
    private EditText emailInput;
    private EditText typeInput;
    private TextView typeOption1;
    private TextView typeOption2;
    private TextView typeOption3;
    private TextView typeOption4;
    private TextView typeOption5;
    private TextView typeOption6;
    private ImageView typeMenuButton;
    private Button submitButton;
    /**
     * Overlay shown while the request runs; the queue finish listener hides it after both success
     * and error.
     */
    FrameLayout loadingLayout;
    private ImageView imagePreview;
    private ImageView cancelImageButton;
    private LinearLayout typeMenu;

    /**
     * Base64 text of the last picked and compressed image. It is null when no image is attached,
     * and the imageData parameter is then left out of the request.
     */
    private String imageData;
    private boolean finishCalled = false;
    /**
     * Prevents double submits: cleared at the start of onSubmitClick, then set back on a
     * validation failure, on error, and when the request finishes.
     */
    boolean canSubmit = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_new);

        backButton = findViewById(R.id.iv_back);
        submitButton = findViewById(R.id.iv_submit);
        loadingLayout = findViewById(R.id.fl_loading);
        typeMenuButton = findViewById(R.id.iv_select);
        typeOption1 = findViewById(R.id.tv0);
        typeOption2 = findViewById(R.id.tv1);
        typeOption3 = findViewById(R.id.tv2);
        typeOption4 = findViewById(R.id.tv3);
        typeOption5 = findViewById(R.id.tv4);
        typeOption6 = findViewById(R.id.tv5);
        imagePreview = findViewById(R.id.iv_image);
        typeInput = findViewById(R.id.et_feedback_type);
        emailInput = findViewById(R.id.et_feedback_email);
        typeMenu = findViewById(R.id.ll_select_menu);
        contentInput = findViewById(R.id.et_feedback_content);
        cancelImageButton = findViewById(R.id.iv_image_cancel);

        // All three inputs share one watcher, this activity, so any edit reruns afterTextChanged
        // over the whole form.
        typeInput.addTextChangedListener(this);
        emailInput.addTextChangedListener(this);
        contentInput.addTextChangedListener(this);

        backButton.setOnClickListener(this::onBackClick);

        typeMenuButton.setOnClickListener(this::toggleTypeMenu);

        typeOption1.setOnClickListener(this::selectType1);
        typeOption2.setOnClickListener(this::selectType2);
        typeOption3.setOnClickListener(this::selectType3);
        typeOption4.setOnClickListener(this::selectType4);
        typeOption5.setOnClickListener(this::selectType5);
        typeOption6.setOnClickListener(this::selectType6);

        submitButton.setOnClickListener(this::onSubmitClick);
        imagePreview.setOnClickListener(this::onPickImageClick);
        cancelImageButton.setOnClickListener(this::onClearImageClick);
    }

    private void onBackClick(View view) {
        finish();//直接关闭窗口
    }

    private void toggleTypeMenu(View view) {
        // Both GONE and INVISIBLE count as hidden, so a tap opens the menu from either hidden
        // state.
        if (typeMenu.getVisibility() == View.GONE || typeMenu.getVisibility() == View.INVISIBLE) {
            typeMenu.setVisibility(View.VISIBLE);
        } else {
            typeMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Each of the six option handlers writes its string resource into the type field and closes
     * the menu; setText also fires the watcher, so the button restyles.
     */
    private void selectType1(View view) {
        typeInput.setText(getString(R.string.string_feedback_type1));
        typeMenu.setVisibility(View.GONE);
    }

    private void selectType2(View view) {
        typeInput.setText(getString(R.string.string_feedback_type2));
        typeMenu.setVisibility(View.GONE);
    }

    private void selectType3(View view) {
        typeInput.setText(getString(R.string.string_feedback_type3));
        typeMenu.setVisibility(View.GONE);
    }

    private void selectType4(View view) {
        typeInput.setText(getString(R.string.string_feedback_type4));
        typeMenu.setVisibility(View.GONE);
    }

    private void selectType5(View view) {
        typeInput.setText(getString(R.string.string_feedback_type5));
        typeMenu.setVisibility(View.GONE);
    }

    private void selectType6(View view) {
        typeInput.setText(getString(R.string.string_feedback_type6));
        typeMenu.setVisibility(View.GONE);
    }

    private void onSubmitClick(View view) {
        // A tap while a request is pending returns here without doing anything.
        if (!canSubmit) {
            return;
        }
        canSubmit = false;
        String content = contentInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String type = typeInput.getText().toString().trim();

        String check = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(email);
        boolean isMatched = matcher.matches();

        // Empty checks run before the format check, so an empty email gets the generic failure
        // toast rather than the email one; each early return re-enables submit.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(email) || TextUtils.isEmpty(type)) {
            Toast.makeText(App.appContext, getString(R.string.string_feedback_toast_failed), Toast.LENGTH_LONG).show();
            canSubmit = true;
            return;
        }
        if (!isMatched) {
            Toast.makeText(App.appContext, getString(R.string.string_feedback_toast_failed_email), Toast.LENGTH_LONG).show();
            canSubmit = true;
            return;
        }

        canSubmit = false;
        // From here canSubmit stays false until the error callback or the finish listener resets
        // it.
        loadingLayout.setVisibility(View.VISIBLE);

        // Fields sent in the JSON body. deviceId is the same id AboutActivity reveals, and
        // versionName joins the app_name_for_data string with a fixed version suffix.
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", "10021");
        params.put("email", email);
        params.put("title", type);
        params.put("content", content);
        params.put("deviceId", TokenUtils.getDeviceId(this));
        params.put("versionName", getString(R.string.app_name_for_data) + "/1.3.11");
        if (imageData != null) {
            params.put("imageData", imageData);
        }
        // Overrides getHeaders so the request sends TokenUtils.getHeaders() instead of Volley's
        // default empty header map.
        ApiJsonRequest request = new ApiJsonRequest(ApiConfig.baseUrl + "app/v2/feedback/add",
                new JSONObject(params),
                this::onSubmitResponse,
                this::onSubmitError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return TokenUtils.getHeaders();
            }
        };
        // 5000 ms timeout, zero retries and a backoff multiplier of 1.0: a timeout goes straight
        // to onSubmitError with no second attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        VolleyRequestManager.getInstance(this).addToRequestQueue(request);

        // Fires after both success and error. The identity check ignores other requests on the
        // shared queue. On either outcome it hides the loading view and then leaves the queue.
        VolleyRequestManager.getInstance(this).getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<JSONObject>(){
            @Override
            public void onRequestFinished(Request<JSONObject> finishedRequest) {
                if(request == finishedRequest){
                    canSubmit = true;
                    loadingLayout.setVisibility(View.GONE);
                    // Removed once the queue has run its listeners: a removal during that loop throws.
                    new Handler(Looper.getMainLooper()).post(() -> VolleyRequestManager.getInstance(FeedBackActivity.this).getRequestQueue().removeRequestFinishedListener(this));
                }
            }
        });

    }

    /**
     * Runs on success only, before the finish listener: shows the success toast and closes the
     * screen.
     */
    private void onSubmitResponse(JSONObject response) {
        // The toast uses the application context, so it is not tied to this screen, which finish
        // closes right after.
        Toast.makeText(App.appContext, getString(R.string.string_feedback_toast_success), Toast.LENGTH_LONG).show();
        finish();
    }

    private void onClearImageClick(View view) {
        // Resetting to Uri.EMPTY clears the preview. Nulling imageData drops the image from the
        // next request. onActivityResult also calls this for clean-up and passes cancelImageButton
        // only to fill the View argument.
        imagePreview.setImageURI(Uri.EMPTY);
        imageData = null;
        cancelImageButton.setVisibility(View.GONE);
    }

    /**
     * Only re-enables submit; the finish listener hides the loading view and the form stays open
     * for another try.
     */
    private void onSubmitError(VolleyError error) {
        canSubmit = true;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Only restyles the button: gray while any of the three trimmed fields is empty, normal
     * otherwise. The text stays white in both cases, and the click handler still validates on its
     * own.
     */
    @Override
    public void afterTextChanged(Editable s) {
        //输入框文本改变时的回调
        String content = contentInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String type = typeInput.getText().toString().trim();

        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(email) || TextUtils.isEmpty(type)) {
            submitButton.setBackgroundResource(R.drawable.button_feedback_submit_gray);
            submitButton.setTextColor(getResources().getColor(R.color.colorWhite));

        } else {
            submitButton.setBackgroundResource(R.drawable.button_feedback_submit);
            submitButton.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 257 is the request code onPickImageClick uses; a cancelled or empty result leaves any
        // current image untouched.
        if (requestCode == 257 && resultCode == RESULT_OK && data != null) {
            try {
                if (data != null) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    // The preview is shown before decoding, so when a later step fails,
                    // onClearImageClick removes it again.
                    imagePreview.setImageURI(uri);
                    cancelImageButton.setVisibility(View.VISIBLE);
                }
                Uri uri = data.getData();
                InputStream inputStream1 = getContentResolver().openInputStream(uri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass only reads the image dimensions into outWidth and outHeight
                // without allocating pixels; its stream is then closed.
                options.inJustDecodeBounds = true;
                options.inDither = true;//optional
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
                Bitmap selectedImage;
                BitmapFactory.decodeStream(inputStream1, null, options);
                inputStream1.close();
                int originalWidth = options.outWidth;
                int originalHeight = options.outHeight;

                // Image bounds could not be decoded
                if (originalWidth == -1 || originalHeight == -1)
                    selectedImage = null;
                else {
                    // we check for the maximum limit of the image
                    float hh = 800f;//The height is set as 800f here
                    // hh and ww cap the long side: portrait images are measured against 800 and
                    // landscape or square ones against 480.
                    float ww = 480f;//Set the width here to 480f

                    // The sample factor comes from the longer side, the width for a square. For
                    // example, 2000x1000 and 2000x2000 give (int)(2000/480) = 4.
                    int be = 1;
                    if (originalWidth >= originalHeight && originalWidth > ww) {
                        be = (int) (originalWidth / ww);
                    } else if (originalWidth < originalHeight && originalHeight > hh) {
                        // For a portrait 3000x4000 image, 4000/800 gives 5; a 600x900 image gives
                        // (int) 1.125 = 1, so it decodes at full size.
                        be = (int) (originalHeight / hh);
                    }
                    // Keeps the sample size at least 1 before it reaches the decoder.
                    if (be <= 0) {
                        be = 1;
                    }
                    // Now we are reducing the image and creating a bitmap of reduced size
                    BitmapFactory.Options options1 = new BitmapFactory.Options();
                    // A sample size of 4 makes the decoder keep about every fourth pixel in each
                    // direction, so a 2000x1000 source comes out near 500x250.
                    options1.inSampleSize = be;
                    options1.inDither = true;//optional
                    options1.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
                    // A new stream is opened because the bounds pass consumed and closed the first
                    // one.
                    InputStream inputStream2 = getContentResolver().openInputStream(uri);
                    Bitmap chosenImage = BitmapFactory.decodeStream(inputStream2, null, options1);
                    inputStream2.close();

                    // Compress image
                    selectedImage = AppUtils.compressBitmap(chosenImage);
                }

                // Reached with null when the bounds could not be read; the image is then cleared.
                imageData = AppUtils.encodeBitmapToBase64(selectedImage);
                if (imageData == null) onClearImageClick(cancelImageButton);
            }catch (Exception e) {
                // On any failure the new image is cleared, so no earlier image goes out with it.
                e.printStackTrace();
                onClearImageClick(cancelImageButton);
            }
        }
    }

    @Override
    public void finish() {
        // super.finish runs on every call; finishCalled only records that it has run once, and
        // repeat calls then return early with nothing else to do.
        super.finish();
        if (finishCalled) {
            return;
        }
        finishCalled = true;
    }


    @Override
    public void onDestroy() {
        // Clearing canSubmit makes any submit tap during teardown return at once.
        canSubmit = false;
        super.onDestroy();
    }

    private void onPickImageClick(View view) {
        Log.d("Upload", "inside gallery upload");

        // Create an Intent
        Intent intent = new Intent(Intent.ACTION_PICK);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Limits the picker to images in external media storage; the chosen item comes back as
        // data.getData() in onActivityResult under request code 257.
        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Start a new activity for result
        startActivityForResult(intent, 257);
    }

}
