package net.dorlavio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

/**
 * Test screen that sets ad parameters and reloads the ad from a button.
 */
public class ADvantageTest extends Activity {

	private ADvantage advantage;

	public ADvantage ad2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Called before setContentView, which inflates the layout.
		ADvantage.setADvantageData(R.styleable.ADvantage,2130968576);

		setContentView(2130903042);

		Button button = (Button) findViewById(R.id.advantageTestButton1);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button does nothing while advantage is null. Parameters set here only take
				// effect on reload().
				if (advantage != null) {
					advantage.setAppId("YOUR_APP_ID");
					advantage.setSiteId("startseite");
					advantage.setPortraitPositionname("Bottom");
					advantage.setLandscapePositionname("Bottom");
					advantage.addAdserverParameter("ort", "oesterreich_wien_wien");
					advantage.addAdserverParameter("wettertext", "heiter");
					advantage.addAdserverParameter("temp", "15");
					advantage.addAdserverParameter("windspeed", "21");

					advantage.reload();
				}
			}
		});

		// The listener is registered on the class rather than on one view.
		ADvantage.setOnADvantageWebViewLoadedListener(new ADvantage.OnADvantageWebViewLoadedListener() {
			public void OnADvantageWebViewLoaded(WebView webView) {
				Toast.makeText(getBaseContext(), "OnADvantageWebViewLoaded!", Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Results from started activities are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
