/*
 * Tests the JavaScriptInterface that an ADvantage registers, calling its ADvNativCallBack_ methods
 * as an ad's script would. Robolectric shadows supply sensor events, location fixes, display
 * rotation, view size and network state. open() builds Test1 without starting it, adds sensors or
 * removes providers, and only then runs setup, because the interface checks what the device offers
 * when the ad view is created. ADvantage's static sensor and location state is shared by every
 * view the tests create.
 */
package net.dorlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import net.dorlavio.test.Test1;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9 and 10: the JavaScriptInterface that an ADvantage registers, as an ad's script reaches it. */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {

    /**
     * Shadow sensors that the device has only after open(true, ...) adds them.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    private Test1 activity;
    private ShadowSensorManager sensors;
    private WebView webView;

    /** Test1 with its ad view; the device has the sensors and location providers given. */
    private JavaScriptInterface open(boolean withSensors, boolean withLocation) {
        ActivityController<Test1> controller = Robolectric.buildActivity(Test1.class);
        // get() before setup() returns the activity before onCreate has run, so the device can be
        // changed before the ad view exists.
        activity = controller.get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        if (withSensors) {
            sensors.addSensor(accelerometer);
            sensors.addSensor(compass);
        }
        if (!withLocation) {
            LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).removeProvider(LocationManager.GPS_PROVIDER);
            shadowOf(locations).removeProvider(LocationManager.NETWORK_PROVIDER);
        }
        controller.setup();
        webView = ADvantageViewTest.webView((ADvantage) ADvantageViewTest.content(activity));
        return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface(ADvantage.JS_INTERFACE_NAME);
    }

    private void send(Sensor sensor, float... values) {
        // Delivers the event to the listeners registered for that sensor.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    @Test
    public void accelerometerAndCompassFillTheirValuesAndReadyFlagsUntilStopped() throws Exception {
        JavaScriptInterface js = open(true, true);
        // The error string lists compass, accelerometer and location in that order, each marked OK
        // or NO.
        assertEquals("COMPASS OK;ACCELEROMETER OK;GPS/NETWORK LOCATION OK;", js.getError());
        js.ADvNativCallBack_startAccelerometerListening();
        js.ADvNativCallBack_startCompassListening();
        // Neither is ready until its first event arrives.
        assertFalse(js.ADvNativCallBack_isAccelerometerReady() || js.ADvNativCallBack_isCompassReady());

        send(accelerometer, 0.5f, -1f, 9.75f);
        send(compass, 200f, 0f, 0f);
        JSONObject acceleration = js.ADvNativCallBack_getAcceleration();
        // The values come back as x, y, z from the accelerometer event: 0.5, -1 and 9.75.
        assertEquals("0.5 -1.0 9.75", acceleration.get("x") + " " + acceleration.get("y") + " " + acceleration.get("z"));
        // The compass reading is the event's first value, 200 degrees.
        assertEquals(200f, js.ADvNativCallBack_getCompass(), 0f);
        assertTrue(js.ADvNativCallBack_isAccelerometerReady() && js.ADvNativCallBack_isCompassReady());

        js.ADvNativCallBack_stopAccelerometerListening();
        js.ADvNativCallBack_stopCompassListening();
        // Both stops unregister, leaving no sensor listener.
        assertTrue(sensors.getListeners().isEmpty());
        assertFalse(js.ADvNativCallBack_isAccelerometerReady() || js.ADvNativCallBack_isCompassReady());
    }

    @Test
    public void compassDirectionNamesTheSixteenPoints() {
        JavaScriptInterface js = open(true, true);
        js.ADvNativCallBack_startCompassListening();
        // Sixteen points with O for east, and N repeated at the end to cover the wrap past 360.
        String[] points = {"N", "NNO", "NO", "ONO", "O", "OSO", "SO", "SSO", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N"};
        float[] degrees = {0, 11, 33, 55, 77, 99, 121, 143, 165, 191, 213, 235, 257, 280, 302, 324, 347};
        for (int i = 0; i < points.length; i++) {
            // Each point is checked 10 degrees above its listed degree; for example, 21 gives NNO
            // and 357 gives N.
            send(compass, degrees[i] + 10, 0f, 0f);
            assertEquals(points[i], js.ADvNativCallBack_getCompassDirection());
            if (i > 0) {
                // Half a degree below a listed degree still gives the previous point, so 10.5
                // gives N and 346.5 gives NNW; each boundary lies between these two checks.
                send(compass, degrees[i] - 0.5f, 0f, 0f);
                assertEquals(points[i - 1], js.ADvNativCallBack_getCompassDirection());
            }
        }
    }

    @Test
    public void withoutSensorsAndLocationGetErrorSaysSoForEveryAdView() {
        JavaScriptInterface js = open(false, false);
        assertEquals("NO COMPASS;NO ACCELEROMETER;NO LOCATION;", js.getError());
        // A second ad view reassigns ADvantage's static managers, and the first interface's error
        // string stays as it was.
        new ADvantage(activity);
        assertEquals("NO COMPASS;NO ACCELEROMETER;NO LOCATION;", js.getError());
    }

    @Test
    public void locationFillsGeolocationAndTheReadyFlagOfItsProviderUntilStopped() throws Exception {
        JavaScriptInterface js = open(false, true);
        js.ADvNativCallBack_startLocationListening();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(48.2);
        gps.setLongitude(16.37);
        // The location listeners run on the main looper, so the looper is idled before reading.
        shadowOf(locations).simulateLocation(gps);
        shadowOf(Looper.getMainLooper()).idle();
        // Latitude and longitude come from the GPS fix; the network fix below overwrites them.
        assertEquals("{\"latitude\":48.2,\"longitude\":16.37}", js.ADvNativCallBack_getGeolocation().toString());
        assertTrue(js.ADvNativCallBack_isLocationGpsReady());
        assertFalse(js.ADvNativCallBack_isLocationNetworkReady());

        // A network fix sets only the network flag; its coordinates are not checked.
        shadowOf(locations).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js.ADvNativCallBack_isLocationNetworkReady());

        js.ADvNativCallBack_stopLocationListening();
        // Stopping removes both providers' requests and clears both flags.
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertFalse(js.ADvNativCallBack_isLocationGpsReady() || js.ADvNativCallBack_isLocationNetworkReady());
    }

    @Test
    public void deviceVersionRotationDimensionAndPermissions() throws Exception {
        JavaScriptInterface js = open(false, true);
        JSONObject device = js.ADvNativCallBack_getDeviceInfo();
        assertEquals(Build.DEVICE + " " + Build.MANUFACTURER + " Android " + Build.VERSION.RELEASE,
                device.get("name") + " " + device.get("vendor") + " " + device.get("OS") + " " + device.get("version"));
        assertEquals(ADvantage.version, js.ADvNativCallBack_getADvantageVersion());

        int[] rotations = {0, 90, 180, 270};
        for (int r = 0; r < 4; r++) {
            // Surface rotations 0 to 3 come back as 0, 90, 180 and 270 degrees.
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(r);
            assertEquals(rotations[r], js.ADvNativCallBack_getRotation());
        }

        // setMeasuredDimension is protected, so reflection is used to give the web view a measured
        // size of 320 by 50.
        ReflectionHelpers.callInstanceMethod(android.view.View.class, webView, "setMeasuredDimension",
                ReflectionHelpers.ClassParameter.from(int.class, 320), ReflectionHelpers.ClassParameter.from(int.class, 50));
        assertEquals("{\"width\":320,\"height\":50}", js.ADvNativCallBack_getWebViewDimension().toString());

        JSONObject permissions = js.ADvNativCallBack_getPermissionInfo();
        // The test fixes the exact keys, their order and their values on the default Robolectric
        // device.
        assertEquals("{\"Calendar\":false,\"SMS\":false,\"Camera\":false,\"GoolgeMaps\":true,"
                + "\"Rotation\":true,\"Compass\":true,\"Acceleration\":true}", permissions.toString());
    }

    @Test
    public void connectionTellsWifiMobileKindsNoneAndRoaming() throws Exception {
        JavaScriptInterface js = open(false, true);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        int[][] networks = {{ConnectivityManager.TYPE_WIFI, 0}, {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS}, {ConnectivityManager.TYPE_MOBILE, 0},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE}, {ConnectivityManager.TYPE_ETHERNET, 0}};
        // Expected kinds: Wi-Fi as WIFI, EDGE as GPRS, UMTS as 3G, mobile with subtype 0 as No
        // internet1, LTE as its subtype number 13, and Ethernet as No internet3.
        String[] kinds = {"WIFI", "GPRS", "3G", "No internet1", "13", "No internet3"};
        for (int i = 0; i < kinds.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    networks[i][0], networks[i][1], true, NetworkInfo.State.CONNECTED));
            assertEquals("{\"Connectiontype\":\"" + kinds[i] + "\",\"isRoaming\":\"false\"}", js.ADvNativCallBack_getConnection().toString());
        }
        // No active network also gives No internet3; roaming is taken from TelephonyManager and
        // reported as the string "true".
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        assertEquals("{\"Connectiontype\":\"No internet3\",\"isRoaming\":\"true\"}", js.ADvNativCallBack_getConnection().toString());
    }
}
