package com.teltezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import standins.WeatherStandIn;

/** The weather button of the launcher against the weather stand-in. */
public class WeatherTest extends AppTest {
    WeatherStandIn weather;

    @Before
    public void startWeather() throws Exception {
        weather = WeatherStandIn.start(0);
        prefs().edit().putString(context().getString(R.string.pref_weather_url),
                "http://127.0.0.1:" + weather.port() + "/forecastrss").commit();
    }

    @After
    public void stopWeather() {
        weather.stop();
    }

    void locationMode(int mode) {
        Settings.Secure.putInt(context().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    String weatherShown(MenuActivity menu) {
        String waiting = menu.getString(R.string.weather_wait);
        idleUntil(() -> !text(menu, R.id.WeatherText).equals(waiting), 10000);
        return text(menu, R.id.WeatherText);
    }

    @Test
    public void weatherForTheDevicesLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(51.3);
        here.setLongitude(-0.65);
        shadowOf(locations).simulateLocation(here);
        MenuActivity menu = start(MenuActivity.class);
        press(menu, "Weather");
        assertEquals(MenuActivity.describeWeather(WeatherStandIn.forecast("51.3000,-0.6500", 51.3, -0.65, false)), weatherShown(menu));
        assertTrue(text(menu, R.id.WeatherText).startsWith("51.3000,-0.6500: "));
    }

    @Test
    public void weatherForASearchedPlace() {
        locationMode(Settings.Secure.LOCATION_MODE_OFF);
        MenuActivity menu = start(MenuActivity.class);
        press(menu, "Weather");
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.place_search_dialog_location_ET)).setText(" Camp Perry ");
        search.findViewById(R.id.place_search_dialog_ok_TV).performClick();
        String shown = weatherShown(menu);
        assertEquals(MenuActivity.describeWeather(WeatherStandIn.forecast("Camp Perry", 0, 0, false)), shown);
        assertTrue(shown, shown.matches("Camp Perry: \\d+°F .+, wind \\d+ mph from \\d+°"));
    }

    @Test
    public void noNetworkOffersTheSettings() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MenuActivity menu = start(MenuActivity.class);
        press(menu, "Weather");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());
        assertEquals("", text(menu, R.id.WeatherText));
    }

    @Test
    public void serviceRefusesUnsignedRequestsAndTheAppShowsAnError() throws Exception {
        URL forecast = new URL("http://127.0.0.1:" + weather.port() + "/forecastrss?location=x&format=json");
        assertEquals(401, ((HttpURLConnection) forecast.openConnection()).getResponseCode());

        prefs().edit().putString(context().getString(R.string.pref_weather_url),
                "http://127.0.0.1:" + weather.port() + "/nowhere").commit();
        locationMode(Settings.Secure.LOCATION_MODE_OFF);
        MenuActivity menu = start(MenuActivity.class);
        menu.requestWeather("location=x");
        assertTrue(weatherShown(menu).startsWith("Weather error: "));
    }
}
