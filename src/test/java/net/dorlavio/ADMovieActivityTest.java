/*
 * Tests ADMovieActivity under Robolectric: the pre-roll, film and post-roll sequence, ad touches,
 * tracking requests, the close button and player errors. A local HTTP server records the path of
 * each tracking request. start() launches the activity with intent extras, turning paths into
 * server URLs, and helpers read and drive the shadowed VideoView. The static skipVideoAfterAdClose
 * is reset after every test because one test changes it.
 */
package net.dorlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6, 7 and 8: playback, tracking, close and errors of ADMovieActivity. */
@RunWith(RobolectricTestRunner.class)
public class ADMovieActivityTest {

    /**
     * Server threads write this list while the test thread reads it, hence a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Released by the test once an activity is up; a /slow request waits on it, which shows
     * whether that request held up the activity start.
     */
    private final CountDownLatch activityStarted = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void startTrackingServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            try {
                // If the latch is not released within 5 s, the request is recorded with a prefix,
                // which fails the exact match in the tracking test.
                if (uri.startsWith("/slow") && !activityStarted.await(5, TimeUnit.SECONDS)) {
                    uri = "held up the screen: " + uri;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            requests.add(uri);
            // A response length of -1 sends status 200 with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopTrackingServer() {
        server.stop(0);
        // Restores the value the other tests run with, since the post-roll test sets it to false.
        ADMovieActivity.skipVideoAfterAdClose = true;
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Starts the activity with the extras as name, path pairs; a path becomes a URL on the tracking server. */
    private ADMovieActivity start(String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            // Values starting with "/" become server URLs, while others, such as ad targets and
            // messages, pass unchanged; arguments must come in name, value pairs.
            intent.putExtra(extras[i], extras[i + 1].startsWith("/") ? url(extras[i + 1]) : extras[i + 1]);
        }
        return Robolectric.buildActivity(ADMovieActivity.class, intent).setup().get();
    }

    /** Tracking runs on its own threads: waits up to 5 s for the server to have taken n requests. */
    private List<String> awaitRequests(int n) throws InterruptedException {
        // Polls 50 times at 100 ms and returns the list even if fewer requests arrived, so the
        // caller's assertion shows what did come.
        for (int i = 0; i < 50 && requests.size() < n; i++) {
            Thread.sleep(100);
        }
        return requests;
    }

    private static VideoView video(ADMovieActivity activity) {
        return (VideoView) activity.findViewById(R.id.adMovieActivityMoviePlayer);
    }

    private static String playing(ADMovieActivity activity) {
        String uri = shadowOf(video(activity)).getVideoURIString();
        return uri.substring(uri.lastIndexOf('/'));
    }

    private static void complete(ADMovieActivity activity) {
        // Fires the completion listener directly, since the shadow plays nothing and never
        // completes by itself.
        shadowOf(video(activity)).getOnCompletionListener().onCompletion(null);
    }

    private static void touch(ADMovieActivity activity) {
        // A single ACTION_DOWN at (10, 10) stands for the viewer's touch.
        video(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void playsPreRollFilmPostRollInOrderEachAdWithItsTextTheFilmWithAMediaController() {
        ADMovieActivity activity = start("preRollVideoUrl", "/pre.mp4", "videoUrl", "/film.mp4",
                "postRollVideoUrl", "/post.mp4", "preRollPresentationMessage", "Vor%20dem+Film",
                "postRollPresentationMessage", "Danke%21");
        TextView text = (TextView) activity.findViewById(R.id.adMovieActivityPresentationText);
        assertEquals("/pre.mp4", playing(activity));
        assertEquals(ShadowVideoView.START, shadowOf(video(activity)).getCurrentVideoState());
        // Both %20 and + become a space, so the message is URL-decoded before it is displayed.
        assertEquals("Vor dem Film", text.getText().toString());
        // Ads play without a media controller; only the film gets one.
        assertNull(ReflectionHelpers.getField(video(activity), "mMediaController"));

        complete(activity);
        assertEquals("/film.mp4", playing(activity));
        assertEquals("", text.getText().toString());
        assertNotNull(ReflectionHelpers.getField(video(activity), "mMediaController"));

        complete(activity);
        assertEquals("/post.mp4", playing(activity));
        assertEquals("Danke!", text.getText().toString());
        assertNull(ReflectionHelpers.getField(video(activity), "mMediaController"));
        assertFalse(activity.isFinishing());

        // Completing the last segment finishes the activity.
        complete(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingSegmentsAreSkipped() {
        assertEquals("/film.mp4", playing(start("videoUrl", "/film.mp4", "postRollVideoUrl", "/post.mp4")));
        assertEquals("/post.mp4", playing(start("postRollVideoUrl", "/post.mp4")));
        ADMovieActivity activity = start("preRollVideoUrl", "/pre.mp4", "postRollVideoUrl", "/post.mp4");
        // With no film, the pre-roll leads straight to the post-roll.
        complete(activity);
        assertEquals("/post.mp4", playing(activity));
    }

    @Test
    public void adSegmentsAreCountedAndATouchOpensTheAdSendsTheClickAndSkipsOn() throws Exception {
        ADMovieActivity activity = start("preRollVideoUrl", "/pre.mp4", "videoUrl", "/film.mp4",
                "preRollAdCount", "/count/pre", "preRollAdClick", "/click/pre", "preRollAdUrl", "http://ad.example/pre");
        // The count request goes out as soon as an ad segment starts.
        assertEquals(List.of("/count/pre"), awaitRequests(1));

        touch(activity);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://ad.example/pre", opened.getDataString());
        // A touch on an ad opens its URL, sends its click and, with skipVideoAfterAdClose true,
        // moves on to the next segment.
        assertEquals(List.of("/count/pre", "/click/pre"), awaitRequests(2));
        assertEquals("/film.mp4", playing(activity));

        touch(activity);
        // Touching the film opens nothing and keeps it playing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("/film.mp4", playing(activity));

        // The /slow count is held until the latch is released after start() returns, so recording
        // the exact path shows the count did not block the activity start.
        start("preRollVideoUrl", "/pre.mp4", "preRollAdCount", "/slow/count");
        activityStarted.countDown();
        assertEquals("/slow/count", awaitRequests(3).get(2));
    }

    @Test
    public void touchOnThePostRollFinishesOrPausesWhenAdsAreNotSkipped() throws Exception {
        ADMovieActivity activity = start("postRollVideoUrl", "/post.mp4", "postRollAdCount", "/count/post",
                "postRollAdClick", "/click/post", "postRollAdUrl", "http://ad.example/post");
        awaitRequests(1);
        touch(activity);
        assertEquals(List.of("/count/post", "/click/post"), awaitRequests(2));
        // The post-roll has no next segment, so skipping finishes the activity.
        assertTrue(activity.isFinishing());

        // With skipping off, the pre-roll stays paused while the ad target opens.
        ADMovieActivity.skipVideoAfterAdClose = false;
        activity = start("preRollVideoUrl", "/pre.mp4", "videoUrl", "/film.mp4", "preRollAdUrl", "http://ad.example/pre");
        touch(activity);
        assertEquals("http://ad.example/pre", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("/pre.mp4", playing(activity));
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video(activity)).getCurrentVideoState());
    }

    @Test
    public void closeImageFinishesAndAPlayerErrorShowsTheMessageThenClosesAfter3s() {
        ADMovieActivity activity = start("videoUrl", "/film.mp4");
        activity.findViewById(R.id.adMovieCloseButton).performClick();
        assertTrue(activity.isFinishing());

        activity = start("videoUrl", "/film.mp4");
        View progress = activity.findViewById(R.id.adMovieActivityProgress);
        // Returning true marks the error as handled.
        assertTrue(shadowOf(video(activity)).getOnErrorListener().onError(null, 1, 0));
        assertEquals(ADvantage.messageVideoFailed,
                ((TextView) activity.findViewById(R.id.adMovieActivityProgressLoadingText)).getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The close is timed at 3 s: at 2999 ms the activity is still open, and 1 ms later it
        // finishes and the progress view is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    /** A host app that ships no admovieactivity layout. */
    public static class OtherHostMovieActivity extends ADMovieActivity {
        @Override
        public String getPackageName() {
            return "com.example.host";
        }
    }

    @Test
    public void hostWithoutTheLayoutGetsTheToastAndTheActivityFinishes() {
        OtherHostMovieActivity activity = Robolectric.buildActivity(OtherHostMovieActivity.class,
                new Intent().putExtra("videoUrl", url("/film.mp4"))).setup().get();
        assertEquals(ADvantage.messageVideoFailed, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
