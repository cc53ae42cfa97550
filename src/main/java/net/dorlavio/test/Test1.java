/*
 * Android activity that sets ad data, inflates its layout, then registers a listener that shows a
 * short toast when a web view is reported loaded.
 */
package net.dorlavio.test;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import net.dorlavio.ADvantage;
import net.dorlavio.R;

public class Test1 extends Activity {
    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        
    	// Runs before setContentView, so this data is already set when the layout is inflated.
    	ADvantage.setADvantageData(R.styleable.ADvantage, R.string.adserver_url);
    	setContentView(R.layout.test1);
    	
    	// Registered only after the layout is set.
    	ADvantage.setOnADvantageWebViewLoadedListener(new ADvantage.OnADvantageWebViewLoadedListener(){
			@Override
			public void OnADvantageWebViewLoaded(WebView webView) {
				Toast.makeText(getBaseContext(), "OnADvantageWebViewLoaded!", Toast.LENGTH_SHORT).show();
			}
    	});
    }
}
