/*
 * Launches an activity chosen by system property, with extras also taken from properties, and does
 * the web views' page loading itself. It can click a view by id name, then prints the view tree
 * and latest toast and can save a PNG. loadWebViews() runs after the start and again after the
 * click, because either can queue new page loads.
 */
package net.dorlavio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: its name matches none of surefire's default includes, so `mvn test` skips it.
 * Starts one activity under Robolectric as Android does and stands in for the browser engine of
 * each web view. Run by hand:
 *   mvn -q test -Dtest=ActivityLauncher [-Dactivity=net.dorlavio.test.Test1] [-Dextra.NAME=VALUE ...]
 *       [-Dclick=advantageTestButton1] [-Dpng=target/shot.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLauncher {

    @Before
    public void logToStdout() {
        // Routes android.util.Log output, including ADvantage's request URLs, to the console.
        ShadowLog.stream = System.out;
    }

    @Test
    public void launch() throws Exception {
        // Defaults to net.dorlavio.ADvantageTest when no -Dactivity is given.
        String name = System.getProperty("activity", "net.dorlavio.ADvantageTest");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Intent intent = new Intent();
        for (String key : System.getProperties().stringPropertyNames()) {
            // Strips the six-character "extra." prefix, so -Dextra.videoUrl=... becomes the extra
            // videoUrl, always as a String.
            if (key.startsWith("extra.")) intent.putExtra(key.substring(6), System.getProperty(key));
        }
        System.out.println("== launching " + cls.getName() + " " + intent.getExtras());
        // visible() attaches the window so views get real sizes for the dump and the screenshot.
        Activity a = Robolectric.buildActivity(cls, intent).setup().visible().get();
        loadWebViews(a.getWindow().getDecorView());

        String click = System.getProperty("click");
        if (click != null) {
            System.out.println("== click " + click);
            // Resolves the id by name in the activity's package; getIdentifier returns 0 for an
            // unknown name.
            a.findViewById(a.getResources().getIdentifier(click, "id", a.getPackageName())).performClick();
            loadWebViews(a.getWindow().getDecorView());
        }
        System.out.println("== started " + a + (a.isFinishing() ? " (finishing)" : ""));
        dump(a.getWindow().getDecorView(), "");
        System.out.println("== latest toast: " + ShadowToast.getTextOfLatestToast());
        String png = System.getProperty("png");
        if (png != null) {
            View d = a.getWindow().getDecorView();
            // Real drawing relies on the NATIVE graphics mode set on the class; PNG ignores the
            // quality value of 100.
            Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
            d.draw(new Canvas(b));
            try (FileOutputStream o = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
            System.out.println("== screenshot " + png);
        }
    }

    /** The browser engine's part: fetch the page, finish loading it, hand its HTML to showHTML. */
    private static void loadWebViews(View root) throws Exception {
        // Runs posted work first, so loads queued during start show up as last loaded URLs.
        shadowOf(Looper.getMainLooper()).idle();
        for (WebView w : webViews(root, new ArrayList<WebView>())) {
            ShadowWebView s = shadowOf(w);
            String url = s.getLastLoadedUrl();
            // Skips views with no load and any javascript: or other non-http URL.
            if (url == null || !url.startsWith("http")) continue;
            System.out.println("== web view loads " + url);
            String html;
            // Fetches the page over the real network.
            try (InputStream in = new URL(url).openStream()) { html = new String(in.readAllBytes(), "UTF-8"); }
            // The javascript: URL that onPageFinished queues is not executed here, so the fetched
            // HTML goes to showHTML directly.
            s.getWebViewClient().onPageFinished(w, url);
            ((JavaScriptInterface) s.getJavascriptInterface(ADvantage.JS_INTERFACE_NAME)).showHTML(html);
            // Lets work posted by showHTML, such as hiding an empty ad, take effect before the
            // next view is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<WebView> webViews(View v, List<WebView> found) {
        if (v instanceof WebView) found.add((WebView) v);
        else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) webViews(g.getChildAt(i), found);
        }
        return found;
    }

    private static void dump(View v, String indent) {
        String id = v.getId() == View.NO_ID ? "" : " id=" + safeName(v);
        String text = v instanceof TextView ? " text=\"" + ((TextView) v).getText() + "\"" : "";
        String shown = v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + shown
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        // WebView is a ViewGroup, but its internal children are left out of the dump.
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(View v) {
        // Ids with no resource entry, such as generated ones, print as hex.
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "0x" + Integer.toHexString(v.getId()); }
    }
}
