/*
 * Shows nine language rows, marks the one in use, and on a tap saves the chosen language id and
 * restarts the app. onCreate reads the stored id from ConfigStore once and maps it to one of nine
 * check-mark images. When the id matches none of them, it uses the language of the locale that
 * LocaleHelper.getLocale returns. onClick uses the same id-to-row table in the other direction: it
 * ticks the tapped row, saves that row's id through LocaleUtils.setAppLanguage, then calls
 * LocaleHelper.restartApp. The back row only closes the screen and leaves the stored language as
 * it was.
 */
package com.zenvoria.netutilstec.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvoria.netutilstec.R;
import com.zenvoria.netutilstec.config.ConfigStore;
import com.zenvoria.netutilstec.utils.LocaleHelper;
import com.zenvoria.netutilstec.utils.LocaleUtils;

import java.util.Locale;

/**
 * The activity is its own click listener, so all nine language rows share one onClick and are told
 * apart by view id.
 */
public class LanguageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The images whose names end in Done are one check mark per language row. Every branch below
     * leaves exactly one of the nine VISIBLE and the other eight INVISIBLE. INVISIBLE keeps each
     * image's space, so rows do not shift when the tick moves. A new language needs its own image
     * here and a line in every branch.
     */
    private ImageView backImage, englishDone, spanishDone, portugueseDone, arabicDone, frenchDone, chineseTraditionalDone, faDone, hindiDone, indonesianDone;
    /**
     * The fields ending in Layout are the tap targets for the nine languages. Each is bound in
     * onCreate and given this activity as its click listener.
     */
    private ConstraintLayout languageLayout, englishLayout, spanishLayout, portugueseLayout, arabicLayout, frenchLayout, chineseTraditionalLayout, faLayout, hindiLayout, indonesianLayout;
    private TextView titleText, englishText, spanishText, portugueseText, arabicText, frenchText, chineseTraditionalText, faText, hindiText, indonesianText;
    private LinearLayout backLayout;
    private LinearLayout line;

    /**
     * Holds the language id read from ConfigStore when the screen is created. It is not refreshed
     * later, so the tick shows the value from that moment until a row is tapped.
     */
    private int languageId;
    /**
     * Becomes true on the first call to finish and is never reset.
     */
    private boolean finishCalled = false;

    /**
     * Order matters here: setContentView must run before any findViewById. Otherwise every lookup
     * returns null, and the first setVisibility call in the switch throws a NullPointerException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        // The value is used only by the switch below. Any id outside its nine case labels goes to
        // the default branch.
        languageId = ConfigStore.getLanguage();
        // Initialize UI components
        languageLayout = findViewById(R.id.cl_language);
        backImage = findViewById(R.id.iv_back);
        // Each check mark is looked up by its id in activity_language. An id missing from that
        // layout gives null here and a NullPointerException once the switch touches it.
        englishDone = findViewById(R.id.iv_english_done);
        spanishDone = findViewById(R.id.iv_spanish_done);
        portugueseDone = findViewById(R.id.iv_portuguese_done);
        arabicDone = findViewById(R.id.iv_arabic_done);
        frenchDone = findViewById(R.id.iv_french_done);
        chineseTraditionalDone = findViewById(R.id.iv_cn_td_done);
        faDone = findViewById(R.id.iv_fa_done);
        hindiDone = findViewById(R.id.iv_hi_done);
        indonesianDone = findViewById(R.id.iv_in_done);
        englishLayout = findViewById(R.id.cl_english);
        spanishLayout = findViewById(R.id.cl_spanish);
        portugueseLayout = findViewById(R.id.cl_portuguese);
        arabicLayout = findViewById(R.id.cl_arabic);
        frenchLayout = findViewById(R.id.cl_french);
        chineseTraditionalLayout = findViewById(R.id.cl_cn_td);
        faLayout = findViewById(R.id.cl_fa);
        // The Indonesian row is bound before the Hindi row. The order has no effect, because each
        // field gets its own id.
        indonesianLayout = findViewById(R.id.cl_in);
        hindiLayout = findViewById(R.id.cl_hi);
        // This id comes from com.zenvoria.tec.app.vpn.R, not this package's R. findViewById
        // returns null if the id is not in activity_language.
        titleText = findViewById(com.zenvoria.tec.app.vpn.R.id.tv_title);
        englishText = findViewById(R.id.tv_english);
        spanishText = findViewById(R.id.tv_spanish);
        portugueseText = findViewById(R.id.tv_portuguese);
        arabicText = findViewById(R.id.tv_arabic);
        frenchText = findViewById(R.id.tv_french);
        chineseTraditionalText = findViewById(R.id.tv_cn_td);
        faText = findViewById(R.id.tv_fa);
        hindiText = findViewById(R.id.tv_hi);
        indonesianText = findViewById(R.id.tv_in);
        backLayout = findViewById(R.id.ll_language_back);
        line = findViewById(R.id.ll_line);

        // Determine selected language and adjust UI
        switch (languageId) {
            // Each case ticks the row paired with that id. onClick writes the same pairs back; for
            // example, a tap on cl_english stores 3, and case 3 ticks englishDone. The two tables
            // must change together, or a saved choice would reopen with a different row ticked.
            case 3:
                englishDone.setVisibility(View.VISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                break;
            case 4:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.VISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                break;
            // The case labels are not in numeric order. 11 pairs with the Portuguese row and 8
            // with the Arabic row, matching what onClick stores for those rows.
            case 11:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.VISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                break;
            case 8:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.VISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                break;
            // 12 is the id stored for the French row, and 2 is the id stored for the traditional
            // Chinese row.
            case 12:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.VISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                break;
            case 2:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.VISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                break;
            // 15 is stored by the fa row, 14 by the Indonesian row and 13 by the Hindi row. Those
            // three rows are matched in that order here, while the check marks are always set with
            // Indonesian before Hindi.
            case 15:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.VISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                break;
            case 14:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.VISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                break;
            case 13:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.VISIBLE);
                break;
            // This branch runs for any stored id that none of the nine cases names, such as a
            // value that onClick never wrote. The tick then comes from the locale
            // LocaleHelper.getLocale returns, comparing language codes only, so country and script
            // are ignored. For example, any locale whose language equals that of
            // LocaleHelper.chinese ticks the traditional Chinese row, whatever its region.
            default:
                Locale locale = LocaleHelper.getLocale(this);
                // The tests run in this order and the first match wins. English is tested first
                // and is also the final fallback.
                if (LocaleHelper.english.getLanguage().equals(locale.getLanguage())) {
                    englishDone.setVisibility(View.VISIBLE);
                    spanishDone.setVisibility(View.INVISIBLE);
                    portugueseDone.setVisibility(View.INVISIBLE);
                    arabicDone.setVisibility(View.INVISIBLE);
                    frenchDone.setVisibility(View.INVISIBLE);
                    chineseTraditionalDone.setVisibility(View.INVISIBLE);
                    faDone.setVisibility(View.INVISIBLE);
                    indonesianDone.setVisibility(View.INVISIBLE);
                    hindiDone.setVisibility(View.INVISIBLE);
                } else if (LocaleHelper.spanish.getLanguage().equals(locale.getLanguage())) {
                    englishDone.setVisibility(View.INVISIBLE);
                    spanishDone.setVisibility(View.VISIBLE);
                    portugueseDone.setVisibility(View.INVISIBLE);
                    arabicDone.setVisibility(View.INVISIBLE);
                    frenchDone.setVisibility(View.INVISIBLE);
                    chineseTraditionalDone.setVisibility(View.INVISIBLE);
                    faDone.setVisibility(View.INVISIBLE);
                    indonesianDone.setVisibility(View.INVISIBLE);
                    hindiDone.setVisibility(View.INVISIBLE);
                } else if (LocaleHelper.portuguese.getLanguage().equals(locale.getLanguage())) {
                    englishDone.setVisibility(View.INVISIBLE);
                    spanishDone.setVisibility(View.INVISIBLE);
                    portugueseDone.setVisibility(View.VISIBLE);
                    arabicDone.setVisibility(View.INVISIBLE);
                    frenchDone.setVisibility(View.INVISIBLE);
                    chineseTraditionalDone.setVisibility(View.INVISIBLE);
                    faDone.setVisibility(View.INVISIBLE);
                    indonesianDone.setVisibility(View.INVISIBLE);
                    hindiDone.setVisibility(View.INVISIBLE);
                } else if (LocaleHelper.arabic.getLanguage().equals(locale.getLanguage())) {
                    englishDone.setVisibility(View.INVISIBLE);
                    spanishDone.setVisibility(View.INVISIBLE);
                    portugueseDone.setVisibility(View.INVISIBLE);
                    arabicDone.setVisibility(View.VISIBLE);
                    frenchDone.setVisibility(View.INVISIBLE);
                    chineseTraditionalDone.setVisibility(View.INVISIBLE);
                    faDone.setVisibility(View.INVISIBLE);
                    indonesianDone.setVisibility(View.INVISIBLE);
                    hindiDone.setVisibility(View.INVISIBLE);
                } else if (LocaleHelper.french.getLanguage().equals(locale.getLanguage())) {
                    englishDone.setVisibility(View.INVISIBLE);
                    spanishDone.setVisibility(View.INVISIBLE);
                    portugueseDone.setVisibility(View.INVISIBLE);
                    arabicDone.setVisibility(View.INVISIBLE);
                    frenchDone.setVisibility(View.VISIBLE);
                    chineseTraditionalDone.setVisibility(View.INVISIBLE);
                    faDone.setVisibility(View.INVISIBLE);
                    indonesianDone.setVisibility(View.INVISIBLE);
                    hindiDone.setVisibility(View.INVISIBLE);
                } else if (LocaleHelper.chinese.getLanguage().equals(locale.getLanguage())) {
                    englishDone.setVisibility(View.INVISIBLE);
                    spanishDone.setVisibility(View.INVISIBLE);
                    portugueseDone.setVisibility(View.INVISIBLE);
                    arabicDone.setVisibility(View.INVISIBLE);
                    frenchDone.setVisibility(View.INVISIBLE);
                    chineseTraditionalDone.setVisibility(View.VISIBLE);
                    faDone.setVisibility(View.INVISIBLE);
                    indonesianDone.setVisibility(View.INVISIBLE);
                    hindiDone.setVisibility(View.INVISIBLE);
                } else if (LocaleHelper.persian.getLanguage().equals(locale.getLanguage())) {
                    englishDone.setVisibility(View.INVISIBLE);
                    spanishDone.setVisibility(View.INVISIBLE);
                    portugueseDone.setVisibility(View.INVISIBLE);
                    arabicDone.setVisibility(View.INVISIBLE);
                    frenchDone.setVisibility(View.INVISIBLE);
                    chineseTraditionalDone.setVisibility(View.INVISIBLE);
                    faDone.setVisibility(View.VISIBLE);
                    indonesianDone.setVisibility(View.INVISIBLE);
                    hindiDone.setVisibility(View.INVISIBLE);
                } else if (LocaleHelper.indonesian.getLanguage().equals(locale.getLanguage())) {
                    englishDone.setVisibility(View.INVISIBLE);
                    spanishDone.setVisibility(View.INVISIBLE);
                    portugueseDone.setVisibility(View.INVISIBLE);
                    arabicDone.setVisibility(View.INVISIBLE);
                    frenchDone.setVisibility(View.INVISIBLE);
                    chineseTraditionalDone.setVisibility(View.INVISIBLE);
                    faDone.setVisibility(View.INVISIBLE);
                    indonesianDone.setVisibility(View.VISIBLE);
                    hindiDone.setVisibility(View.INVISIBLE);
                } else if (LocaleHelper.hindi.getLanguage().equals(locale.getLanguage())) {
                    englishDone.setVisibility(View.INVISIBLE);
                    spanishDone.setVisibility(View.INVISIBLE);
                    portugueseDone.setVisibility(View.INVISIBLE);
                    arabicDone.setVisibility(View.INVISIBLE);
                    frenchDone.setVisibility(View.INVISIBLE);
                    chineseTraditionalDone.setVisibility(View.INVISIBLE);
                    faDone.setVisibility(View.INVISIBLE);
                    indonesianDone.setVisibility(View.INVISIBLE);
                    hindiDone.setVisibility(View.VISIBLE);
                } else {
                    englishDone.setVisibility(View.VISIBLE);
                    spanishDone.setVisibility(View.INVISIBLE);
                    portugueseDone.setVisibility(View.INVISIBLE);
                    arabicDone.setVisibility(View.INVISIBLE);
                    frenchDone.setVisibility(View.INVISIBLE);
                    chineseTraditionalDone.setVisibility(View.INVISIBLE);
                    faDone.setVisibility(View.INVISIBLE);
                    indonesianDone.setVisibility(View.INVISIBLE);
                    hindiDone.setVisibility(View.INVISIBLE);
                }
                break;
        }

        // Set click listeners for language layouts
        englishLayout.setOnClickListener(this);
        spanishLayout.setOnClickListener(this);
        portugueseLayout.setOnClickListener(this);
        arabicLayout.setOnClickListener(this);
        frenchLayout.setOnClickListener(this);
        chineseTraditionalLayout.setOnClickListener(this);
        faLayout.setOnClickListener(this);
        indonesianLayout.setOnClickListener(this);
        hindiLayout.setOnClickListener(this);

        // Set click listener for back layout
        backLayout.setOnClickListener(v -> onBackClick(v));
    }

    // Handle back button click
    private void onBackClick(View view) {
        // Closes without saving, so the stored language stays as it was when the screen opened
        // unless a row tap has already changed it.
        finish(); // Close the activity
    }

    // Handle click events for language selection
    @Override
    public void onClick(View view) {
        // This switch compiles only if the R.id fields are constant expressions. A view whose id
        // matches none of the nine cases falls through with no effect; only the nine rows register
        // this listener, so no other views arrive here.
        switch (view.getId()) {
            // Each branch works in three steps: tick the tapped row, save its id, then restart.
            // The id is saved before restartApp is called, so anything that call starts is created
            // after the new value is stored. Tapping the row that is already ticked still saves
            // and restarts.
            case R.id.cl_english:
                englishDone.setVisibility(View.VISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                // 3 is the id that case 3 in onCreate maps back to englishDone.
                LocaleUtils.setAppLanguage(this, 3);
                LocaleHelper.restartApp(LanguageActivity.this);
                break;
            case R.id.cl_spanish:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.VISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                // 4 is read back by case 4, which ticks spanishDone.
                LocaleUtils.setAppLanguage(this, 4);
                LocaleHelper.restartApp(LanguageActivity.this);
                break;
            case R.id.cl_portuguese:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.VISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                // 11 is read back by case 11, which ticks portugueseDone.
                LocaleUtils.setAppLanguage(this, 11);
                LocaleHelper.restartApp(LanguageActivity.this);
                break;
            case R.id.cl_arabic:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.VISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                // 8 is read back by case 8, which ticks arabicDone.
                LocaleUtils.setAppLanguage(this, 8);
                LocaleHelper.restartApp(LanguageActivity.this);
                break;
            case R.id.cl_french:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.VISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                // 12 is read back by case 12, which ticks frenchDone.
                LocaleUtils.setAppLanguage(this, 12);
                LocaleHelper.restartApp(LanguageActivity.this);
                break;
            case R.id.cl_cn_td:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.VISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                // 2 is read back by case 2, which ticks chineseTraditionalDone.
                LocaleUtils.setAppLanguage(this, 2);
                LocaleHelper.restartApp(LanguageActivity.this);
                break;
            case R.id.cl_fa:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.VISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                // 15 is read back by case 15, which ticks faDone.
                LocaleUtils.setAppLanguage(this, 15);
                LocaleHelper.restartApp(LanguageActivity.this);
                break;
            case R.id.cl_in:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.VISIBLE);
                hindiDone.setVisibility(View.INVISIBLE);
                // 14 is read back by case 14, which ticks indonesianDone.
                LocaleUtils.setAppLanguage(this, 14);
                LocaleHelper.restartApp(LanguageActivity.this);
                break;
            case R.id.cl_hi:
                englishDone.setVisibility(View.INVISIBLE);
                spanishDone.setVisibility(View.INVISIBLE);
                portugueseDone.setVisibility(View.INVISIBLE);
                arabicDone.setVisibility(View.INVISIBLE);
                frenchDone.setVisibility(View.INVISIBLE);
                chineseTraditionalDone.setVisibility(View.INVISIBLE);
                faDone.setVisibility(View.INVISIBLE);
                indonesianDone.setVisibility(View.INVISIBLE);
                hindiDone.setVisibility(View.VISIBLE);
                // 13 is read back by case 13, which ticks hindiDone.
                LocaleUtils.setAppLanguage(this, 13);
                LocaleHelper.restartApp(LanguageActivity.this);
                break;
        }
    }

    // Handle activity finish
    @Override
    public void finish() {
        // super.finish runs on every call, including repeated ones, because it comes before the
        // flag check.
        super.finish();
        // On a second or later call the flag is already true, so the method returns here. The
        // assignment below is the only step it skips.
        if (finishCalled) {
            return;
        }
        // Marks that finish has been called at least once. The field never goes back to false for
        // this instance.
        finishCalled = true;
    }
}
