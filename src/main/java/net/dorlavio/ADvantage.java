/*
 * Shows an ad chosen by the ad server inside a full-size WebView, and lets the ad's scripts reach
 * device sensors and location through a JavaScriptInterface. A view reads its ids from XML
 * attributes through the static styleable, which must be set beforehand. reload() builds the
 * request URL. When a page finishes, a script hands the page's HTML to the interface, which can
 * call onInvalidContent() to hide the view. Sensor, location and manager state is static, so every
 * ad view and its bridge share it, and the static methods use the managers of the most recently
 * constructed view.
 */
package net.dorlavio;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ad view: a WebView that loads the ad for the app id, site id and position name from the ad
 * server, with a JavaScriptInterface registered for the ad's scripts.
 */
public class ADvantage extends FrameLayout {

	public static final String TAG = "ADvantage";
	public static int version = 1;
	/**
	 * Public and mutable so the host can replace the text; the movie activity tests expect it as
	 * the toast and error text when playback fails.
	 */
	public static String messageVideoFailed = "The video could not be played.";
	/** Put by the ad server into a page that holds no ad. */
	public static final String ADSERVER_EMPTY_PIXEL = "adserver_empty_pixel.gif";
	public static final String JS_INTERFACE_NAME = "ADvantageJS";

	// set by setADvantageData() for the views created after it
	private static int[] styleable;
	/**
	 * Zero means unset: the constructor then skips the first reload(), because there is no URL
	 * resource to resolve.
	 */
	private static int adserverUrlId;

	/**
	 * Static, so one listener hears page finishes from every ad view; it receives the view's
	 * WebView, not the ADvantage.
	 */
	private static OnADvantageWebViewLoadedListener onADvantageWebViewLoadedListener;

	// sensors and location, read by the JavaScriptInterface
	private static SensorManager sensorManager;
	private static LocationManager locationManager;
	private static SensorEventListener accelerometerListener;
	private static SensorEventListener compassListener;
	/**
	 * Last accelerometer x, y, z; stopping keeps these values and clears only the ready flag.
	 */
	public static float[] getAccelerometer = new float[3];
	public static float getDegreeToNorth = 0;
	/**
	 * Latitude then longitude of the latest fix from either provider; both listeners write here,
	 * so a GPS fix and a network fix overwrite each other.
	 */
	public static double[] getGeolocation = new double[2];
	/**
	 * Ready flags turn true on the first event after a start and false on stop, so a script can
	 * tell initial zeros from real readings.
	 */
	public static boolean accelerometerIsReady = false;
	public static boolean compassIsReady = false;
	public static boolean locationGpsIsReady = false;
	public static boolean locationNetworkIsReady = false;
	/** width, height, quality, upload URL, format */
	public static String[] getCameraInfo;

	private String appId;
	private String siteId;
	private String portraitPositionname;
	private String landscapePositionname;
	/**
	 * Insertion-ordered, so extra parameters appear in the URL in the order they were added, after
	 * the three fixed ones.
	 */
	private Map<String, String> adserverParameters = new LinkedHashMap<String, String>();

	private WebView webView;
	private JavaScriptInterface javaScriptInterface;

	public interface OnADvantageWebViewLoadedListener {
		void OnADvantageWebViewLoaded(WebView webView);
	}

	/**
	 * @param _styleable the app's R.styleable.ADvantage (appId, siteId, portraitPositionname,
	 *            landscapePositionname in this order)
	 * @param _adserverUrlId the app's string resource holding the ad server's URL
	 */
	public static void setADvantageData(int[] _styleable, int _adserverUrlId) {
		// Must run before any ADvantage is inflated; views built earlier read no attributes and do
		// not load on construction.
		styleable = _styleable;
		adserverUrlId = _adserverUrlId;
	}

	public static void setOnADvantageWebViewLoadedListener(OnADvantageWebViewLoadedListener listener) {
		onADvantageWebViewLoadedListener = listener;
	}

	public ADvantage(Context context) {
		this(context, null, null);
	}

	public ADvantage(Context context, AttributeSet attrs) {
		this(context, attrs, null);
	}

	/**
	 * @param _adserverParameters the ad server parameters to start with, or null
	 */
	public ADvantage(Context context, AttributeSet attrs, Map<String, String> _adserverParameters) {
		super(context, attrs);
		if (_adserverParameters != null) {
			// Copied into this view's own map, so later changes to the caller's map do not reach
			// the request.
			adserverParameters.putAll(_adserverParameters);
		}
		if (styleable != null) {
			// Indexes 0 to 3 follow the order of the styleable array; a missing attribute gives
			// null, which encode() turns into an empty value.
			TypedArray a = context.obtainStyledAttributes(attrs, styleable);
			appId = a.getString(0);
			siteId = a.getString(1);
			portraitPositionname = a.getString(2);
			landscapePositionname = a.getString(3);
			a.recycle();
		}

		// Overwrites the static managers on each construction; the static support checks and
		// start/stop methods use the context of the latest view.
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		// The Handler made here is bound to the looper of the constructing thread.
		javaScriptInterface = new JavaScriptInterface(webView, new Handler(), this);
		webView.addJavascriptInterface(javaScriptInterface, JS_INTERFACE_NAME);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// hand the page's HTML to showHTML(), which looks for the ADSERVER_EMPTY_PIXEL
				view.loadUrl("javascript:window." + JS_INTERFACE_NAME
						+ ".showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				// Called once the script has been queued, not once showHTML has run, because
				// WebView runs javascript: URLs asynchronously; the view may still be hidden
				// afterwards.
				if (onADvantageWebViewLoadedListener != null) {
					onADvantageWebViewLoadedListener.OnADvantageWebViewLoaded(view);
				}
			}
		});
		// The WebView fills the frame, so setting this frame to GONE removes the whole ad.
		addView(webView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		if (adserverUrlId != 0) {
			// A view made before setADvantageData() loads nothing until reload() is called
			// explicitly.
			reload();
		}
	}

	public void setAppId(String _appId) {
		appId = _appId;
	}

	public void setSiteId(String _siteId) {
		siteId = _siteId;
	}

	public void setPortraitPositionname(String _portraitPositionname) {
		portraitPositionname = _portraitPositionname;
	}

	public void setLandscapePositionname(String _landscapePositionname) {
		landscapePositionname = _landscapePositionname;
	}

	public void addAdserverParameter(String name, String value) {
		adserverParameters.put(name, value);
	}

	public JavaScriptInterface getJavaScriptInterface() {
		return javaScriptInterface;
	}

	/**
	 * Asks the ad server again with the current values.
	 */
	public void reload() {
		// Any orientation other than landscape, including undefined, uses the portrait name; for
		// example, in landscape with landscapePositionname "FullscreenLandscape" the query carries
		// positionname=FullscreenLandscape.
		String positionname = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? landscapePositionname : portraitPositionname;
		// '?' is appended straight after the resource URL; appId "app 1" and siteId "site&2"
		// become appId=app+1&siteId=site%262.
		StringBuilder url = new StringBuilder(getContext().getString(adserverUrlId));
		url.append("?appId=").append(encode(appId));
		url.append("&siteId=").append(encode(siteId));
		url.append("&positionname=").append(encode(positionname));
		for (Map.Entry<String, String> p : adserverParameters.entrySet()) {
			url.append('&').append(encode(p.getKey())).append('=').append(encode(p.getValue()));
		}
		Log.i(TAG, "ADvantage.reload(): " + url);
		// Undoes an earlier onInvalidContent(), so a reloaded view shows again until its new page
		// is judged empty.
		setVisibility(View.VISIBLE);
		webView.loadUrl(url.toString());
	}

	private static String encode(String value) {
		try {
			// Null becomes an empty value, so a missing id yields "appId=" rather than
			// "appId=null"; UTF-8 is a standard charset on every Java platform.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Called by the JavaScriptInterface when the page holds no ad: hides the ad view.
	 */
	public void onInvalidContent(WebView view) {
		Log.i(TAG, "ADvantage.onInvalidContent(): no ad, hiding the view");
		// GONE rather than INVISIBLE, so the view also gives up its layout space.
		setVisibility(View.GONE);
	}

	/**
	 * Opens the ad's target outside the app.
	 */
	public void loadUrl(String url) {
		// Parses the target as a URI and hands it to whichever app handles ACTION_VIEW for it.
		getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static boolean isAccelerometerSupported() {
		// These checks use the managers of the latest constructed ADvantage, so at least one view
		// must exist before they are called.
		return !sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty();
	}

	public static boolean isCompassSupported() {
		return !sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).isEmpty();
	}

	public static boolean isLocationGpsSupported() {
		return locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
	}

	public static boolean isLocationNetorkSupported() {
		return locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Static and shared: pass it to startAccelerometerListening() to fill getAccelerometer.
	 */
	public static final SensorEventListener AccelerometerListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// Copies only x, y, z into the shared array instead of keeping a reference to the
			// event's array.
			System.arraycopy(event.values, 0, getAccelerometer, 0, 3);
			accelerometerIsReady = true;
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public static final SensorEventListener CompassListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// For TYPE_ORIENTATION, values[0] is the azimuth in degrees, from 0 to 360.
			getDegreeToNorth = event.values[0];
			compassIsReady = true;
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public static void startAccelerometerListening(SensorEventListener listener) {
		// Remembered so that stop unregisters the same listener; starting twice replaces it here
		// while the first one stays registered.
		accelerometerListener = listener;
		// SENSOR_DELAY_UI delivers events at a rate meant for on-screen updates.
		sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	public static void startCompassListening(SensorEventListener listener) {
		compassListener = listener;
		sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_UI);
	}

	public static void stopAccelerometerListening() {
		sensorManager.unregisterListener(accelerometerListener);
		accelerometerIsReady = false;
	}

	public static void stopCompassListening() {
		sensorManager.unregisterListener(compassListener);
		compassIsReady = false;
	}

	/**
	 * One listener per provider, so each fix sets the ready flag of the provider that produced it.
	 */
	private static final LocationListener gpsListener = new GeolocationListener(true);
	private static final LocationListener networkListener = new GeolocationListener(false);

	/** Fills getGeolocation and the ready flag of its provider. */
	private static class GeolocationListener implements LocationListener {
		private final boolean gps;

		GeolocationListener(boolean _gps) {
			gps = _gps;
		}

		public void onLocationChanged(Location location) {
			getGeolocation[0] = location.getLatitude();
			getGeolocation[1] = location.getLongitude();
			if (gps) {
				locationGpsIsReady = true;
			} else {
				locationNetworkIsReady = true;
			}
		}
	}

	/**
	 * Listens on the main looper, as the JavaScript bridge calls from a thread of its own.
	 */
	public static void startLocationListening(boolean gps, boolean network) {
		if (gps) {
			// A minimum time and distance of zero ask for every update the provider produces.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());
		}
		if (network) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener, Looper.getMainLooper());
		}
	}

	public static void stopLocationListening(boolean gps, boolean network) {
		if (gps) {
			locationManager.removeUpdates(gpsListener);
			// Clears the flag but keeps the last getGeolocation values.
			locationGpsIsReady = false;
		}
		if (network) {
			locationManager.removeUpdates(networkListener);
			locationNetworkIsReady = false;
		}
	}
}
