package com.zenvoria.netutilstec.adcache;

import com.zenvoria.netutilstec.App;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.dao.MyBannerAd;
import com.zenvoria.netutilstec.dao.MyInterstitialAd;
import com.zenvoria.netutilstec.dao.MyNativeAd;

import java.util.Date;

/**
 * Static front for the placement cache kept in App.adCache; every method creates that
 * cache on first use, so callers need no setup.
 */
public final class AdCacheHelper {
    public static void put(AppConfig.AdPlacement placement, AdEntry adEntry) {
        if (App.adCache == null) {
            LruCache<AppConfig.AdPlacement, AdEntry> mInstance = new LruCache<>();
            // With insertion order off, a put on an existing placement moves it to the front of
            // the cache.
            mInstance.keepInsertionOrder = false;
            App.adCache = mInstance;
        }
        App.adCache.put(placement, adEntry);
    }

    public static AdEntry get(AppConfig.AdPlacement placement) {
        if (App.adCache == null) {
            LruCache<AppConfig.AdPlacement, AdEntry> mInstance = new LruCache<>();
            mInstance.keepInsertionOrder = false;
            App.adCache = mInstance;
        }
        AdEntry adEntry = App.adCache.get(placement);
        // An expired entry is removed and null is returned, so callers never receive a stale ad.
        if (adEntry == null || isExpired(adEntry.timestamp)) {
            if (adEntry != null && isExpired(adEntry.timestamp)) {
                App.adCache.remove(placement);
                return null;
            } else if (adEntry == null) {
                App.adCache.remove(placement);
            }
        }
        return adEntry;
    }

    public static void remove(AppConfig.AdPlacement placement) {
        if (App.adCache == null) {
            LruCache<AppConfig.AdPlacement, AdEntry> mInstance = new LruCache<>();
            mInstance.keepInsertionOrder = false;
            App.adCache = mInstance;
        }
        App.adCache.remove(placement);
    }

    /**
     * Checks only the key and ignores expiry, so this can be true while get returns null.
     */
    public static boolean isCached(AppConfig.AdPlacement placement) {
        if (App.adCache == null) {
            LruCache<AppConfig.AdPlacement, AdEntry> mInstance = new LruCache<>();
            mInstance.keepInsertionOrder = false;
            App.adCache = mInstance;
        }
        return App.adCache.containsKey(placement);
    }

    public static AdEntry newInterstitialEntry(MyInterstitialAd myInterstitialAd, long timestamp) {
        return new AdEntry(myInterstitialAd, timestamp);
    }

    public static AdEntry newNativeEntry(MyNativeAd myNativeAd, long timestamp) {
        return new AdEntry(myNativeAd, timestamp);
    }

    public static AdEntry newBannerEntry(MyBannerAd myBannerAd, long timestamp) {
        return new AdEntry(myBannerAd, timestamp);
    }

    // Cached ads expire after 30 minutes
    private static boolean isExpired(long timestamp) {
        // The timestamp must be epoch milliseconds; the check is strict, so an entry exactly
        // 1800000 ms old still counts as fresh.
        return new Date().getTime() - timestamp > 1800000L;
    }

    /**
     * Only the field matching the factory used is set; the other ad fields stay null.
     */
    public static final class AdEntry {
        public MyInterstitialAd interstitialAd = null;
        public MyNativeAd nativeAd = null;
        public MyBannerAd bannerAd = null;
        public long timestamp = 0L;

        private AdEntry(MyInterstitialAd myInterstitialAd, long timestamp) {
            this.interstitialAd = myInterstitialAd;
            this.timestamp = timestamp;
        }

        private AdEntry(MyNativeAd myNativeAd, long timestamp) {
            this.nativeAd = myNativeAd;
            this.timestamp = timestamp;
        }

        private AdEntry(MyBannerAd myBannerAd, long timestamp) {
            this.bannerAd = myBannerAd;
            this.timestamp = timestamp;
        }
    }
}
