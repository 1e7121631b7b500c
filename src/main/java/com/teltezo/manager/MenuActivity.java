package com.teltezo.manager;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Launcher menu: starts a session, lists the saved ones, opens the extras and the settings, and
 * shows the weather at the range.
 */
public class MenuActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
    }

    private void open(Intent intent) {
        startActivity(intent);
        finish();
    }

    public void onStartClick(View view) {
        // A one-player session: the aiming screen, then MainActivity.
        open(new Intent(this, LegacyCamDoneActivity.class).putExtra("Result", 1024));
    }

    public void onSessionsClick(View view) {
        open(new Intent(this, LoadSessionActivity.class));
    }

    public void onExtrasClick(View view) {
        open(new Intent(this, ExtraActivity.class));
    }

    public void onSettingsClick(View view) {
        open(new Intent(this, MySettings.class));
    }

    /**
     * Weather for the device's location, or for a place the user names when there is none.
     */
    public void onWeatherClick(View view) {
        if (!isWifiConnected(this) && !isMobileConnected(this)) {
            showNoInternetDialog(this);
            return;
        }
        Location location = isLocationEnabled(this) ? new LocationTracker(this).location : null;
        if (location != null) {
            requestWeather(String.format(Locale.US, "lat=%.4f&lon=%.4f", location.getLatitude(), location.getLongitude()));
            return;
        }
        new PlaceSearchDialog.Builder(this).setListener(new PlaceSearchDialog.OnSearchListener() {
            @Override
            public void onSearch(String address) {
                if (!address.isEmpty()) requestWeather("location=" + Uri.encode(address));
            }
        }).build().show();
    }

    void requestWeather(String query) {
        WeatherRequest.serviceUrl = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE)
                .getString(getString(R.string.pref_weather_url), WeatherRequest.serviceUrl);
        final TextView answer = (TextView) findViewById(R.id.WeatherText);
        answer.setText(R.string.weather_wait);
        RequestManager.getInstance(this).addToRequestQueue(new WeatherRequest<String>(Request.Method.GET, query, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        answer.setText(describeWeather(json));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        answer.setText("Weather error: " + error);
                    }
                }));
    }

    /**
     * The place, temperature, condition and wind of the forecast service's answer.
     */
    static String describeWeather(String json) {
        try {
            JSONObject forecast = new JSONObject(json);
            JSONObject now = forecast.getJSONObject("current_observation");
            JSONObject condition = now.getJSONObject("condition");
            JSONObject wind = now.getJSONObject("wind");
            return String.format(Locale.US, "%s: %d°F %s, wind %d mph from %d°",
                    forecast.getJSONObject("location").getString("city"), condition.getInt("temperature"),
                    condition.getString("text"), wind.getInt("speed"), wind.getInt("direction"));
        } catch (JSONException e) {
            return "Weather error: " + e.getMessage();
        }
    }
}
