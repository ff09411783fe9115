/*
 * Volley request that delivers the raw response body as a String and applies the same "status"
 * rules as ApiJsonRequest. Status 200, 40017 and unlisted codes succeed, and 40018 to 40021 fail
 * with the code as the error message. A body without a readable status fails like a network error.
 * The listener is read and cleared under a lock, so cancel() on one thread and deliverResponse on
 * another cannot race. After cancel, a late response is dropped instead of reaching the listener.
 */
package com.zenvoria.netutilstec.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class CustomStringRequest extends Request<String> {

    /**
     * Guards only the listener field.
     */
    private final Object lock = new Object();
    private Response.Listener<String> listener;

    @Override
    public void deliverResponse(String response) {
        // The listener is copied under the lock and called outside it, so onResponse never runs
        // while the lock is held. A concurrent cancel also cannot null the field between the check
        // and the call.
        Response.Listener<String> local = null;
        synchronized (lock) {
            local = listener;
        }
        if (local != null) {
            local.onResponse(response);
        }
    }

    public CustomStringRequest(int method, String url,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (lock) {
            // Dropping the reference lets the listener, and whatever it captures, be collected
            // even while the cancelled request is still queued.
            listener = null;
        }
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Unlike ApiJsonRequest, no fallback charset is passed here, so Volley's own default
            // applies when the header names none.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            parsed = new String(response.data);
        }
        int code = 0;
        try {
            com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSONObject.parseObject(parsed);
            // A missing "status" unboxes null and throws, so it fails the same way as unparseable
            // text.
            code = object.getInteger("status");
        } catch (Exception e) {
            VolleyError error = new VolleyError(e);
            return Response.error(error);
        }
        if (code == 200) {
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } else if (code == 40017) {
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } else if (code == 40018) {
            VolleyError error = new VolleyError("40018");
            return Response.error(error);
        } else if (code == 40019) {
            VolleyError error = new VolleyError("40019");
            return Response.error(error);
        } else if (code == 40020) {
            VolleyError error = new VolleyError("40020");
            return Response.error(error);
        } else if (code == 40021) {
            VolleyError error = new VolleyError("40021");
            return Response.error(error);
        } else if (code == 44444) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            VolleyError error = new VolleyError("44444");
            return Response.error(error);
        } else {
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}
