/*
 * Sends a signed Volley request to a weather forecast service and delivers the response body as a
 * string. The constructor turns its url argument into the query part, and getUrl joins the service
 * base with that query. getHeaders signs a GET for that same address with OAuth HMAC-SHA1.
 * parseNetworkResponse decodes the body with the charset named in the response headers.
 */
package com.teltezo.manager;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import com.google.gson.JsonSyntaxException;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class WeatherRequest<T> extends JsonRequest<T> {
    String queryString = "?lat=13.0604&lon=80.2496&format=json";
    /**
     * The forecast service; the launcher sets it from the pref_weather_url setting.
     */
    static String serviceUrl = "https://weather-ydn-yql.media.yahoo.com/forecastrss";

    /**
     * The url argument is a query without the leading "?": for "lat=1&lon=2" the query becomes
     * "?lat=1&lon=2&format=json"; an empty url keeps the default query.
     */
    public WeatherRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        if (!"".equals(url))
            queryString = "?"+url+"&format=json";
    }

    private T parseResponse(String jsonString) {
        Log.i("Response", "parseResponse: "+jsonString);
        return  (T) jsonString;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            parseResponse(json);
            // The decoded string itself is handed back, so the listener receives a String whatever
            // T is declared as; the response is cached as its headers allow.
            return Response.success((T) json, HttpHeaderParser.parseCacheHeaders(response));
        } catch(UnsupportedEncodingException  e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * The Authorization header is computed from getUrl(), so it signs the same address that is
     * requested; an OAuthException becomes an AuthFailureError, which Volley reports as an auth
     * failure.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
            final Map<String, String> params = new HashMap<String, String>();

            String authString = null;
            OAuthConsumer consumer = new OAuthConsumer(null, "YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", null);
            consumer.setProperty("oauth_signature_method", "HMAC-SHA1");
            OAuthAccessor accessor = new OAuthAccessor(consumer);

        try {
            OAuthMessage message = null;
            try {
                message = accessor.newRequestMessage("GET", getUrl(), null);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            try {
                authString = message.getAuthorizationHeader(null);
            } catch (IOException e) {
                e.printStackTrace();
            }

            params.put("Authorization", authString);
        } catch (OAuthException e) {
            throw new AuthFailureError(e.getMessage());
        }
            params.put("Yahoo-App-Id", "YOUR_APP_ID");
            params.put("Content-Type", "application/json");
            return params;
    }

    @Override
    public String getUrl() {
        Log.i("WeatherRequest", "getUrl: "+serviceUrl+queryString);
        // With the query above, the result is the service address followed by
        // "?lat=1&lon=2&format=json&u=f"; the logged url lacks the final "&u=f".
        return serviceUrl+queryString + "&u=f";
    }
}
