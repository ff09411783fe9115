/*
 * Picks the app's locale from the stored language setting. It applies that locale either by
 * wrapping a Context (wrapContext) or by updating a Resources object in place (updateLocale). Both
 * call getLocale and also replace the process-wide default locale. restartApp finishes the
 * activities in ActivityList and relaunches MainActivity in a fresh task, so screens reload in the
 * new language. Setting 0 follows the device language, 1 to 15 map to fixed locales, and any other
 * value falls back to English.
 */
package com.zenvoria.netutilstec.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import com.zenvoria.netutilstec.App;
import com.zenvoria.netutilstec.activity.ActivityList;
import com.zenvoria.netutilstec.config.ConfigStore;
import com.zenvoria.netutilstec.ui.activity.MainActivity;

import java.util.Locale;

/**
 * The locale constants pair each language with App.countryCode as read once at class load, so a
 * later change to that value does not reach them.
 */
public final class LocaleHelper {

    /**
     * 阿拉伯语
     */
    public static final Locale arabic = new Locale("ar", App.countryCode);
    /**
     * 俄语
     */
    public static final Locale russian = new Locale("ru", App.countryCode);
    /**
     * 葡萄牙语
     */
    public static final Locale portuguese = new Locale("pt", App.countryCode);
    /**
     * 中文
     */
    public static final Locale chinese = new Locale("zh", App.countryCode);
    /**
     * 英语
     */
    public static final Locale english = new Locale("en", App.countryCode);
    /**
     * 西班牙语
     */
    public static final Locale spanish = new Locale("es", App.countryCode);
    /**
     * 法语
     */
    public static final Locale french = new Locale("fr", App.countryCode);
    /**
     * 泰国语
     */
    public static final Locale thai = new Locale("th", App.countryCode);
    /**
     * 波斯语
     */
    public static final Locale persian = new Locale("fa", App.countryCode);
    /**
     * 印尼语
     */
    public static final Locale indonesian = new Locale("in", App.countryCode);
    /**
     * 印地语
     */
    public static final Locale hindi = new Locale("hi", App.countryCode);

    private static String countryCode = null;

    public static Locale getLocale(Context context) {
        // Example: a stored 9 returns russian ("ru" with App.countryCode), while 16 or -1 hits
        // default and returns english.
        int language = ConfigStore.getLanguage();
        Configuration config = context.getResources().getConfiguration();
        countryCode = config.locale.getCountry();
        // Stored language setting; 0 follows the system locale
        switch (language) {
            case 0:
                // The system configuration's locale is read, because Locale.getDefault() is
                // overwritten by wrapContext and updateLocale. On N and up it is the first
                // preferred locale.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    return Resources.getSystem().getConfiguration().getLocales().get(0);
                } else {
                    return Resources.getSystem().getConfiguration().locale;
                }
            case 1:
                // Cases 1 and 2 both return Locale.CHINESE, language zh with no country, not the
                // chinese constant.
                return Locale.CHINESE;
            case 2:
                return Locale.CHINESE;
            case 3:
                return english;
            case 4:
                return spanish;
            case 5:
                return thai;
            case 6:
                // Locale.JAPAN and Locale.KOREA carry their own JP and KR countries and
                // Locale.GERMAN has none; none of the three uses App.countryCode.
                return Locale.JAPAN;
            case 7:
                return Locale.KOREA;
            case 8:
                return arabic;
            case 9:
                return russian;
            case 10:
                return Locale.GERMAN;
            case 11:
                return portuguese;
            case 12:
                return french;
            case 13:
                return hindi;
            case 14:
                return indonesian;
            case 15:
                return persian;
            default:
                return english;
        }
    }

    public static Context wrapContext(Context context) {
        Resources resources = context.getResources();
        Locale locale = getLocale(context);
        Configuration configuration = resources.getConfiguration();

        // setLocale also sets the layout direction, so right-to-left languages such as Arabic and
        // Persian flip the layout.
        configuration.setLocale(locale);
        configuration.locale = locale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            // Replaces the process-wide default locale list, which affects later locale lookups
            // anywhere in the process.
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        }

        // Changes the JVM default used by formatting calls such as String.format for the whole
        // process.
        Locale.setDefault(locale);

        // Only the returned context carries the new configuration, so callers must use it for
        // resources to load in that locale.
        return context.createConfigurationContext(configuration);
    }

    public static void restartApp(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task when MainActivity starts, so no
        // activity in the old language stays in the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityList.getInstance().finishAll();
        activity.startActivity(intent);
    }

    public static void updateLocale(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        Locale locale = getLocale(context);

        // From N on, the locale is set together with a one-entry LocaleList. Earlier versions set
        // the legacy locale field and the layout direction explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        } else {
            configuration.locale = locale;
            try {
                configuration.setLayoutDirection(locale);
            } catch (Exception e) {
                // A failure is only printed; the locale field set above still reaches
                // updateConfiguration.
                e.printStackTrace();
            }
        }
        // Updates this Resources in place; unlike wrapContext, no new context is created.
        resources.updateConfiguration(configuration, displayMetrics);
    }
}
