/*
 * Keeps one process-wide Volley request queue, built from the context given to the first
 * getInstance call; later contexts are ignored. Requests are queued only after
 * TokenUtils.ensureToken calls back its completion callback.
 */
package com.zenvoria.netutilstec.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zenvoria.netutilstec.contract.CompleteCallback;

public final class VolleyRequestManager {

    private RequestQueue requestQueue;
    private static VolleyRequestManager instance;
    private static Context appContext;

    private VolleyRequestManager(Context context) {

        appContext = context;
        requestQueue = getRequestQueue();
    }

    public final RequestQueue getRequestQueue() {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext);
        }
        return requestQueue;
    }
    //singleton instance
    public static synchronized VolleyRequestManager getInstance(Context context) {

        if (instance == null) {
            instance = new VolleyRequestManager(context);
        }
        return instance;
    }

    //adds the request to the request queue once TokenUtils.ensureToken calls back
    public final <T> void addToRequestQueue(Request<T> request) {

        // The add happens inside the callback, so the request waits for the token step and is
        // never queued if onComplete is not called.
        TokenUtils.ensureToken(new CompleteCallback() {
            @Override
            public void onComplete() {
                getRequestQueue().add(request);
            }
        });
    }
}
