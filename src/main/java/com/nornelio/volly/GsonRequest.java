/*
 * Adapts Volley's Request so that it sends a form body and reads a JSON reply. The constructor
 * stores the target class, the params, the optional headers and the success listener. Volley then
 * calls getHeaders and getParams to build the request. It calls parseNetworkResponse on a worker
 * thread to turn the reply bytes into a T, and deliverResponse to pass that T to the listener. A
 * reply that fails to decode or parse becomes a ParseError, which Volley sends to the error
 * listener.
 */
package com.nornelio.volly;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the params as a form, with the headers when given, and parses the reply with Gson into
 * the given class.
 */
public class GsonRequest<T> extends Request<T> {

    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private final Map<String, Object> params;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, Object> params,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // Passes null headers, which getHeaders later turns into an empty map.
        this(method, url, clazz, params, null, listener, errorListener);
    }

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, Object> params,
                       Map<String, String> headers, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.params = params;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // An empty map means Volley adds no headers of its own beyond its defaults.
        return headers != null ? headers : Collections.<String, String>emptyMap();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        if (params == null) {
            // With no params Volley sends no form body.
            return null;
        }
        Map<String, String> form = new HashMap<>();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Each value is sent as its String.valueOf text, and null becomes an empty string;
            // e.g. {deviceId: null, count: 3} is sent as deviceId= and count=3.
            form.put(param.getKey(), param.getValue() == null ? "" : String.valueOf(param.getValue()));
        }
        return form;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the reply's Content-Type, or UTF-8 when none is
            // named.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The cache headers are kept so that Volley's cache can store the reply under its
            // rules.
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
