/*
 * Builds request headers and a signed token-request JSON, and reads device and advertising
 * identifiers. getHeaders starts a token fetch only while the static tokenReady flag is true: it
 * clears the flag first, and TokenInitCallback or TokenExpiryCallback sets it again when the fetch
 * ends. buildTokenJson combines a fixed app id, the package name, getDeviceId, the app's first MD5
 * signature hash and a server-adjusted timestamp, then signs the sorted values with computeSign.
 * getAdvertisingId binds to a Play services service, blocks until AdServiceConnection delivers the
 * binder, and reads the id through AdvertisingIdProxy.
 */
package com.zenvoria.netutilstec.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.zenvoria.netutilstec.App;
import com.zenvoria.netutilstec.ads.ApiClient;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.config.ConfigStore;
import com.zenvoria.netutilstec.contract.CompleteCallback;
import com.zenvoria.netutilstec.contract.TokenCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public final class TokenUtils {
    /**
     * True when no refresh started by getHeaders is pending. It is false from the fetchAccessToken
     * call until one of the two callbacks runs.
     */
    public static boolean tokenReady = true;
    public static boolean sdkEnabled = true;
    /**
     * Hashes android_id, Build.SERIAL and Build.TIME with md5Half, giving 16 hex chars. If MD5 is
     * unavailable, it returns the unhashed concatenation.
     */
    public static String getDeviceId(Context context) {
        String androidID = Settings.Secure.getString(context.getContentResolver(), "android_id");
        String serial = Build.SERIAL;
        long buildTime = Build.TIME;
        // String concatenation turns a null android_id or serial into the text "null" rather than
        // throwing.
        String rawId = androidID + serial + buildTime;
        try {
            return md5Half(rawId);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return rawId;
        }
    }

    /**
     * Gives the MD5 hex of each signing certificate of this app. On lookup failure the list is
     * empty, so get(0) in buildTokenJson throws and its catch returns "".
     */
    private static ArrayList<String> getSignatureHash() {
        return PackageSignatures.getSignatureHashes(App.appContext, App.appContext.getPackageName(), "MD5");
    }

    /**
     * Any refresh started here runs asynchronously, so Authorization carries whatever token is
     * stored at this moment: the old one, or none before the first fetch completes.
     */
    public static HashMap<String, String> getHeaders() {
        HashMap<String, String> params = new HashMap<>();
        // Only one token refresh at a time; the callbacks reset the flag.
        if (tokenReady) {
            tokenReady = false;
            if (AppConfig.configInfo == null) {
                ApiClient.Companion.get(App.appContext).fetchAccessToken(new TokenInitCallback());
            } else {
                // A refresh happens only once the server-adjusted time is more than 120000 ms past
                // expiry. With difference 0 and expireTime 1,000,000, a now of 1,100,000 gives
                // 980,000 and keeps the token, while 1,130,000 gives 1,010,000 and refreshes.
                long timeStamp = Calendar.getInstance().getTimeInMillis() - 120000 + ConfigStore.getDifferenceTime();
                if (timeStamp > AppConfig.configInfo.getExpireTime()) {
                    ApiClient.Companion.get(App.appContext).fetchAccessToken(new TokenExpiryCallback());
                } else {
                    // No fetch runs on this branch, so the flag is restored here. Otherwise it
                    // would stay false and getHeaders would never start another refresh.
                    tokenReady = true;
                }
            }

        }
        try {
            if (AppConfig.configInfo != null) {
                // The token goes in as stored, with no prefix added.
                params.put("Authorization", AppConfig.configInfo.getToken());
            }
            params.put("versionName", AppUtils.getVersionName(App.appContext));
            // If the package lookup throws, versionCode is missing from the map, but the entries
            // already added are still returned.
            params.put("versionCode", App.appContext.getPackageManager().getPackageInfo(App.appContext
                    .getPackageName(), 0).versionCode + "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Joins the values with "irut" and takes their MD5 hex. It then appends the constant key and
     * takes MD5 hex again, giving 32 lowercase hex chars.
     */
    private static String computeSign(ArrayList<String> list) throws NoSuchAlgorithmException {
        String newSgn = joinValues(list, "irut");
        String secKey = "jfkejrhg==";
        String md5New = md5Hex(newSgn);
        String finSg = md5Hex(md5New + secKey);
        return finSg;
    }

    /**
     * Calls callback.onComplete() on every path: directly, or from either fetchAccessToken
     * callback, so callers cannot tell success from failure. It ignores tokenReady and may overlap
     * a refresh started by getHeaders.
     */
    public static void ensureToken(final CompleteCallback callback) {
        if (AppConfig.configInfo==null){
            ApiClient.Companion.get(App.appContext).fetchAccessToken(new TokenCallback() {
                @Override
                public void onSuccess() {
                    callback.onComplete();
                }

                @Override
                public void onFailure() {
                    callback.onComplete();
                }
            });
        } else {
            // Uses the same expiry rule as getHeaders: a fetch happens once the adjusted time is
            // more than 120000 ms past getExpireTime.
            long timeStamp = Calendar.getInstance().getTimeInMillis() - 120000 + ConfigStore.getDifferenceTime();
            if (timeStamp > AppConfig.configInfo.getExpireTime()) {
                ApiClient.Companion.get(App.appContext).fetchAccessToken(new TokenCallback() {
                    @Override
                    public void onSuccess() {
                        callback.onComplete();
                    }

                    @Override
                    public void onFailure() {
                        callback.onComplete();
                    }
                });
            } else {
                // With a still-valid token, onComplete runs synchronously on the calling thread.
                // On the fetch paths it runs later, from the fetch callbacks.
                callback.onComplete();
            }
        }
    }

    /**
     * Skips null entries. A nested list is joined with no separator and always followed by the
     * separator, while a plain value gets one only when it is not last. For example, ["a",
     * ["b","c"], "d"] with "-" gives "a-bc-d".
     */
    private static String joinValues(List<?> array, String separator) {
        StringBuffer sb = new StringBuffer();
        if (array != null && array.size() > 0) {
            for (int i = 0; i < array.size(); i++) {
                if (array.get(i) != null && array.get(i) != "") {
                    if (array.get(i) instanceof List) {
                        sb.append(joinValues((List<?>) array.get(i), ""));
                        sb.append(separator);
                    } else {
                        sb.append(array.get(i));
                        if (i != array.size() - 1) {
                            sb.append(separator);
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    public static String buildTokenJson() {

        String json = "";
        try {
            // Unlike the expiry checks, there is no 120000 offset here. The same timeStr is put
            // into the signed list and into the timeStamp field, so the two match.
            long timeStamp = Calendar.getInstance().getTimeInMillis() + ConfigStore.getDifferenceTime();
            String timeStr = timeStamp + "";
            HashMap<String, Object> tokenMap = new HashMap<>();
            tokenMap.put("appId", "10021");
            tokenMap.put("packageName", App.appContext.getPackageName());
            tokenMap.put("deviceId", getDeviceId(App.appContext));
            // Only the first signature is used. Appending "" turns a null hash into the text
            // "null".
            tokenMap.put("sg", getSignatureHash().get(0) + "");
            ArrayList<String> signValues = new ArrayList<>();
            signValues.add("10021");
            signValues.add(App.appContext.getPackageName());
            signValues.add(getDeviceId(App.appContext));
            signValues.add(getSignatureHash().get(0));
            signValues.add(timeStr);
            // Sorting in natural String order makes the joined string, and so sgv, independent of
            // the order the values were added.
            Collections.sort(signValues);
            Log.d("TOKEN_DV", signValues.toString());
            tokenMap.put("sgv", computeSign(signValues));
            tokenMap.put("timeStamp", timeStr);
            json = JSON.toJSONString(tokenMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("TOKEN_DS", String.valueOf(json));
        return json;
    }

    /**
     * Uses the same hex encoding as md5Hex but keeps characters 8 to 23. That is the middle 16 of
     * the 32 chars, covering digest bytes 4 to 11.
     */
    private static String md5Half(String str) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] digest = messageDigest.digest(str.getBytes());
        StringBuilder buffer = new StringBuilder();
        for (byte b : digest) {
            int i;
            i = b & 0xff;
            String hexString = Integer.toHexString(i);
            // Integer.toHexString drops leading zeros, so byte 0x0a gives "a". Prepending "0"
            // keeps exactly two chars per byte.
            if (hexString.length() < 2) {
                buffer.append(0);
            }
            buffer.append(hexString);
        }
        String newStr = buffer.toString().substring(8, 24);
        return newStr;
    }

    /**
     * Returns the full 32-char lowercase hex MD5 of the string's bytes in the platform default
     * charset.
     */
    private static String md5Hex(String str) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] digest = messageDigest.digest(str.getBytes());
        StringBuilder buffer = new StringBuilder();
        for (byte b : digest) {
            int i;
            i = b & 0xff;
            String hexString = Integer.toHexString(i);
            if (hexString.length() < 2) {
                buffer.append(0);
            }
            buffer.append(hexString);
        }
        return buffer.toString();
    }

    // Reads the advertising id straight from the Play services binder; blocks, so not for the main thread.
    public static String getAdvertisingId(Context context) throws Exception{

        // ServiceConnection callbacks arrive on the main thread, so blocking it on take() below
        // would never receive the binder. This branch returns a message text instead of an id.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            return "Cannot call in the main thread, You must call in the other thread";
        }
        // When the Play Store package is absent, this throws NameNotFoundException out of the
        // method before any binding.
        context.getPackageManager().getPackageInfo("com.android.vending", 0);
        AdServiceConnection conn = new AdServiceConnection();
        Intent intent = new Intent(
                "com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // bindService returns at once. The binder arrives later through onServiceConnected, which
        // puts it into conn.queue.
        if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            try {
                if (conn.consumed) {
                    throw new IllegalStateException();
                }
                conn.consumed = true;
                // take() blocks this thread until onServiceConnected has delivered the binder.
                IBinder binder = conn.queue.take();
                return new AdvertisingIdProxy(binder)
                        .readAdvertisingId();
            } finally {
                // Unbinding in finally releases the connection after a successful read, and also
                // after a RemoteException or an interrupted take().
                context.unbindService(conn);
            }
        } else {
            // Returns "" when the service cannot be bound; the connection is released all the same.
            context.unbindService(conn);
            return "";
        }
    }

    /**
     * Hands the binder from the main-thread callback to the waiting caller through a queue that
     * holds at most one element. Disconnection is ignored.
     */
    final static class AdServiceConnection implements ServiceConnection {

        boolean consumed = false;
        final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<>(
                1);

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // put() would block if a binder were already queued. On interruption the binder is
                // not delivered.
                this.queue.put(service);
            } catch (InterruptedException e) {

            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * A minimal binder client: it writes the interface token, sends transaction 1 and reads a
     * string from the reply.
     */
    final static class AdvertisingIdProxy implements IInterface {

        private IBinder binder;

        public AdvertisingIdProxy(IBinder binder) {
            this.binder = binder;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        public String readAdvertisingId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String str = null;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.binder.transact(1, data, reply, 0);
                // The reply starts with a status. readException rethrows any exception the remote
                // side recorded before the string is read.
                reply.readException();
                str = reply.readString();
            } finally {
                // Both parcels are recycled in finally, so they are returned even when transact or
                // readException throws.
                reply.recycle();
                data.recycle();
            }
            return str;
        }
    }
}
