/*
 * Holds app-wide mutable state as public static fields, covering connection timing and traffic
 * counters, server and ad lists and speed-test and timer flags, along with enums naming ad
 * providers, formats, scenes and placements. Any thread may read or write these fields. Only the
 * three flags are volatile, so only their writes are guaranteed visible across threads without
 * locking.
 */
package com.zenvoria.netutilstec.cache;

import com.google.android.gms.ads.AdView;
import com.zenvoria.netutilstec.dao.AdsInfo;
import com.zenvoria.netutilstec.dao.ConfigInfo;
import com.zenvoria.netutilstec.dao.ServerInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class AppConfig {
    public static String connectTimeText;
    public static String connectDurationText;
    public static String serverAddress;
    public static String currentServer;
    static String dailyUsageKey = "daily_usage";
    public static Long uploadedBytes = 0L;
    public static Long downloadedBytes = 0L;
    public static Long txBytesAtConnect = 0L;
    public static long connectedMillis = 0L;
    public static long bytesUsed = 0;
    public static boolean premium;
    public static long dataLimit;
    public static boolean installReportPending = true;
    public static List<ServerInfo> serverList = new ArrayList<>();
    public static List<ServerInfo> unsortedServerList = new ArrayList<>();
    public static List<ServerInfo> fetchedServerList = new ArrayList<>();
    public static ArrayList<AdView> adViews = new ArrayList<>(1);
    public static List<AdsInfo> adsInfoList = new ArrayList<>();
    public static Long rxBytesAtConnect = 0L;
    public static int retryCount = 0;
    public static int clickCount = 0;
    public static volatile boolean stopSpeedTest = false;
    public static volatile boolean speedTestRunning = false;
    public static volatile boolean stopConnectTimer = false;
    public static ConfigInfo configInfo;

    /**
     * Each constant carries a numeric code, and NULL uses -1 in each of the first three enums.
     */
    public enum AdProvider implements Serializable {
        NULL(-1),
        FB(1),
        ADMOB(0);
        /**
         * The code is private with no getter, so nothing outside this enum can read it.
         */
        private Integer mValue;

        AdProvider(int mValue) {
            this.mValue = mValue;
        }
    }

    public enum AdFormat implements Serializable {
        NULL(-1),
        INTERSTITIALAD(3),
        NATIVEAD(0),
        BANNERAD(1),
        NATIVEBANNERAD(4),
        OPENAD(5),
        REWARDEDAD(6);
        private Integer mValue;

        AdFormat(int mValue) {
            this.mValue = mValue;
        }
    }

    public enum AdScene implements Serializable {
        NULL(-1),
        SPLASHADCOLD(0),
        /**
         * Codes are not consecutive; SPLASHADHOT uses 56, and AdScene exposes its code as a public
         * field.
         */
        SPLASHADHOT(56),
        CONNECTAD(1),
        DISCONNECTAD(2),
        MAINBANNERAD(4),
        LOCALAD(7),
        CONNECTREPORTAD(6),
        BACKAD(8);
        public Integer mValue;

        AdScene(int mValue) {
            this.mValue = mValue;
        }
    }

    /**
     * Used as keys of the ad cache in AdCacheHelper, which holds one entry per constant.
     */
    public enum AdPlacement implements Serializable {
        INTERSTITIAL4DC,
        INTERSTITIAL4C,
        NATIVE4DC,
        NATIVE4C,
        BANNER4NORMAL
    }
}
