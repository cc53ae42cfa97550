/*
 * Demo screen for ADvantage. It registers the styleable and server-URL resource ids, inflates a
 * layout containing one ADvantage view and wires a button that sets targeting parameters and
 * reloads the ad. A listener registered through a static method shows a toast each time an ad web
 * view finishes loading. Camera results are forwarded to the ad's JavaScript interface.
 */
package net.dorlavio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

public class ADvantageTest extends Activity {

	private ADvantage advantage;

	public ADvantage ad2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This call comes before setContentView, so the ids are already registered when the
		// layout's ADvantage view is created.
		ADvantage.setADvantageData(R.styleable.ADvantage, R.string.adserver_url);

		setContentView(R.layout.main);
		advantage = (ADvantage) findViewById(R.id.advantageTestADvantage1);

		Button button = (Button) findViewById(R.id.advantageTestButton1);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Parameters set here only take effect on reload().
				if (advantage != null) {
					advantage.setAppId("YOUR_APP_ID");
					advantage.setSiteId("startseite");
					advantage.setPortraitPositionname("Bottom");
					advantage.setLandscapePositionname("Bottom");
					advantage.addAdserverParameter("ort", "oesterreich_wien_wien");
					advantage.addAdserverParameter("wettertext", "heiter");
					advantage.addAdserverParameter("temp", "15");
					advantage.addAdserverParameter("windspeed", "21");

					// reload() applies the parameters set above; each click sets the same values
					// again.
					advantage.reload();
				}
			}
		});

		// The listener is set through a static method rather than on the advantage instance.
		ADvantage.setOnADvantageWebViewLoadedListener(new ADvantage.OnADvantageWebViewLoadedListener() {
			public void OnADvantageWebViewLoaded(WebView webView) {
				Toast.makeText(getBaseContext(), "OnADvantageWebViewLoaded!", Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Hands the camera's photo on to the ad's JavaScriptInterface, which uploads it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled capture, are ignored. Any exception,
		// including one from a null view, is only logged.
		if (resultCode == RESULT_OK) {
			try {
				advantage.getJavaScriptInterface().processCameraRequest(requestCode, data);
			} catch (Exception e) {
				Log.e(ADvantage.TAG, "Exception in ADvantageTest.onActivityResult(): " + e.getMessage());
			}
		}
	}
}
