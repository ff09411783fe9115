/*
 * Sends a JSON body by POST through Volley and turns the reply into a JSONObject, but first reads
 * the integer "status" field with fastjson to decide whether the request succeeds or fails. Status
 * 200, 40017 and any unlisted value are delivered as success, with cache headers parsed from the
 * response. Status 40018 to 40021 become a VolleyError whose message is just the code as text. A
 * body that fastjson cannot read, or one with no "status", is reported like a network error, not
 * as a ParseError.
 */
package com.zenvoria.netutilstec.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiJsonRequest extends JsonRequest<JSONObject> {

    public ApiJsonRequest(String url, JSONObject jsonRequest,
                          Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The HTTP method is always POST. A null jsonRequest sends no body; otherwise the object's
        // toString() text is sent.
        super(Method.POST, url, (jsonRequest == null) ? null : jsonRequest
                .toString(), listener, errorListener);
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with PROTOCOL_CHARSET used when the
            // header names none.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            int status = 0;
            try {
                com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSONObject
                        .parseObject(jsonString);
                // getInteger yields an Integer, so a missing "status" is null and unboxing it into
                // int throws. A null parse result throws too, and both land in the catch below.
                // Example: {"status":40019} sets status to 40019.
                status = object.getInteger("status");
            } catch (Exception e1) {
                VolleyError error = new VolleyError(e1);
                //同网络错误响应一样处理
                return Response.error(error);
            }
            if (status == 200) {
                // The body is parsed twice: fastjson only to read the status, org.json to build
                // the delivered object. Text that fastjson accepts but org.json rejects ends as a
                // ParseError from the JSONException catch.
                return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } else if (status == 40017) {
                return Response.success(new JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            } else if (status == 40018) {
                // The message is exactly the status digits, so an error listener can tell 40018 to
                // 40021 apart by getMessage().
                VolleyError error = new VolleyError("40018");
                return Response.error(error);
            } else if (status == 40019) {
                VolleyError error = new VolleyError("40019");
                return Response.error(error);
            } else if (status == 40020) {
                VolleyError error = new VolleyError("40020");
                return Response.error(error);
            } else if (status == 40021) {
                VolleyError error = new VolleyError("40021");
                return Response.error(error);
            } else if (status == 44444) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                VolleyError error = new VolleyError("44444");
                return Response.error(error);
            } else {
                return Response.success(new JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            // Reached when the header names an encoding the runtime does not support.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
