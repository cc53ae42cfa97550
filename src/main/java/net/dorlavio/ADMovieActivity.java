/*
 * Plays up to three videos in one VideoView in a fixed order: pre-roll, then the main video, then
 * post-roll. The video URLs, ad URLs, tracking URLs and presentation texts come from intent
 * extras. onCreate loads a layout found by name, then initValues reads the extras and initDisplay
 * finds the views and installs the player listeners. Each prepare method records the current phase
 * in videoCurrent, sets the ad URL and caption, and sends a counting request. The completion
 * listener moves on to the next video that has a URL. Touching the player during a pre- or
 * post-roll opens the ad and sends a click-tracking request.
 */
package net.dorlavio;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.net.URLDecoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ADMovieActivity extends Activity {

	/**
	 * These are public statics, so the host app sets them before launch; initDisplay applies both
	 * colors to the caption view.
	 */
	public static int textBackgroundColor = Color.argb(255, 0, 0, 0);
	public static int textForegroundColor = Color.argb(255, 255, 255, 255);
	/**
	 * When true, touching an ad stops the current roll and skips ahead to the next video. When
	 * false, touching the ad only pauses playback.
	 */
	public static boolean skipVideoAfterAdClose = true;

	private static final int kPre = 0, kVideo = 1, kPost = 2; // values for videoCurrent
	/**
	 * Holds kPre, kVideo or kPost. It stays -1 until the first prepare method runs, so until then
	 * the touch and completion listeners do nothing.
	 */
	protected int videoCurrent = -1; 

	/**
	 * preparePreVideo and preparePostVideo set this to the pre- or post-roll ad URL, and
	 * prepareVideo sets it to null. The touch listener passes it to adVantage.loadUrl.
	 */
	private String currentAdUrl = null;
	private ADvantage adVantage = null;
	private TextView presentationTextTextView;
	private ImageView adClose;
	private LinearLayout progress;
	private TextView loadingText;
	private VideoView videoView;

	// Optional fields -- if any movie starts and you just want to play a video from a given URL, set this.
	// If any movie url is nil, the movie will be skipped.
	private String videoUrl = null;
	private String videoUrlPreRoll = null;
	private String videoUrlPostRoll = null;
	private String adUrlPreRoll = null;
	private String adUrlPostRoll = null;
	private String adUrlClickPreRoll = null;
	private String adUrlClickPostRoll = null;
	private String adCountPreRoll = null;
	private String adCountPostRoll = null;
	private String presentationTextMessagePreRoll = null;
	private String presentationTextMessagePostRoll = null;


	/**
	 * Sends one GET on a new thread and discards the response. Any failure is only logged, so
	 * counting and click tracking never interrupt playback.
	 */
	private void trackRequest( final String url ) {
		new Thread() {
			public void run() {
				HttpClient httpClient = null;
				HttpGet get = null;
				try { 
					httpClient = new DefaultHttpClient();
					get = new HttpGet( url );
					httpClient.execute( get );
				}
				catch (Exception e) { 
					Log.e(ADvantage.TAG,"Exception in ADMovieActivity.trackRequest() using URL="+url+" : "+ e.getMessage() );
				}		
				finally {
					// The client is created for this one request, so its connection manager is
					// shut down whether execute succeeded or threw.
					if (httpClient != null) httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("ADvantage", "ADMovieActivity:onCreate(): getPackageName()="+getPackageName() );
		// A fully qualified resource name lets this code find the host app's layout at run time
		// without a compiled R reference. getIdentifier returns 0 when no such layout exists.
		int admovieactivityLAYOUT = getResources().getIdentifier(
				getPackageName()+":layout/admovieactivity", null, null);
		if( admovieactivityLAYOUT != 0 ) {
			setContentView(admovieactivityLAYOUT);			
		} else {
			Log.e(ADvantage.TAG,"ADMovieActivity:onCreate(): ERROR admovieactivity.xml cannot  be accessed! Quitting...");
			Toast.makeText(getApplicationContext(), ADvantage.messageVideoFailed, Toast.LENGTH_LONG).show();			
			// finish() only schedules the close, so initValues and initDisplay still run;
			// initDisplay logs each view it cannot find.
			this.finish(); 
		}

		initValues();
		initDisplay();

		// Start player with one of the given movies, use order: PreRoll -> Movie -> PostRoll
		if (videoUrlPreRoll != null) {
			preparePreVideo(false);
		}  else if (videoUrl != null) {
			prepareVideo(false);
		} else if (videoUrlPostRoll != null) {				
			preparePostVideo(false);
		}				
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("ADvantage","Movie:onResume");
		if (videoView!=null) {
			// This also resumes playback when the activity returns from the background.
			videoView.start();
		}
	}

	private void initValues() {
		videoUrl = getIntent().getStringExtra("videoUrl");
		videoUrlPreRoll = getIntent().getStringExtra("preRollVideoUrl");
		videoUrlPostRoll = getIntent().getStringExtra("postRollVideoUrl");
		adUrlPreRoll = getIntent().getStringExtra("preRollAdUrl");
		adUrlPostRoll = getIntent().getStringExtra("postRollAdUrl");
		adCountPreRoll = getIntent().getStringExtra("preRollAdCount");
		adCountPostRoll = getIntent().getStringExtra("postRollAdCount");
		adUrlClickPreRoll = getIntent().getStringExtra("preRollAdClick");
		adUrlClickPostRoll = getIntent().getStringExtra("postRollAdClick");
		// get the PresentationText Extras and decode them from URL-Code!
		String rawPresentationTextMessagePreRoll = getIntent().getStringExtra("preRollPresentationMessage");
		// A missing message becomes an empty string. If decoding fails, the field stays null, and
		// setCurrentPresentationTextMessage then shows an empty caption.
		if (rawPresentationTextMessagePreRoll == null) {
			presentationTextMessagePreRoll = "";
		} else {
			try {
				// URLDecoder turns "+" into a space and %XX sequences into UTF-8 characters; for
				// example, "Hello+World%21" becomes "Hello World!".
				presentationTextMessagePreRoll = URLDecoder.decode(rawPresentationTextMessagePreRoll,"UTF-8");
			} catch (Exception e) {
				Log.e(ADvantage.TAG,"Exception in ADMovieActivity.initValues(): decoding _presentationTextMessagePreRoll failed: "+e.getMessage());
			}
		}
		String rawPresentationTextMessagePostRoll = getIntent().getStringExtra("postRollPresentationMessage");
		if (rawPresentationTextMessagePostRoll == null) {
			presentationTextMessagePostRoll = "";
		} else {
			try {
				presentationTextMessagePostRoll = URLDecoder.decode(rawPresentationTextMessagePostRoll,"UTF-8");
			} catch (Exception e) {
				Log.e(ADvantage.TAG,"Exception in ADMovieActivity.initValues(): decoding _presentationTextMessagePostRoll failed: "+e.getMessage());
			}
		}

		// The only use of this instance is adVantage.loadUrl in the touch listener.
		adVantage = new ADvantage(this);				
	}

	/**
	 * The handler is created together with the activity on the main thread, and the error listener
	 * uses it to run the delayed close there.
	 */
	private Handler mHandler = new Handler();

	private void initDisplay() {

		// Each view is looked up by name. A missing id or view leaves its field null and is
		// logged. If videoView is null, the prepare methods throw, and their catch blocks log the
		// exception and hide the progress views.
		int presentationTextTextViewID = getResources().getIdentifier(
				getPackageName()+":id/adMovieActivityPresentationText", null, null);
		if (presentationTextTextViewID!=0) {
			presentationTextTextView = (TextView)findViewById(presentationTextTextViewID);
		}
		if (presentationTextTextView==null) {
			Log.e(ADvantage.TAG,"ERROR: Can't locate ID adMovieActivityPresentationText (TextView) in admovieactivity.xml");
		} else {
			presentationTextTextView.setTextColor(textForegroundColor);
			presentationTextTextView.setBackgroundColor(textBackgroundColor);
		}

		int adMovieActivityMoviePlayerID = getResources().getIdentifier(
				getPackageName()+":id/adMovieActivityMoviePlayer", null, null);
		if (adMovieActivityMoviePlayerID!=0) {
			videoView = (VideoView)findViewById(adMovieActivityMoviePlayerID);
		} 
		if (videoView==null) {
			Log.e(ADvantage.TAG,"ERROR: Can't locate ID adMovieActivityMoviePlayer (VideoView) in admovieactivity.xml");
		} else {

			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e(ADvantage.TAG,"Error in videoView");
					showMovieErrorInsteadLoadingText(ADvantage.messageVideoFailed);
					// The error text stays visible for 3000 ms before the progress views are
					// hidden and the activity closes. Returning true marks the error as handled,
					// so MediaPlayer does not also call the completion listener.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							loadingComplete();
							finish();
						}
					}, 3000);
					return true;
				}
			});

			videoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touches during the main video are ignored here.
					if (videoCurrent==kPost || videoCurrent==kPre) {  // currently playing pre- or post-roll
						adVantage.loadUrl(currentAdUrl);
						if (videoCurrent==kPre) trackRequest(adUrlClickPreRoll);
						if (videoCurrent==kPost) trackRequest(adUrlClickPostRoll);
						if (skipVideoAfterAdClose) {
							videoView.stopPlayback();
							// Skipping a pre-roll goes to the main video, or to the post-roll if
							// there is no main video. Skipping a post-roll closes the activity.
							if (videoCurrent==kPre) {
								if (videoUrl!=null) {
									prepareVideo(false);
								} else if (videoUrlPostRoll!=null) {
									preparePostVideo(false);
								}
							} else if (videoCurrent==kVideo) {
								if (videoUrlPostRoll!=null) {
									preparePostVideo(false);
								}
							} else if (videoCurrent==kPost) {
								finish(); // post-roll skipped: finish...
							}
						} else {
							videoView.pause();
						}
					}
					// Returning false leaves the touch unconsumed, so VideoView's own touch
					// handling still receives it.
					return false;
				}
			});

			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) { 	// onPrepared<-->loadingComplete()
					// The progress views were made visible by the prepare method and are hidden
					// once the player is ready.
					loadingComplete(); 
				}
			});

			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer moviePlayer) {
					// Here play is true, so the next video starts without user action. For
					// example, with pre- and post-roll URLs but no main URL, the post-roll follows
					// the pre-roll directly.
					if (videoCurrent==kPre) { // finished pre-roll:
						// start normal/post roll
						if (videoUrl!=null) {
							prepareVideo(true);
						} else if (videoUrlPostRoll!=null) {
							preparePostVideo(true);
						}
					} else if (videoCurrent==kVideo) { // finished video
						if (videoUrlPostRoll!=null) {
							preparePostVideo(true);
						}
					} else if (videoCurrent==kPost) {
						finish();  // finished Post-Roll, we finish this completely!
					}
				}
			});

		}

		int adMovieCloseButtonID = getResources().getIdentifier(
				getPackageName()+":id/adMovieCloseButton", null, null);
		if (adMovieCloseButtonID!=0) {
			adClose = (ImageView)findViewById(adMovieCloseButtonID);
		}
		if (adClose==null) {
			Log.e(ADvantage.TAG,"ERROR: Can't locate ID adMovieCloseButton (ImageView) in admovieactivity.xml");
		} else {
			adClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The close button ends the activity in any phase, including during the main
					// video.
					finish();
				}
			});
		}

		// Locate the loading progress views
		int adMovieActivityProgressID = getResources().getIdentifier(
				getPackageName()+":id/adMovieActivityProgress", null, null);
		if (adMovieActivityProgressID!=0) {
			progress = (LinearLayout)findViewById(adMovieActivityProgressID);
		}
		if (progress==null) {
			Log.e(ADvantage.TAG,"ERROR: Can't locate ID adMovieActivityProgress (LinearLayout) in admovieactivity.xml");			
		}

		int adMovieActivityProgressLoadingTextID = getResources().getIdentifier(
				getPackageName()+":id/adMovieActivityProgressLoadingText", null, null);
		if (adMovieActivityProgressLoadingTextID!=0) {
			loadingText = (TextView)findViewById(adMovieActivityProgressLoadingTextID);
		}
		if (loadingText==null) {
			Log.e(ADvantage.TAG,"ERROR: Can't locate ID adMovieActivityProgressLoadingText (TextView) in admovieactivity.xml");			
		}
	}

	protected void preparePreVideo(boolean play) {
		loadingBegin();
		try
		{
			// Ads play without a MediaController, while prepareVideo attaches one for the main
			// video.
			videoView.setMediaController(null);
			// The phase is set before setVideoURI, so any callback triggered by the new source
			// already sees kPre.
			videoCurrent = kPre;
			videoView.setVideoURI(Uri.parse(videoUrlPreRoll));
			currentAdUrl = adUrlPreRoll;
			setCurrentPresentationTextMessage( presentationTextMessagePreRoll );
			// A counting request is sent each time the pre-roll is prepared, before it has played.
			trackRequest(adCountPreRoll);
			if (play) videoView.start();
		}
		catch(Exception e){
			Log.e(ADvantage.TAG,"Exception in ADMovieActivity.preparePreVideo(): "+e.getMessage());
			// On failure the progress views are hidden so they do not stay visible indefinitely.
			loadingComplete();
		}		
	}

	protected void prepareVideo(boolean play) {
		loadingBegin();
		try
		{
			videoView.setMediaController(new MediaController(this));
			videoCurrent = kVideo;
			videoView.setVideoURI(Uri.parse(videoUrl));				
			// Clearing the ad URL and caption ensures nothing from the previous roll carries over
			// into the main video.
			currentAdUrl = null; 
			// only show preroll/postroll ads for pre or post videos
			setCurrentPresentationTextMessage( null );
			if (play) videoView.start();
		}
		catch(Exception e)
		{
			Log.e(ADvantage.TAG,"Exception in ADMovieActivity.prepareVideo(): "+e.getMessage());
			loadingComplete();
		}	
	}

	protected void preparePostVideo(boolean play) {
		loadingBegin();
		try
		{
			videoView.setMediaController(null);
			videoCurrent = kPost;
			videoView.setVideoURI(Uri.parse(videoUrlPostRoll));	
			currentAdUrl = adUrlPostRoll;

			setCurrentPresentationTextMessage( presentationTextMessagePostRoll );
			// Like the pre-roll, this counting request is sent as soon as the roll is prepared.
			trackRequest(adCountPostRoll);
			if (play) videoView.start();
		}
		catch(Exception e)
		{
			Log.e(ADvantage.TAG,"Exception in ADMovieActivity.preparePostVideo(): "+e.getMessage());
			loadingComplete();
		}	
	}

	private void setCurrentPresentationTextMessage(String text) {
		// Both a null text and a failed decode clear the caption. If the caption view is missing,
		// the call does nothing.
		if (presentationTextTextView!=null && text!=null) {
			presentationTextTextView.setText(text);
		} else if (presentationTextTextView!=null) {
			presentationTextTextView.setText("");
		}
	}

	public void loadingBegin() {
		if (progress==null) {
			Log.e(ADvantage.TAG,"ERROR: loadingBegin() can not be shown (missing ID adMovieActivityProgress)");
		} else {
			progress.setVisibility(View.VISIBLE);
		}
	}

	public void loadingComplete() {
		if (progress==null) {
			Log.e(ADvantage.TAG,"ERROR: loadingBegin() can not be shown (missing ID adMovieActivityProgress)");
		} else {
			progress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The error listener uses this to put the failure message where the "loading" text was.
	 */
	public void showMovieErrorInsteadLoadingText(String msg) {
		if (loadingText==null) {
			Log.e(ADvantage.TAG,"ERROR: showMovieErrorInsteadLoadingText() can not be shown (missing ID adMovieActivityProgressLoadingText)");
		} else {
			loadingText.setText(msg);
		}
	}

}
