/*
 * The launcher screen: each button starts another activity and finishes this one, and a weather
 * summary is fetched for the view on this screen. The weather path runs from onWeatherClick, which
 * checks connectivity and location permission, possibly through onRequestPermissionsResult, into
 * showWeather, which chooses coordinates or a typed place. It then reaches requestWeather, which
 * queues a Volley request whose listeners write describeWeather's text or an error into that view.
 */
package com.teltezo.manager;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    static final int REQUEST_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // The launcher is a fresh start: no game hand-off is pending.
        difficultyPending = false;
    }

    /**
     * Every menu button goes through here: the menu finishes once the next screen is started, so
     * the other screens start MenuActivity explicitly to come back.
     */
    private void open(Intent intent) {
        startActivity(intent);
        finish();
    }

    /**
     * Asks for the new session's name, notes and whether to sight in the scope first.
     */
    public void onStartClick(View view) {
        // The fields are read only when OK is pressed, so they hold whatever the user typed by
        // then; Cancel starts nothing.
        final View form = getLayoutInflater().inflate(R.layout.start_session_dialog, null);
        new AlertDialog.Builder(this).setTitle("New session").setView(form)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A one-player session: the aiming screen, then MainActivity.
                        Intent intent = new Intent(MenuActivity.this, LegacyCamDoneActivity.class).putExtra("Result", 1024)
                                .putExtra("Notes", ((EditText) form.findViewById(R.id.SessionNotes)).getText().toString())
                                .putExtra("isSightInScope", ((CheckBox) form.findViewById(R.id.SightInScope)).isChecked());
                        // Without a name MainActivity names the session after its date.
                        String name = ((EditText) form.findViewById(R.id.SessionName)).getText().toString().trim();
                        // A blank or all-space name leaves the Name extra unset rather than
                        // sending an empty string.
                        if (!name.isEmpty()) intent.putExtra("Name", name);
                        open(intent);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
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
        // Only when neither Wi-Fi nor mobile data is connected does the dialog replace the
        // request; nothing else happens then.
        if (!isWifiConnected(this) && !isMobileConnected(this)) {
            showNoInternetDialog(this);
            return;
        }
        // Either fine or coarse location is enough to go on; only when both are missing does it
        // ask, and then for fine location alone, with the flow resuming in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        showWeather();
    }

    /**
     * Either answer goes on: granted, the weather for here; denied, the place search.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is not read; showWeather chooses its path from whether a location is
        // available.
        if (requestCode == REQUEST_LOCATION) showWeather();
    }

    void showWeather() {
        // LocationTracker is consulted only when location services are on; otherwise location
        // stays null and the place search is shown.
        Location location = isLocationEnabled(this) ? new LocationTracker(this).location : null;
        if (location != null) {
            // Locale.US keeps a dot as the decimal mark whatever the device locale; e.g. 40.12344,
            // -3.70379 becomes lat=40.1234&lon=-3.7038.
            requestWeather(String.format(Locale.US, "lat=%.4f&lon=%.4f", location.getLatitude(), location.getLongitude()));
            return;
        }
        new PlaceSearchDialog.Builder(this).setListener(new PlaceSearchDialog.OnSearchListener() {
            @Override
            public void onSearch(String address) {
                // An empty search is dropped; otherwise the place is URL-encoded so spaces survive
                // the query, e.g. "New York" becomes location=New%20York.
                if (!address.isEmpty()) requestWeather("location=" + Uri.encode(address));
            }
        }).build().show();
    }

    void requestWeather(String query) {
        // A stored preference overrides the static serviceUrl, with the current static value as
        // the default; being static, the override holds for every later WeatherRequest.
        WeatherRequest.serviceUrl = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE)
                .getString(getString(R.string.pref_weather_url), WeatherRequest.serviceUrl);
        final TextView answer = (TextView) findViewById(R.id.WeatherText);
        // The waiting text shows at once; the response or error listener replaces it later.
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
                        // The VolleyError's own string goes into the view, so every kind of
                        // request failure ends here.
                        answer.setText("Weather error: " + error);
                    }
                }));
    }

    /**
     * The place, temperature, condition and wind of the forecast service's answer.
     */
    static String describeWeather(String json) {
        try {
            // Every field is read with a get method, which throws JSONException when a key is
            // missing or of the wrong type, so any gap in the answer gives the error text instead
            // of a partial line.
            JSONObject forecast = new JSONObject(json);
            JSONObject now = forecast.getJSONObject("current_observation");
            JSONObject condition = now.getJSONObject("condition");
            JSONObject wind = now.getJSONObject("wind");
            // getInt truncates decimals, e.g. a temperature of 71.6 shows as 71; a result reads
            // like "Springfield: 71°F Sunny, wind 5 mph from 270°".
            return String.format(Locale.US, "%s: %d°F %s, wind %d mph from %d°",
                    forecast.getJSONObject("location").getString("city"), condition.getInt("temperature"),
                    condition.getString("text"), wind.getInt("speed"), wind.getInt("direction"));
        } catch (JSONException e) {
            // The exception message names the missing key or the parse problem, so the view shows
            // why the answer was rejected.
            return "Weather error: " + e.getMessage();
        }
    }
}
