/*
 * Connects JavaScript running in an ad WebView to native device data and actions. Each public
 * method either reads static state kept by ADvantage (sensor readings, readiness flags,
 * geolocation, camera parameters) or queries Android system services, and returns a plain value or
 * a JSONObject. The constructor stores the WebView, Handler and ADvantage instance, takes the
 * context from ADvantage, and builds a status string of supported sensors that getError returns.
 * Sensor values only change after the matching start listening method has run, until the stop
 * method is called. The camera flow has two steps: ADvNativCallBack_startCamera stores the upload
 * parameters and launches capture, then processCameraRequest resizes, compresses and POSTs the
 * returned bitmap as multipart form data.
 */
package net.dorlavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WebView and handler belong to each instance, but the ADvantage reference, the context and
 * the status string are static, so constructing a second instance replaces them for every
 * instance.
 */
public class JavaScriptInterface {

    /**
     * Used for its measured size in ADvNativCallBack_getWebViewDimension, and passed back to
     * ADvantage.onInvalidContent when showHTML finds the empty pixel.
     */
    private WebView webView;

    /**
     * showHTML posts its content check here, so the check runs on the handler's looper thread
     * rather than on the thread that called from JavaScript.
     */
    private Handler callbackHandler;

    /**
     * Static, yet assigned through this in the constructor; the last constructed interface decides
     * which ADvantage instance showHTML reports to.
     */
    private static ADvantage adVantage;

    // fields for camera call
    private static final int CAMERA_PIC_REQUEST = 1337; // identifier for the camera intent
    /**
     * Replaced on each ADvNativCallBack_startCamera call; within this class it is only handed to
     * startActivityForResult.
     */
    Intent ADCAMintent; // CAMERA call
    /**
     * Taken from ADvantage in the constructor and set to null if that throws; the rotation,
     * permission, connection and toast code all call it without a null check, and startCamera
     * casts it to Activity.
     */
    static Context ADContext; // application context

    /**
     * Slots in the five-element array built by ADvNativCallBack_getDeviceInfo; each index is used
     * once to fill the array and once to copy into the JSON object.
     */
    private final int getDeviceInfoName = 0;
    private final int getDeviceInfoVendor = 1;
    private final int getDeviceInfoOS = 2;
    private final int getDeviceInfoVersion = 3;
    private final int getDeviceInfoClosebutton = 4;

    /** --Ab hier Indizes mit Connection Information-- **/
    private final int getConnectionType = 0;
    /**
     * Slots 0 and 1 of the two-element string array in ADvNativCallBack_getConnection, holding the
     * connection type and the roaming flag.
     */
    private final int getIsRoaming = 1;

    // geolocation handed to JavaScript
    private JSONObject ADgetGeolocation = new JSONObject();

    // indices of the permission information
    private final int getPermCalendar = 0;
    /**
     * Together with the calendar index above these cover 0 through 6, matching the seven-element
     * boolean array in ADvNativCallBack_getPermissionInfo.
     */
    private final int getPermSMS = 1;
    private final int getPermCamera = 2;
    private final int getPermGoogleMaps = 3;
    private final int getPermRotation = 4;
    private final int getPermCompass = 5;
    private final int getPermAcceleration = 6;

    /**
     * Semicolon-terminated status entries, for example "COMPASS OK;NO ACCELEROMETER;GPS/NETWORK
     * LOCATION OK;", rebuilt on every construction and shared by all instances.
     */
    private static String JavaScriptInterfaceError = "";

    /**
     * Create a new instance of the JavaScriptInterface object
     * 
     * @param _webView
     *            the WebView to interact with
     * @param _callbackHandler
     *            a Handler to call back on
     * @param _adVantage
     *            the ADvantage instance providing context and sensor data
     */
    public JavaScriptInterface(WebView _webView, Handler _callbackHandler, ADvantage _adVantage) {
        this.webView = _webView;
        this.callbackHandler = _callbackHandler;
        this.adVantage = _adVantage;

        // If getContext throws, construction still completes with a null context, and the
        // context-based methods below will not work.
        try {
            this.ADContext = this.adVantage.getContext();
        } catch (Exception e) {
            this.ADContext = null;
        }

        // The compass branch assigns instead of appending, which restarts the status string; the
        // next two branches append, so entries always appear in the order compass, accelerometer,
        // location.
        if (ADvantage.isCompassSupported()) {
            this.JavaScriptInterfaceError = "COMPASS OK;";
        } else {
            Log.d(ADvantage.TAG, "JSInterface: NO COMPASS");
            this.JavaScriptInterfaceError = "NO COMPASS;";
        }
        if (ADvantage.isAccelerometerSupported()) {
            this.JavaScriptInterfaceError = this.JavaScriptInterfaceError + "ACCELEROMETER OK;";
        } else {
            Log.d(ADvantage.TAG, "JSInterface: NO ACCELEROMETER");
            this.JavaScriptInterfaceError = this.JavaScriptInterfaceError + "NO ACCELEROMETER;";
        }
        // Location counts as available when either the GPS or the network provider is supported.
        if (ADvantage.isLocationGpsSupported() || ADvantage.isLocationNetorkSupported()) {
            this.JavaScriptInterfaceError = this.JavaScriptInterfaceError + "GPS/NETWORK LOCATION OK;";
        } else {
            Log.d(ADvantage.TAG, "JSInterface: NO LOCATION");
            this.JavaScriptInterfaceError = this.JavaScriptInterfaceError + "NO LOCATION;";
        }

    } // end JSInterface

    /**
     * AdVantage native Callback startAccelerometerListening()
     */
    public void ADvNativCallBack_startAccelerometerListening() {
        // Passes ADvantage's own listener; its readings end up in ADvantage.getAccelerometer,
        // which ADvNativCallBack_getAcceleration reads.
        ADvantage.startAccelerometerListening(ADvantage.AccelerometerListener);
    }

    /**
     * AdVantage native Callback startCompassListening()
     */
    public void ADvNativCallBack_startCompassListening() {
        // Readings end up in ADvantage.getDegreeToNorth, which both compass getters read.
        ADvantage.startCompassListening(ADvantage.CompassListener);
    }

    /**
     * AdVantage native Callback startLocationListening()
     */
    public void ADvNativCallBack_startLocationListening() {
        // The same two support checks that built the status string decide the flags passed for GPS
        // and network.
        ADvantage.startLocationListening(ADvantage.isLocationGpsSupported(), ADvantage.isLocationNetorkSupported());
    }

    /**
     * AdVantage native Callback isAccelerometerReady()
     */
    public boolean ADvNativCallBack_isAccelerometerReady() {
        // Returns the static flag as ADvantage last set it; nothing here checks whether listening
        // was started.
        return ADvantage.accelerometerIsReady;
    }

    /**
     * AdVantage native Callback isCompassReady()
     */
    public boolean ADvNativCallBack_isCompassReady() {
        return ADvantage.compassIsReady;
    }

    /**
     * AdVantage native Callback isLocationGpsReady()
     */
    public boolean ADvNativCallBack_isLocationGpsReady() {
        return ADvantage.locationGpsIsReady;
    }

    /**
     * AdVantage native Callback isLocationNetworkReady()
     */
    public boolean ADvNativCallBack_isLocationNetworkReady() {
        return ADvantage.locationNetworkIsReady;
    }

    /**
     * AdVantage native Callback stopAccelerometerListening()
     */
    public void ADvNativCallBack_stopAccelerometerListening() {
        ADvantage.stopAccelerometerListening();
    }

    /**
     * AdVantage native Callback stopCompassListening()
     */
    public void ADvNativCallBack_stopCompassListening() {
        ADvantage.stopCompassListening();
    }

    /**
     * AdVantage native Callback stopLocationListening()
     */
    public void ADvNativCallBack_stopLocationListening() {
        // Always passes true for both providers, whichever of them were started.
        ADvantage.stopLocationListening(true, true);
    }

    /**
     * Checks the given HTML String for the ad server's empty pixel and informs the app if it is found.
     * 
     * @param html
     */
    public void showHTML(final String html) {
        // call back on the Handler to check the content
        callbackHandler.post(new Runnable() {
            // Runs later on the handler's thread, so a null html fails there when contains is
            // called, not in the JavaScript caller.
            public void run() {
                // A plain substring test: ADSERVER_EMPTY_PIXEL anywhere in the markup marks the ad
                // as empty.
                if (html.contains(ADvantage.ADSERVER_EMPTY_PIXEL)) {
                    Log.d(ADvantage.TAG, ADvantage.JS_INTERFACE_NAME + ".showHTML(): HTML String contains the ADSERVER_EMPTY_PIXEL(" + ADvantage.ADSERVER_EMPTY_PIXEL + ")");

                    // inform app
                    adVantage.onInvalidContent(webView);
                } else {
                    // Only logs; ADvantage is not informed when the ad has content.
                    Log.d(ADvantage.TAG, ADvantage.JS_INTERFACE_NAME + ".showHTML(): HTML String does NOT contain the ADSERVER_EMPTY_PIXEL(" + ADvantage.ADSERVER_EMPTY_PIXEL + ")");
                }

            }
        });
    }

    /**
     * Javascript Returns the Device Information.
     * 
     * @throws JSONException
     */
    public JSONObject ADvNativCallBack_getDeviceInfo() throws JSONException {

        // Values are gathered in an array indexed by the getDeviceInfo constants, then copied to
        // JSON under fixed keys.
        String[] DeviceInfo = new String[5];
        // Array of Strings
        // Import feste Informationen für Android Callback
        DeviceInfo[getDeviceInfoName] = Build.DEVICE;
        DeviceInfo[getDeviceInfoVendor] = Build.MANUFACTURER;
        DeviceInfo[getDeviceInfoOS] = "Android";
        DeviceInfo[getDeviceInfoVersion] = Build.VERSION.RELEASE;
        // Checks the key map for a BACK key; the result goes out as the string "true" or "false",
        // not as a JSON boolean.
        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)) {
            DeviceInfo[getDeviceInfoClosebutton] = "true";
        } else {
            DeviceInfo[getDeviceInfoClosebutton] = "false";
        }

        JSONObject ADgetDeviceInfoJson = new JSONObject();
        ADgetDeviceInfoJson.put("name", DeviceInfo[getDeviceInfoName]);
        ADgetDeviceInfoJson.put("vendor", DeviceInfo[getDeviceInfoVendor]);
        ADgetDeviceInfoJson.put("OS", DeviceInfo[getDeviceInfoOS]);
        ADgetDeviceInfoJson.put("version", DeviceInfo[getDeviceInfoVersion]);
        ADgetDeviceInfoJson.put("closeButton", DeviceInfo[getDeviceInfoClosebutton]);

        return ADgetDeviceInfoJson;
    }

    /**
     * Javascript Returns the ADvantage Version Information.
     * 
     * @return Number if Version Information
     */
    public int ADvNativCallBack_getADvantageVersion() {

        try {
            return ADvantage.version;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Javascript Returns the Rotation of the Device from 0 to 270
     * 
     * @return Number of Degrees 0 to 270
     */
    public int ADvNativCallBack_getRotation() {

        int i_getRotation;
        // Fetched before the try, so a failure while getting the display reaches the caller; only
        // the orientation checks fall back to 0.
        Display ADDisplay = ((WindowManager) ADContext.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
        try {
            // Maps the Surface rotation constant to degrees, for example ROTATION_90 gives 90 and
            // any unmatched value gives 0; getOrientation is queried again for each comparison.
            if (ADDisplay.getOrientation() == Surface.ROTATION_0) {
                i_getRotation = 0;
            } else if (ADDisplay.getOrientation() == Surface.ROTATION_90) {
                i_getRotation = 90;
            } else if (ADDisplay.getOrientation() == Surface.ROTATION_180) {
                i_getRotation = 180;
            } else if (ADDisplay.getOrientation() == Surface.ROTATION_270) {
                i_getRotation = 270;
            } else {
                i_getRotation = 0;
            }
            return i_getRotation;
        } catch (Exception e) {
            return 0;
        }

    }

    /** --Ab hier kommen die Funktionen für den Sensor Zugriff-- **/
    /**
     * Javascript Returns the Acceleration with actual DeviceInclination
     * 
     * @throws JSONException
     */
    public JSONObject ADvNativCallBack_getAcceleration() throws JSONException {

        JSONObject ADgetAccelerationJson = new JSONObject();

        // Sends the first three entries of ADvantage.getAccelerometer as x, y and z, whatever the
        // listener last stored there.
        ADgetAccelerationJson.put("x", ADvantage.getAccelerometer[0]);
        ADgetAccelerationJson.put("y", ADvantage.getAccelerometer[1]);
        ADgetAccelerationJson.put("z", ADvantage.getAccelerometer[2]);
        return ADgetAccelerationJson;
    }

    /**
     * Javascript Returns the Compass Degree Facet to the Nord
     * 
     * @return Number of Compass Degrees
     */
    public float ADvNativCallBack_getCompass() {

        // Returns the static value as last stored by the compass listener.
        return ADvantage.getDegreeToNorth;

    }

    /**
     * Javascript Returns the Nord Facet from to the Compass Degree
     * 
     * @return String of the compass direction (N, NNO, NO, ... NNW)
     */
    public String ADvNativCallBack_getCompassDirection() {
        // Sixteen named sectors with O in place of E, e.g. 100 falls in 99 to 121 and gives OSO,
        // 345 gives NNW and 350 gives N. Sector widths differ, S spanning 165 to 191. Anything
        // below 11, negatives included, gives N; the empty string is reached only when no
        // comparison holds, as with NaN.
        String gCD = "";
        if (ADvantage.getDegreeToNorth < 11) {
            gCD = "N";
        } else if (ADvantage.getDegreeToNorth >= 11 && ADvantage.getDegreeToNorth < 33) {
            gCD = "NNO";
        } else if (ADvantage.getDegreeToNorth >= 33 && ADvantage.getDegreeToNorth < 55) {
            gCD = "NO";
        } else if (ADvantage.getDegreeToNorth >= 55 && ADvantage.getDegreeToNorth < 77) {
            gCD = "ONO";
        } else if (ADvantage.getDegreeToNorth >= 77 && ADvantage.getDegreeToNorth < 99) {
            gCD = "O";
        } else if (ADvantage.getDegreeToNorth >= 99 && ADvantage.getDegreeToNorth < 121) {
            gCD = "OSO";
        } else if (ADvantage.getDegreeToNorth >= 121 && ADvantage.getDegreeToNorth < 143) {
            gCD = "SO";
        } else if (ADvantage.getDegreeToNorth >= 143 && ADvantage.getDegreeToNorth < 165) {
            gCD = "SSO";
        } else if (ADvantage.getDegreeToNorth >= 165 && ADvantage.getDegreeToNorth < 191) {
            gCD = "S";
        } else if (ADvantage.getDegreeToNorth >= 191 && ADvantage.getDegreeToNorth < 213) {
            gCD = "SSW";
        } else if (ADvantage.getDegreeToNorth >= 213 && ADvantage.getDegreeToNorth < 235) {
            gCD = "SW";
        } else if (ADvantage.getDegreeToNorth >= 235 && ADvantage.getDegreeToNorth < 257) {
            gCD = "WSW";
        } else if (ADvantage.getDegreeToNorth >= 257 && ADvantage.getDegreeToNorth < 280) {
            gCD = "W";
        } else if (ADvantage.getDegreeToNorth >= 280 && ADvantage.getDegreeToNorth < 302) {
            gCD = "WNW";
        } else if (ADvantage.getDegreeToNorth >= 302 && ADvantage.getDegreeToNorth < 324) {
            gCD = "NW";
        } else if (ADvantage.getDegreeToNorth >= 324 && ADvantage.getDegreeToNorth < 347) {
            gCD = "NNW";
        } else if (ADvantage.getDegreeToNorth >= 347) {
            gCD = "N";
        } else {
            gCD = "";
        }
        return gCD;

    }

    /**
     * Javascript Returns the Dimension of the Webview
     * 
     * @throws JSONException
     */
    public JSONObject ADvNativCallBack_getWebViewDimension() throws JSONException {

        JSONObject ADgetWebViewDimensionJson = new JSONObject();

        // Measured sizes in pixels from the last layout pass; both are 0 if the view has not been
        // measured yet.
        ADgetWebViewDimensionJson.put("width", this.webView.getMeasuredWidth());
        ADgetWebViewDimensionJson.put("height", this.webView.getMeasuredHeight());

        return ADgetWebViewDimensionJson;
    }

    /** AdVantage native Callbacks - ADvGetPermission **/
    /**
     * Javascript returns the Permission Information
     * 
     * @throws JSONException
     */
    public JSONObject ADvNativCallBack_getPermissionInfo() throws JSONException {

        // Reads the permissions requested in the manifest of package net.dorlavio, which says
        // nothing about whether they were granted.
        PackageManager pm = ADContext.getPackageManager();
        boolean[] gPI = new boolean[7];
        JSONObject ADgetPermissionInfoJson = new JSONObject();

        try {
            PackageInfo packageInfo =
                    pm.getPackageInfo("net.dorlavio", PackageManager.GET_PERMISSIONS);
            // Get Permissions
            String[] requestedPermissions = packageInfo.requestedPermissions;

            for (int i = 0; i < requestedPermissions.length; i++) {
                if (requestedPermissions[i].contentEquals("android.permission.WRITE_CALENDAR")) {
                    gPI[getPermCalendar] = true;
                } else if (requestedPermissions[i].contentEquals("android.permission.WRITE_SMS")) {
                    gPI[getPermSMS] = true;
                } else if (requestedPermissions[i].contentEquals("android.permission.CAMERA")) {
                    gPI[getPermCamera] = true;
                } else if (requestedPermissions[i].contentEquals("android.permission.ACCESS_COARSE_LOCATION")) {
                    gPI[getPermGoogleMaps] = true;
                }
                // Rotation, compass and acceleration are set on every pass, so they are true
                // exactly when the package lists at least one permission.
                gPI[getPermRotation] = true;
                gPI[getPermCompass] = true;
                gPI[getPermAcceleration] = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On a missing package the message is stored and all seven flags are still written,
            // all false.
            ADgetPermissionInfoJson.put("NameNotFound", e.getMessage());
        }

        // JSONObjekt with Permission
        ADgetPermissionInfoJson.put("Calendar", gPI[getPermCalendar]);
        ADgetPermissionInfoJson.put("SMS", gPI[getPermSMS]);
        ADgetPermissionInfoJson.put("Camera", gPI[getPermCamera]);
        // JavaScript must read this key as spelled, GoolgeMaps; it reflects
        // ACCESS_COARSE_LOCATION.
        ADgetPermissionInfoJson.put("GoolgeMaps", gPI[getPermGoogleMaps]);
        ADgetPermissionInfoJson.put("Rotation", gPI[getPermRotation]);
        ADgetPermissionInfoJson.put("Compass", gPI[getPermCompass]);
        ADgetPermissionInfoJson.put("Acceleration", gPI[getPermAcceleration]);

        return ADgetPermissionInfoJson;
    }

    /**
     * Javascript Returns the Connection Information such as Connection Type and isRoaming
     * 
     * @throws JSONException
     * 
     * @return JSONObject with Conection Information Type and if it is roaming
     */
    public JSONObject ADvNativCallBack_getConnection() throws JSONException {

        JSONObject ADgetConnectionJson = new JSONObject();
        String[] getCon = new String[2];
        
        ConnectivityManager cm = (ConnectivityManager) ADContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        TelephonyManager ADTelephony = (TelephonyManager) ADContext.getSystemService(Context.TELEPHONY_SERVICE);

        // With no active network the type is "No internet3"; the roaming flag is still queried
        // below.
        if (info == null) {
            // no active network
            getCon[getConnectionType] = "No internet3";
        } else {
            int type = info.getType();
            int subType = info.getSubtype();

            // Mobile subtypes split into GPRS (1xRTT, CDMA, EDGE, EVDO_0, EVDO_A, GPRS) and 3G
            // (HSDPA, HSPA, HSUPA, UMTS); UNKNOWN gives "No internet1", and any other subtype is
            // sent as its decimal code, e.g. 13 becomes "13".
            if (type == ConnectivityManager.TYPE_WIFI) {
                getCon[getConnectionType] = "WIFI";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // gprs
                if (subType == TelephonyManager.NETWORK_TYPE_1xRTT) {
                    getCon[getConnectionType] = "GPRS";
                } // gprs
                else if (subType == TelephonyManager.NETWORK_TYPE_CDMA) {
                    getCon[getConnectionType] = "GPRS";
                } // gprs
                else if (subType == TelephonyManager.NETWORK_TYPE_EDGE) {
                    getCon[getConnectionType] = "GPRS";
                } // gprs
                else if (subType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
                    getCon[getConnectionType] = "GPRS";
                } // gprs
                else if (subType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
                    getCon[getConnectionType] = "GPRS";
                } // gprs
                else if (subType == TelephonyManager.NETWORK_TYPE_GPRS) {
                    getCon[getConnectionType] = "GPRS";
                } // 3G
                else if (subType == TelephonyManager.NETWORK_TYPE_HSDPA) {
                    getCon[getConnectionType] = "3G";
                } // 3G
                else if (subType == TelephonyManager.NETWORK_TYPE_HSPA) {
                    getCon[getConnectionType] = "3G";
                } // 3G
                else if (subType == TelephonyManager.NETWORK_TYPE_HSUPA) {
                    getCon[getConnectionType] = "3G";
                } // 3G
                else if (subType == TelephonyManager.NETWORK_TYPE_UMTS) {
                    getCon[getConnectionType] = "3G";
                } // no internet
                else if (subType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    getCon[getConnectionType] = "No internet1";
                } else {
                    getCon[getConnectionType] = String.valueOf(subType);
                }
            } else {
                // An active network that is neither Wi-Fi nor mobile reports the same text as
                // having no network.
                getCon[getConnectionType] = "No internet3";
            }
        }
        
        // Roaming comes from TelephonyManager whichever network is active, and is sent as a string
        // rather than a boolean.
        if (ADTelephony.isNetworkRoaming()) {
            getCon[getIsRoaming] = "true";
        } else {
            getCon[getIsRoaming] = "false";
        }
        
        // JSONObject 
        ADgetConnectionJson.put("Connectiontype", getCon[getConnectionType]);
        ADgetConnectionJson.put("isRoaming", getCon[getIsRoaming]);
        
        return ADgetConnectionJson;
    }

    /**
     * Javascript Returns the Geolocation of the Device
     * 
     * @throws JSONException
     * 
     * @return JSONObject with Latitude and Longitude
     */
    public JSONObject ADvNativCallBack_getGeolocation() throws JSONException {

        // Writes into the one field object, so each call overwrites the same two keys and every
        // caller gets back the same instance.
        ADgetGeolocation.put("latitude", ADvantage.getGeolocation[0]);
        ADgetGeolocation.put("longitude", ADvantage.getGeolocation[1]);
        return ADgetGeolocation;
    }

    /**
     * Resizes the picture returned by the camera and uploads it to the URL given in the camera parameters
     * 
     * @throws JSONException
     * @throws IOException
     * @throws NumberFormatException
     * @throws MalformedURLException
     */
    public void processCameraRequest(int requestCode, Intent data) throws JSONException, MalformedURLException, NumberFormatException, IOException {

        Log.d(ADvantage.TAG, "onActivityResult");
        // Results with any other request code are ignored without feedback.
        if (requestCode == CAMERA_PIC_REQUEST) {
            // Holds the array stored by ADvNativCallBack_startCamera, read in the order width,
            // height, quality, upload URL, format; null means no start call set it.
            if (ADvantage.getCameraInfo != null) { // OK
                // get Parameters for Upload
                int ADnewWidth = Integer.parseInt(ADvantage.getCameraInfo[0]);
                // Parsed as decimal ints, so a non-numeric entry throws NumberFormatException to
                // the caller before any image work or upload.
                int ADnewHeight = Integer.parseInt(ADvantage.getCameraInfo[1]);
                int ADnewQuality = Integer.parseInt(ADvantage.getCameraInfo[2]);
                String ADnewURL = ADvantage.getCameraInfo[3];
                String ADnewFormat = ADvantage.getCameraInfo[4];

                // Built before the bitmap is touched, so a malformed URL stops the request first.
                URL ADconnectURL = new URL(ADnewURL);

                // ADfileName starts as target.png but is rebuilt from the two parts once the
                // format is chosen.
                String ADfileName_1 = "target";
                String ADfileName_2 = ".png";
                String ADfileName = "target.png";
                String ADlineEnd = "\r\n";
                String ADtwoHyphens = "--";
                // The same boundary appears in the Content-Type header and in the opening and
                // closing delimiters of the body.
                String ADboundary = "*****";

                /* ----Bitmap Start---- */
                // get and rezize bitmap
                Bitmap ADrecBMP = (Bitmap) data.getExtras().get("data");

                // get the width / height of the bitmap
                int ADwidth = ADrecBMP.getWidth();
                int ADheight = ADrecBMP.getHeight();

                // create new matrix to resize bitmap
                Matrix ADMatrix = new Matrix();

                // resize the bitmap
                float ADscaleWidth = ((float) ADnewWidth) / ADwidth;
                // Factors stretch the received size exactly to the requested one, e.g. a 160 by
                // 120 bitmap with width 320 and height 240 gives 2.0 and 2.0; the aspect ratio
                // follows the requested size, not the original.
                float ADscaleHeight = ((float) ADnewHeight) / ADheight;
                ADMatrix.postScale(ADscaleWidth, ADscaleHeight);

                // create new bimap with resized dimensions
                Bitmap ADresizedBitmap = Bitmap.createBitmap(ADrecBMP, 0, 0, ADwidth, ADheight, ADMatrix, true);

                // convert bitmap to byte
                ByteArrayOutputStream ADByteArrayOutputStream = new ByteArrayOutputStream();

                // The non-short-circuit | evaluates both tests; only exactly "PNG" or "png" select
                // PNG, and any other text, "Png" included, falls to JPEG. Android's PNG
                // compression is lossless and ignores the quality value.
                if (ADnewFormat.contentEquals("PNG") | ADnewFormat.contentEquals("png")) {
                    // compress picture to png
                    ADresizedBitmap.compress(Bitmap.CompressFormat.PNG, ADnewQuality, ADByteArrayOutputStream);
                    ADfileName_2 = ".png";
                } else { // JPEG
                    // compress picture to jpeg
                    ADresizedBitmap.compress(Bitmap.CompressFormat.JPEG, ADnewQuality, ADByteArrayOutputStream);
                    ADfileName_2 = ".jpg";
                }

                ADfileName = ADfileName_1 + ADfileName_2;

                // The whole compressed image is held in memory and written in one call below.
                byte[] photoBytes = ADByteArrayOutputStream.toByteArray();

                /* ----Bitmap END---- */

                // open new http connecion with POST
                HttpURLConnection ADconnecion = (HttpURLConnection) ADconnectURL.openConnection();
                // setDoOutput must be enabled before getOutputStream, or the request body cannot
                // be written.
                ADconnecion.setDoInput(true);
                ADconnecion.setDoOutput(true);
                ADconnecion.setUseCaches(false);
                ADconnecion.setRequestMethod("POST");
                ADconnecion.setRequestProperty("Connection", "Keep-Alive");

                // write header
                ADconnecion.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + ADboundary);
                // Opening the output stream starts the request, so the method and every request
                // property must already be set above.
                DataOutputStream ADDataOutputStream = new DataOutputStream(ADconnecion.getOutputStream());
                // Body layout: the boundary line, a Content-Disposition naming field uploadedfile
                // with the chosen filename, a blank line, the raw bytes, CRLF, then the boundary
                // with trailing hyphens as the closing delimiter.
                ADDataOutputStream.writeBytes(ADtwoHyphens + ADboundary + ADlineEnd);
                ADDataOutputStream.writeBytes(
                        "Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + ADfileName + "\"" + ADlineEnd);
                ADDataOutputStream.writeBytes(ADlineEnd);

                // write body
                ADDataOutputStream.write(photoBytes, 0, photoBytes.length);
                ADDataOutputStream.writeBytes(ADlineEnd);

                //boundaray
                ADDataOutputStream.writeBytes(ADtwoHyphens + ADboundary + ADtwoHyphens + ADlineEnd);

                // flush
                ADDataOutputStream.flush();

                // Get Responcestream from Postrequest
                InputStream ADInputStream = ADconnecion.getInputStream();
                // Reads byte by byte and casts each to char, so only single-byte text comes
                // through unchanged; the response is only logged.
                StringBuffer ADResponseBuffer = new StringBuffer();
                int ADchar;
                while ((ADchar = ADInputStream.read()) != -1) {
                    ADResponseBuffer.append((char) ADchar);
                }

                // put Response to String
                String ADInfoFromWeb = ADResponseBuffer.toString();
                // output String for Debuging
                Log.i(ADvantage.TAG, ADInfoFromWeb);
                // Closed after the response has been read completely; an exception earlier leaves
                // this point unreached and propagates to the caller.
                ADInputStream.close();
                ADDataOutputStream.close();
                ADconnecion.disconnect();

            } else {
                // Shown when no camera parameters were stored, so no upload takes place.
                Toast.makeText(ADContext, "\u00dcbergabeparameter konnten nicht verifiziert werden.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stores the parameters before launching, so they remain set even if the launch fails. Returns
     * 1 once the capture activity is started, or 0 if anything throws, e.g. ClassCastException
     * when the context is not an Activity. The result comes back to the Activity with
     * CAMERA_PIC_REQUEST as its request code, which processCameraRequest checks.
     */
    public int ADvNativCallBack_startCamera(String[] cameraObject) {

        try {
            ADvantage.getCameraInfo = cameraObject;

            // take a picture
            this.ADCAMintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ((Activity) ADContext).startActivityForResult(ADCAMintent, CAMERA_PIC_REQUEST);

        } catch (Exception e) {
            Log.e(ADvantage.TAG, e.toString());
            return 0;
        }
        return 1;

    }

    /**
     * Returns the status string built by the most recent constructor call.
     */
    public String getError() {
        return this.JavaScriptInterfaceError;
    }

}
