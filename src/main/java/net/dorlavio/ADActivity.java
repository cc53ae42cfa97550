/*
 * Shows one ADvantage view, filling most of the screen, inside a vertical, centered, transparent
 * LinearLayout. Any intent extras (appId, siteId, url, width, height) are only written to the log
 * and are not passed on to the view, which is built with two null arguments.
 */
package net.dorlavio;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

public class ADActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(ADvantage.TAG, "ADActivity started...");

		if( getIntent().getExtras() != null ) {
			Log.i(ADvantage.TAG, "ADActivity started with Extras...");

			Bundle e = getIntent().getExtras();
			
			if( e.getString("appId") != null ) {
				Log.i(ADvantage.TAG,"Extra appId=" + e.getString("appId") );
			}
			if( e.getString("siteId") != null ) {
				Log.i(ADvantage.TAG,"Extra siteId=" + e.getString("siteId") );
			}
			if( e.getString("url") != null ) {
				Log.i(ADvantage.TAG,"Extra url=" + e.getString("url") );
			}
			// getInt returns 0 both for a missing key and for a stored 0, so neither is logged.
			if( e.getInt("width") != 0 ){
				Log.i(ADvantage.TAG,"Extra width=" + e.getInt("width") );
			}
			if( e.getInt("height") != 0 ){
				Log.i(ADvantage.TAG,"Extra height=" + e.getInt("height") );
			}
  			
		} else {
			Log.i(ADvantage.TAG, "ADActivity started without Extras...");
		}
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		ll.setWeightSum(1);
		ll.setBackgroundColor(Color.TRANSPARENT);
		
		   Display display = getWindowManager().getDefaultDisplay();

	
	       
		ADvantage ad = new ADvantage(this, null,null);
		
		// The ad takes the full display width and the display height minus 30 pixels; for example,
		// a 480x800 display gives a 480x770 view.
		ll.addView(ad, new LinearLayout.LayoutParams(
				display.getWidth(), display.getHeight() - 30));

		setContentView(ll, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}	

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
}
