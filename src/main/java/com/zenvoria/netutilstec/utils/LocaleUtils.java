/*
 * Holds the app's chosen language and country in static fields. initLocale fills them from the
 * stored language code, and setAppLanguage changes them and stores the new code through
 * ConfigStore. Codes 1–15 map to fixed language tags and 0 follows the system language, while the
 * country comes from the given context's configuration. Below API 24 setAppLanguage also calls
 * LocaleHelper.updateLocale; from API 24 it changes only the fields and the stored code.
 */
package com.zenvoria.netutilstec.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.zenvoria.netutilstec.config.ConfigStore;

import java.util.Locale;

public final class LocaleUtils {
    /**
     * Application-level Resources captured by initLocale; null until it runs.
     */
    private static Resources appResources;
    /**
     * Empty until initLocale or setAppLanguage assigns a tag.
     */
    private static String appLanguage = "";
    /**
     * Public and null until initLocale runs; it holds only the country part, never a language.
     */
    public static String appCountry;
    /**
     * Read once at the end of initLocale; setAppLanguage does not refresh it.
     */
    private static String systemCountry;
    /**
     * Codes 1 and 2 both give "zh", 0 follows the system locale's language, and any unknown code
     * gives "en". appCountry always comes from the context's configuration, never from the
     * language code.
     */
    public static void initLocale(Context context) {
        // Taken from the application context, so the stored Resources do not depend on the passed
        // context, which may be an Activity.
        appResources = context.getApplicationContext().getResources();
        int language = ConfigStore.getLanguage();
        switch (language){
            case 1:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "zh";
                break;
            case 2:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "zh";
                break;
            case 3:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "en";
                break;
            case 4:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "es";
                break;
            case 5:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "th";
                break;
            case 6:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "ja";
                break;
            case 7:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "ko";
                break;
            case 8:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "ar";
                break;
            case 9:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "ru";
                break;
            case 10:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "de";
                break;
            case 11:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "pt";
                break;
            case 12:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "fr";
                break;
            case 13:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "hi";
                break;
            case 14:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "in";
                break;
            case 15:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "fa";
                break;
            case 0:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                // Case 0 reads Resources.getSystem(), so it sees the device language rather than
                // one already applied to this app's resources.
                appLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
                break;
            default:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = "en";
                break;
        }

        // Locale.getDefault() at this moment, which can differ from appCountry when the context's
        // resources carry another locale.
        systemCountry = Locale.getDefault().getCountry();
    }
    /**
     * Unlike initLocale, a code outside 0–15 has no default case: the fields and the stored code
     * stay as they were, and only the API check below still runs. For example, setAppLanguage(ctx,
     * 6) sets "ja", takes the context's country and stores 6 for the next initLocale.
     */
    public static void setAppLanguage(Context context, int language) {
        switch (language){
            case 1:
                appLanguage = "zh";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(1);
                break;
            case 2:
                appLanguage = "zh";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(2);
                break;
            case 3:
                appLanguage = "en";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(3);
                break;
            case 4:
                appLanguage = "es";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(4);
                break;
            case 5:
                appLanguage = "th";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(5);
                break;
            case 6:
                appLanguage = "ja";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(6);
                break;
            case 7:
                appLanguage = "ko";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(7);
                break;
            case 8:
                appLanguage = "ar";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(8);
                break;
            case 9:
                appLanguage = "ru";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(9);
                break;
            case 10:
                appLanguage = "de";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(10);
                break;
            case 11:
                appLanguage = "pt";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(11);
                break;
            case 12:
                appLanguage = "fr";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(12);
                break;
            case 13:
                appLanguage = "hi";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(13);
                break;
            case 14:
                appLanguage = "in";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(14);
                break;
            case 15:
                appLanguage = "fa";
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                ConfigStore.setLanguage(15);
                break;
            case 0:
                appCountry = context.getResources().getConfiguration().locale.getCountry();
                appLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
                // Stores 0, not the resolved tag, so each later initLocale re-reads the system
                // language.
                ConfigStore.setLanguage(0);
                break;
        }
        // On API 24 and above this method changes no resources.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LocaleHelper.updateLocale(context);
        }
    }
}
