/*
 * Tests the ad view as a host sees it: ADActivity's layout of one ADvantage, the request URL built
 * from XML attributes, setters and parameters, and hiding on a page that holds the empty pixel.
 * The helpers content() and webView() are reused by JavaScriptInterfaceTest.
 */
package net.dorlavio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import net.dorlavio.test.Test1;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3, 4 and 5: ADActivity's ad view, the ad request, no ad. */
@RunWith(RobolectricTestRunner.class)
public class ADvantageViewTest {

    static View content(Activity activity) {
        // Returns the first child of the activity's content frame, which is the root of its
        // content view.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(ADvantage ad) {
        // The WebView is the only child the ADvantage constructor adds.
        return (WebView) ad.getChildAt(0);
    }

    @Test
    public void adActivityCentresOneAdViewOfDisplayWidthAndHeightLess30() {
        ADActivity activity = Robolectric.buildActivity(ADActivity.class).setup().get();
        LinearLayout ll = (LinearLayout) content(activity);
        Display display = activity.getWindowManager().getDefaultDisplay();
        View view = ll.getChildAt(0);
        assertEquals(ADvantage.class, view.getClass());
        assertEquals(display.getWidth(), view.getLayoutParams().width);
        // The ad gets the full display width and a height 30 px less than the display's.
        assertEquals(display.getHeight() - 30, view.getLayoutParams().height);
        assertEquals(LinearLayout.VERTICAL, ll.getOrientation());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) ll.getBackground()).getColor());
    }

    @Test
    public void adRequestCarriesTheSettingsEncodedAndReloadAsksAgainWithCurrentValues() {
        Test1 activity = Robolectric.buildActivity(Test1.class).setup().get();
        ADvantage ad = (ADvantage) content(activity);
        String server = activity.getString(R.string.adserver_url);
        // The first request is made at construction from Test1's XML attributes, in portrait.
        assertEquals(server + "?appId=TEST1_APP_ID&siteId=test1&positionname=Fullscreen",
                shadowOf(webView(ad)).getLastLoadedUrl());

        ad.setAppId("app 1");
        ad.setSiteId("site&2");
        ad.addAdserverParameter("ort", "wien/österreich");
        ad.addAdserverParameter("temp", "15");
        // The landscape qualifier makes reload() pick the landscape position name.
        RuntimeEnvironment.setQualifiers("+land");
        ad.reload();
        // URLEncoder turns the space into +, & into %26, / into %2F and ö into its UTF-8 bytes
        // %C3%B6; the extra parameters follow in insertion order.
        assertEquals(server + "?appId=app+1&siteId=site%262&positionname=FullscreenLandscape"
                + "&ort=wien%2F%C3%B6sterreich&temp=15", shadowOf(webView(ad)).getLastLoadedUrl());
    }

    @Test
    public void pageWithTheEmptyPixelHidesTheAdViewOtherPagesLeaveItShown() {
        Test1 activity = Robolectric.buildActivity(Test1.class).setup().get();
        ADvantage ad = (ADvantage) content(activity);
        JavaScriptInterface js = (JavaScriptInterface) shadowOf(webView(ad)).getJavascriptInterface(ADvantage.JS_INTERFACE_NAME);

        js.showHTML("<html><body><a href=\"/click\">Ad</a></body></html>");
        // Idles the main looper so any work showHTML posted there has run before visibility is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ad.getVisibility());

        js.showHTML("<html><body><img src=\"/" + ADvantage.ADSERVER_EMPTY_PIXEL + "\"></body></html>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ad.getVisibility());
    }
}
