/*
 * Static helpers for the app: a network check over WIFI and MOBILE entries, decoding of encrypted
 * config strings, device country, calendar-day comparison, the two MainActivity notifications,
 * bitmap shrinking and Base64 encoding, size formatting, and per-scene ad limits. The ad methods
 * share one MMKV store keyed by AdScene name, with PositionAdsInfo JSON as values. Each counter
 * update is written back and then passed through canShowAds, so the stored canShow flag and the
 * daily reset follow the new counts. decryptString returns the literal "NULL" on failure,
 * getCountryCode does so on a null context, and buildStatusNotification treats a "NULL" message as
 * a cue to show the app name.
 */
package com.zenvoria.netutilstec.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.zenvoria.netutilstec.App;
import com.zenvoria.netutilstec.R;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.config.ProductConfig;
import com.zenvoria.netutilstec.dao.PositionAdsInfo;
import com.zenvoria.netutilstec.ui.activity.MainActivity;
import com.tencent.mmkv.MMKV;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class AppUtils {

    /**
     * 如果是网络是否连接正常（包括WIFI和MOBILE）
     */
    public static boolean isNetworkConnected(Context context) {
        // True when any entry typed WIFI or any typed MOBILE reports connected; other network
        // types are not checked. Any exception thrown while querying leaves both flags false, so
        // the result is false.
        boolean wifi_state = false;
        boolean mobile_state = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] info = connMgr.getAllNetworkInfo();
            for (NetworkInfo netInfo : info) {
                if (netInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (netInfo.isConnected()) {
                        wifi_state = true;
                    }
                }
            }
            for (NetworkInfo netInfo : info) {
                if (netInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                    if (netInfo.isConnected()) {
                        mobile_state = true;
                    }
                }
            }
        } catch (Exception e) {
            wifi_state = false;
            mobile_state = false;
        }
        return (wifi_state || mobile_state);
    }

    /**
     * Any failure in Base64 decoding or decryption is printed and yields the literal "NULL" rather
     * than null, so callers must compare against that string.
     */
    public static String decryptString(String key) {
        try {
            // The input is Base64 text; the UTF-8 bytes of ProductConfig.encodedValueA are passed as
            // the key.
            byte[] result = CipherUtils.decrypt(Base64.decode(key.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), ProductConfig.encodedValueA.getBytes(StandardCharsets.UTF_8));
            return new String(result,StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "NULL";
    }

    /**
     * NameNotFoundException reaches the caller; it is not caught here.
     */
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static String getCountryCode(Context context) {
        if (context == null) {
            return "NULL";
        }
        // The telephony network ISO is tried first; when it is null or empty, the country of the
        // context's configured locale is used, and that can itself be empty.
        String countryCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
        if (countryCode == null || "".equalsIgnoreCase(countryCode)) {
            countryCode = context.getResources().getConfiguration().locale.getCountry();
        }
        return countryCode;
    }

    /**
     * Compares calendar dates, not a 24-hour window, by formatting both instants as yyyy-MM-dd in
     * the default time zone. A timestamp from 23:59 yesterday against now at 00:01 gives false,
     * while 00:01 and 23:59 of today give true.
     */
    public static boolean isSameDay(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String dateString = sdf.format(date);
        long todayStamp = Calendar.getInstance().getTimeInMillis();
        Date todayDate = new Date(todayStamp);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = sdf1.format(todayDate);
        return today.equals(dateString);
    }

    /**
     * The tap opens MainActivity; from API 31 the PendingIntent carries FLAG_MUTABLE, below that
     * no flags.
     */
    public static Notification buildAppNotification(Context context) {

        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        }

        String title = context.getString(R.string.string_notification_for_app_title);
        String text = context.getString(R.string.string_notification_for_app_info);

        // From API 26 the channel ID goes to the platform builder; older versions use
        // NotificationCompat with the same ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, "COM.ZENVORIA.TOOLS.HHTEC")
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.mipmap.ic_notification_icon)
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "COM.ZENVORIA.TOOLS.HHTEC")
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.mipmap.ic_notification_icon);
            builder.setContentIntent(pendingIntent);
            return builder.build();
        }
    }

    /**
     * Uses the same intent, request code 0 and channel as buildAppNotification, so both resolve to
     * the same PendingIntent. The title follows App.connectionState and the body is msg.
     */
    public static Notification buildStatusNotification(Context context, String msg) {

        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        }

        String title;
        if (App.connectionState == ProductConfig.ConnectionState.DISCONNECTED) {
            title = context.getString(R.string.string_notification_tap_to_connect);
        } else if (App.connectionState == ProductConfig.ConnectionState.CONNECTING) {
            title = context.getString(R.string.string_main_connecting);
        } else if (App.connectionState == ProductConfig.ConnectionState.CONNECTED) {
            title = context.getString(R.string.string_main_connected);
        } else {
            title = context.getString(R.string.app_name);
        }
        // A msg of "NULL" replaces the state-based title with the app name while msg is still
        // shown as the text; a null msg throws here.
        if (msg.equalsIgnoreCase("NULL")) {
            title = context.getString(R.string.app_name);
        }
        String text = msg;
        int icon = R.mipmap.ic_notification_icon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, "COM.ZENVORIA.TOOLS.HHTEC")
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(icon)
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "COM.ZENVORIA.TOOLS.HHTEC")
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(icon);
            builder.setContentIntent(pendingIntent);
            return builder.build();
        }
    }

    /**
     * Re-encodes as JPEG until the size is at most 100 KB by integer division: 102,400 to 103,423
     * bytes count as 100 and stop the loop, 103,424 bytes counts as 101 and continues. Quality 0
     * is the last try, kept even when still larger. Alpha is lost since JPEG has none.
     */
    public static Bitmap compressBitmap(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        // Quality steps through 100, 90 … 0; after the quality-0 pass options becomes -10 and the
        // loop ends, so at most eleven re-encodes follow the first.
        while (baos.toByteArray().length / 1024 > 100 && options >= 0) {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
        return bitmap;
    }

    /**
     * A null bitmap returns null, and an IOException also leaves null. NO_WRAP keeps the Base64
     * string on one line.
     */
    public static String encodeBitmapToBase64(Bitmap srcImage) {
        String smallImgStr = null;
        ByteArrayOutputStream smallImgOutput = null;
        if (srcImage != null) {
            try {
                smallImgOutput = new ByteArrayOutputStream();
                srcImage.compress(Bitmap.CompressFormat.JPEG, 100, smallImgOutput);
                smallImgOutput.flush();
                smallImgOutput.close();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray after close still
                // returns the encoded bytes.
                smallImgStr = Base64.encodeToString(smallImgOutput.toByteArray(), Base64.NO_WRAP);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (smallImgOutput != null) {
                    try {
                        smallImgOutput.flush();
                        smallImgOutput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return smallImgStr;
    }

    /**
     * Uses binary units, 1 KB = 1024 B. 1536 gives "1.5 KB", and 1024 gives "1024 B" because the
     * KB branch needs more than 1024. 157286400 gives "150 MB" because values above 100 drop the
     * decimal, while GB always keeps one. String.format uses the default locale, so the decimal
     * mark can be a comma.
     */
    public static String formatFileSize(long fileSize) {
        if (fileSize == 0)
            return "0 B";
        String result;
        float value;
        if (fileSize >= 1024L * 1024L * 1024L) {     // 大于等于 1GB
            value = fileSize / (1024f * 1024f * 1024f);
            result = String.format("%.1f GB", value);
        } else if (fileSize >= 1024 * 1024) {         //大于等于 1MB
            value = fileSize / (1024f * 1024f);
            result = String.format(value > 100 ? "%.0f MB" : "%.1f MB", value);
        } else if (fileSize > 1024) {                 //大于 1KB
            value = fileSize / (1024f);
            result = String.format(value > 100 ? "%.0f KB" : "%.1f KB", value);
        } else {
            // Negative sizes also land here, e.g. "-5 B".
            result = String.format("%d B", fileSize);
        }
        return result;
    }

    /**
     * Reads the scene's entry without touching counters or the day flag; a parse exception gives
     * null.
     */
    public static PositionAdsInfo getAdsInfo(AppConfig.AdScene location) {
        try {
            MMKV mmkv = MMKV.mmkvWithID("h_admob_ads_settings");
            String adInfo = mmkv.decodeString(location.name());
            return JSON.parseObject(adInfo, PositionAdsInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false when nothing was parsed or isShow is not 1. A zero day flag means first use:
     * it is stamped with now and true is returned. A flag from an earlier day resets both counters
     * and stamps now. Otherwise the result is true only while both counters are below their
     * limits; a show limit of 3 with 3 shows gives false. Each path except the first two rewrites
     * the entry.
     */
    public static boolean canShowAds(AppConfig.AdScene location) {
        try {
            MMKV mmkv = MMKV.mmkvWithID("h_admob_ads_settings");
            String adInfo = mmkv.decodeString(location.name());
            PositionAdsInfo adInfoObj = JSON.parseObject(adInfo, PositionAdsInfo.class);
            if (adInfoObj == null) {
                return false;
            }
            if (adInfoObj.getIsShow() != 1) {
                return false;
            }
            int click_times_limit = adInfoObj.getAdsClickTimesLimit();
            int show_times_limit = adInfoObj.getAdsShowTimesLimit();
            int clickTimes = adInfoObj.getAdsClickTimes();
            int showTimes = adInfoObj.getAdsShowTimes();
            long show_time_flag = adInfoObj.getAdsShowTimeFlag();
            if (show_time_flag != 0) {
                // 不是同一天则重置计数
                if (!AppUtils.isSameDay(show_time_flag)) {
                    adInfoObj.setAdsClickTimes(0);
                    adInfoObj.setAdsShowTimes(0);
                    adInfoObj.setCanShow(true);
                    adInfoObj.setAdsShowTimeFlag(Calendar.getInstance().getTimeInMillis());
                    String adsInfo = JSON.toJSONString(adInfoObj);
                    mmkv.encode(location.name(), adsInfo);
                    // The reset path skips the limit check; with counters at 0 this differs from
                    // that check only when a limit is 0 or below.
                    return true;
                }
                if (clickTimes < click_times_limit && showTimes < show_times_limit) {
                    adInfoObj.setCanShow(true);
                    String adsInfo = JSON.toJSONString(adInfoObj);
                    mmkv.encode(location.name(), adsInfo);
                    return true;
                } else {
                    adInfoObj.setCanShow(false);
                    String adsInfo = JSON.toJSONString(adInfoObj);
                    mmkv.encode(location.name(), adsInfo);
                    return false;
                }
            } else {
                adInfoObj.setAdsShowTimeFlag(Calendar.getInstance().getTimeInMillis());
                String adsInfo = JSON.toJSONString(adInfoObj);
                mmkv.encode(location.name(), adsInfo);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, such as malformed JSON, falls through to true, whereas a null parse
        // result gives false.
        return true;
    }

    /**
     * The count is written first because canShowAds reads the stored entry to recompute canShow.
     */
    public static void countAdShow(AppConfig.AdScene location) {
        updateAdsInfo(location, 1, -1, -1);
        canShowAds(location);
    }

    /**
     * Same as countAdShow, for the click counter.
     */
    public static void countAdClick(AppConfig.AdScene location) {
        updateAdsInfo(location, -1, 1, -1);
        canShowAds(location);
    }

    /**
     * After stamping now, the following canShowAds sees today's date and applies only the limit
     * check, never the reset.
     */
    public static void updateShowTimeFlag(AppConfig.AdScene location) {
        updateAdsInfo(location, -1, -1, Calendar.getInstance().getTimeInMillis());
        canShowAds(location);
    }

    // 参数为 -1 时不修改对应字段
    private static void updateAdsInfo(AppConfig.AdScene location, int showTimes, int clickTimes, long showTimeFlag) {
        MMKV mmkv = MMKV.mmkvWithID("h_admob_ads_settings");
        String value = mmkv.decodeString(location.name());
        PositionAdsInfo adInfoObj = JSON.parseObject(value, PositionAdsInfo.class);
        if (adInfoObj == null) {
            return;
        }
        if (clickTimes != -1) {
            adInfoObj.setAdsClickTimes(adInfoObj.getAdsClickTimes() + clickTimes);
        }
        if (showTimes != -1) {
            adInfoObj.setAdsShowTimes(adInfoObj.getAdsShowTimes() + showTimes);
        }
        if (showTimeFlag != -1) {
            adInfoObj.setAdsShowTimeFlag(showTimeFlag);
        }
        String adsInfo = JSON.toJSONString(adInfoObj);
        mmkv.encode(location.name(), adsInfo);
        Logger.log("ADS_POSITION_CONFIG", "--NEW--" + location.name() + "---" + adsInfo);
    }

    /**
     * Codes 3, 5 and any other unlisted value give the name of AdScene.NULL; 56 is the only code
     * above 8.
     */
    public static String getAdPositionName(int type) {
        switch (type) {
            case 0:
                return AppConfig.AdScene.SPLASHADCOLD.name();
            case 1:
                return AppConfig.AdScene.CONNECTAD.name();
            case 2:
                return AppConfig.AdScene.DISCONNECTAD.name();
            case 4:
                return AppConfig.AdScene.MAINBANNERAD.name();
            case 6:
                return AppConfig.AdScene.CONNECTREPORTAD.name();
            case 7:
                return AppConfig.AdScene.LOCALAD.name();
            case 8:
                return AppConfig.AdScene.BACKAD.name();
            case 56:
                return AppConfig.AdScene.SPLASHADHOT.name();
        }
        return AppConfig.AdScene.NULL.name();
    }
}
