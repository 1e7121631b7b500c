/*
 * Runs the launcher's weather button against WeatherStandIn, a local HTTP server started for each
 * test, and checks the text that appears in WeatherText. The paths covered are a granted location
 * permission, a denied one that falls back to a typed place, no network, and an error from the
 * service. Location mode, providers, the permission answer and the network state are set through
 * Settings and Robolectric shadows before the weather is asked for.
 */
package com.teltezo.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standins.WeatherStandIn;

/** The weather button of the launcher against the weather stand-in. */
public class WeatherTest extends AppTest {
    WeatherStandIn weather;

    @Before
    public void startWeather() throws Exception {
        // Port 0 lets the server take any free port, and the URL below is built from the port it
        // got.
        weather = WeatherStandIn.start(0);
        prefs().edit().putString(context().getString(R.string.pref_weather_url),
                "http://127.0.0.1:" + weather.port() + "/forecastrss").commit();
    }

    @After
    public void stopWeather() {
        // Stopping the server after each test frees its port before the next test starts a new
        // one.
        weather.stop();
    }

    void locationMode(int mode) {
        Settings.Secure.putInt(context().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    /**
     * Waits up to 10000 ms for the text to differ from the weather_wait message, then returns
     * whatever replaced it.
     */
    String weatherShown(MenuActivity menu) {
        String waiting = menu.getString(R.string.weather_wait);
        idleUntil(() -> !text(menu, R.id.WeatherText).equals(waiting), 10000);
        return text(menu, R.id.WeatherText);
    }

    /** Weather, without the location permission: it asks for it, and goes on with the answer. */
    MenuActivity weatherAnswering(int answer) {
        MenuActivity menu = start(MenuActivity.class);
        press(menu, "Weather");
        ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
        // The request must name ACCESS_FINE_LOCATION and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application first lets the activity's own permission checks
            // see the grant.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Robolectric only records the request, so the answer is handed back by calling
        // onRequestPermissionsResult with the recorded request code.
        menu.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{answer});
        idle();
        return menu;
    }

    @Test
    public void weatherAsksForTheLocationThenIsForTheDevicesLocation() {
        // Location is in high-accuracy mode with GPS on but no fix, and only the network provider
        // has a location.
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // GPS is on too, with no fix yet
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(51.3);
        here.setLongitude(-0.65);
        shadowOf(locations).simulateLocation(here);
        MenuActivity menu = weatherAnswering(PackageManager.PERMISSION_GRANTED);
        assertEquals("51.3000,-0.6500: 84°F Partly Cloudy, wind 2 mph from 349°", weatherShown(menu));
        // No location updates were requested from the network provider, so the location shown came
        // without a new request.
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void deniedLocationSearchesForAPlace() {
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        MenuActivity menu = weatherAnswering(PackageManager.PERMISSION_DENIED);
        // After a denial the latest dialog is the place search dialog, and its typed place is
        // trimmed to Camp Perry before it is searched.
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.place_search_dialog_location_ET)).setText(" Camp Perry ");
        search.findViewById(R.id.place_search_dialog_ok_TV).performClick();
        assertEquals("Camp Perry: 48°F Partly Cloudy, wind 11 mph from 13°", weatherShown(menu));
    }

    @Test
    public void noNetworkOffersTheSettings() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline: the No Internet Connection alert appears and
        // WeatherText stays empty.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MenuActivity menu = start(MenuActivity.class);
        press(menu, "Weather");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());
        assertEquals("", text(menu, R.id.WeatherText));
    }

    @Test
    public void aServiceErrorIsShown() {
        prefs().edit().putString(context().getString(R.string.pref_weather_url),
                "http://127.0.0.1:" + weather.port() + "/nowhere").commit();
        // The forecast path is replaced by /nowhere and location is off. requestWeather is then
        // called directly with a location query, which skips the button and the permission step.
        locationMode(Settings.Secure.LOCATION_MODE_OFF);
        MenuActivity menu = start(MenuActivity.class);
        menu.requestWeather("location=x");
        // The test fixes only the "Weather error: " prefix.
        assertTrue(weatherShown(menu).startsWith("Weather error: "));
    }
}
