/*
 * Drives the ADvantageTest and Test1 activities under Robolectric and checks three things: the URL
 * the ad view loads, the toast shown once a page has finished loading, and the camera path from
 * the JavaScript bridge to a multipart upload. The tests complete page loads by hand through
 * finishLoading. Uploads go to an in-process HTTP server whose handler records each request so the
 * test can assert on it after the server stops.
 */
package net.dorlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import net.dorlavio.test.Test1;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2 and 11: ADvantageTest's button and camera upload, Test1's ad. */
@RunWith(RobolectricTestRunner.class)
public class SampleScreensTest {

    /**
     * Robolectric's WebView only records the URL it was asked to load and never finishes the load
     * itself, so the test does it by calling the installed client's onPageFinished with that URL.
     */
    static void finishLoading(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void buttonReloadsTheAdWithItsParametersAndThePageLoadedToastShows() {
        ADvantageTest activity = Robolectric.buildActivity(ADvantageTest.class).setup().get();
        activity.findViewById(R.id.advantageTestButton1).performClick();
        WebView webView = ADvantageViewTest.webView((ADvantage) activity.findViewById(R.id.advantageTestADvantage1));
        // After the click the ad URL must be the adserver_url resource followed by these fixed
        // query parameters, in exactly this order.
        assertEquals(activity.getString(R.string.adserver_url) + "?appId=YOUR_APP_ID&siteId=startseite&positionname=Bottom"
                + "&ort=oesterreich_wien_wien&wettertext=heiter&temp=15&windspeed=21", shadowOf(webView).getLastLoadedUrl());

        finishLoading(webView);
        assertEquals("OnADvantageWebViewLoaded!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void test1LoadsItsAdAndShowsTheToastOnceThePageHasLoaded() {
        Test1 activity = Robolectric.buildActivity(Test1.class).setup().get();
        WebView webView = ADvantageViewTest.webView((ADvantage) ADvantageViewTest.content(activity));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("?appId=TEST1_APP_ID&siteId=test1"));
        // No toast exists before the page finishes, which shows the toast comes from
        // onPageFinished and not from creating the activity.
        assertEquals(0, ShadowToast.shownToastCount());

        finishLoading(webView);
        assertEquals("OnADvantageWebViewLoaded!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraPhotoIsScaledCompressedAndUploadedAsMultipart() throws Exception {
        List<String> received = new ArrayList<>();
        List<Bitmap> photos = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the upload
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/upload", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // ISO-8859-1 maps each byte to exactly one char, so indexes found in the text are also
            // valid byte offsets into body for decoding the image.
            String text = new String(body, "ISO-8859-1");
            int start = text.indexOf("\r\n\r\n") + 4;
            // Records the request's Content-Type plus the part headers, i.e. everything before the
            // first blank line.
            received.add(ex.getRequestHeaders().getFirst("Content-Type") + " " + text.substring(0, start).trim());
            // The image bytes run from the end of the part headers up to the last CRLF followed by
            // dashes, which starts the closing boundary.
            photos.add(BitmapFactory.decodeByteArray(body, start, text.lastIndexOf("\r\n--") - start));
            // A length of -1 sends the 200 status with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            ADvantageTest activity = Robolectric.buildActivity(ADvantageTest.class).setup().get();
            WebView webView = ADvantageViewTest.webView((ADvantage) activity.findViewById(R.id.advantageTestADvantage1));
            JavaScriptInterface js = (JavaScriptInterface) shadowOf(webView).getJavascriptInterface(ADvantage.JS_INTERFACE_NAME);
            String url = "http://localhost:" + server.getAddress().getPort() + "/upload";
            // The fake camera result is a 40x60 bitmap in the data extra, larger than and shaped
            // differently from the expected upload.
            Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888));

            for (String format : new String[] {"PNG", "JPEG"}) {
                // The first two arguments set the uploaded size, checked as 20x15 below, and the
                // last picks the format; PNG runs first, so received holds the PNG request at
                // index 0 and the JPEG one at index 1.
                js.ADvNativCallBack_startCamera(new String[] {"20", "15", "80", url, format});
                IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
                // Feeding the result back for the same capture intent is what triggers the upload
                // to the local server.
                shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, photo);
            }
        } finally {
            // Stopped in finally so the port is released even when an assertion inside the try
            // fails.
            server.stop(0);
        }
        // The expected header fixes the boundary text as ***** and the PNG file name as
        // target.png.
        assertEquals("multipart/form-data;boundary=***** --*****\r\nContent-Disposition: form-data; "
                + "name=\"uploadedfile\";filename=\"target.png\"", received.get(0));
        assertTrue(received.get(1).endsWith("filename=\"target.jpg\""));
        // Both uploads decode to 20x15 whatever the 40x60 source, so the scaling follows the
        // arguments and does not keep the source's aspect ratio.
        for (Bitmap p : photos) {
            assertEquals(20, p.getWidth());
            assertEquals(15, p.getHeight());
        }
    }
}
