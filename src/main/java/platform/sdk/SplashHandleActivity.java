/*
 * Shows one splash banner found by the ExploringDBForBanners worker and then finishes. onCreate
 * clears the shared result fields, starts the worker and BackgroundService if they have not
 * started, wakes the worker and raises boolLookingForSplash. The worker, on its own thread, fills
 * strBannerFound and the path and URL fields. A handler polls every iPollTime ms until the search
 * has ended and either a banner was found or the wait has passed the retry budget. showBanner then
 * builds a VideoView or a WebView from the found type, reports the impression, and finishes on
 * video completion or after a timer.
 */
package platform.sdk;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

/**
 * Splash screen that a host app starts at its start, or with boolSplashEnd set at its end. It asks
 * ExploringDBForBanners for a splash banner through the static fields below, shows the banner
 * that the search finds and finishes.
 */
public class SplashHandleActivity extends Activity implements View.OnTouchListener
{
	final String TAG = "SHA";

	/** How long an interstitial or image banner stays on screen, in ms. */
	static final int iDisplayTime = 5000;
	/** How often the search is checked for its end, in ms. */
	static final int iPollTime = 500;
	/**
	 * How long the splash waits past the search's retry budget, in ms: the worker's own 500 ms
	 * step before it starts retrying, and a poll.
	 */
	static final int iExtraWaitTime = 1000;

	/**
	 * Static so the worker thread can see it; the poll keeps waiting for as long as this stays
	 * true.
	 */
	static boolean boolLookingForSplash = false;
	/**
	 * Chooses the end list of banner types instead of the start list, and is set by the host
	 * before it starts the splash.
	 */
	public static boolean boolSplashEnd = false;

	// Each list ends with "image", which accessDBForSplash hands to accessDBForSimpleImage.
	static String[] strBannerTypeStartArr = {"video", "interstitial", "image"};
	/**
	 * Has no "video", so a splash shown at the end never plays a video banner, as SdkRulesTest
	 * checks.
	 */
	static String[] strBannerTypeEndArr = {"interstitial", "image"};

	/**
	 * These result fields are written by the search on the worker thread and read by showBanner
	 * and onTouch on the UI thread.
	 */
	static String strSingleTBannerPath = "";
	static String strSingleTClickURL = "";
	static String strSingleTLogURL = "";
	static String strBannerId = "";
	static String strZoneId = "";
	static String strVideoTrackURL = "";
	static String strBannerFound = "";

	/**
	 * Created while the activity is built on the main thread, so every runnable posted here runs
	 * on the UI thread.
	 */
	Handler handler = new Handler();
	/**
	 * Counted in poll steps rather than by the clock, and kept per instance, so each splash starts
	 * its wait from 0.
	 */
	int iWaitedTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate(), boolSplashEnd = " + boolSplashEnd);

		// Only fills a missing context, so one that a host app set earlier is kept.
		if(HandleLayout.contextAppContext == null)
			HandleLayout.contextAppContext = getApplicationContext();

		// Cleared before the search starts, so the poll can't treat a previous splash's result as
		// this one's.
		strSingleTBannerPath = "";
		strSingleTClickURL = "";
		strSingleTLogURL = "";
		strBannerId = "";
		strZoneId = "";
		strVideoTrackURL = "";
		strBannerFound = "";

		// This retry budget also sets the poll's deadline below: 3000 + iExtraWaitTime 1000 = 4000
		// ms.
		ExploringDBForBanners.iCounterForSplashHit = 3000;

		// Constructing the worker starts it; the boolStarted check keeps a second worker from
		// being made.
		if(!ExploringDBForBanners.boolStarted)
		{
			new ExploringDBForBanners();
		}

		if(!BackgroundService.boolStarted)
		{
			new BackgroundService();
		}

		// Wakes a worker that sleeps through its refresh wait.
		ExploringDBForBanners.iThreadWaitingTime = 0;
		boolLookingForSplash = true;

		// The first check comes one poll step after onCreate.
		handler.postDelayed(runnableCheckSearch, iPollTime);
	}

	Runnable runnableCheckSearch = new Runnable()
	{
		public void run()
		{
			// With the budget at 3000 and nothing found, the poll re-posts itself at 500 through
			// 3500. At 4000 the test 4000 < 4000 fails and showBanner runs, which finishes the
			// activity.
			iWaitedTime += iPollTime;

			// The search can end on an empty cache while the worker keeps retrying until the retry
			// budget is used up, so the splash waits for what a retry finds until then.
			if(boolLookingForSplash || (strBannerFound.equals("")
					&& iWaitedTime < ExploringDBForBanners.iCounterForSplashHit + iExtraWaitTime))
				handler.postDelayed(this, iPollTime);
			else
				showBanner();
		}
	};

	private void showBanner()
	{
		try
		{
			Log.i(TAG, "showBanner(), strBannerFound = " + strBannerFound + ", path = " + strSingleTBannerPath);

			View view;

			// A video has no timer; the activity ends only when playback completes.
			if(strBannerFound.equals("video"))
			{
				VideoView videoView = new VideoView(this);
				videoView.setVideoPath(strSingleTBannerPath);
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					public void onCompletion(MediaPlayer mp)
					{
						finish();
					}
				});
				videoView.start();

				// Only video banners report the track URL, and they report it as playback starts,
				// in addition to the log URL reported below.
				hitURL(strVideoTrackURL, true);
				view = videoView;
			}
			else if(strBannerFound.equals("interstitial") || strBannerFound.equals("image"))
			{
				// accessDBForSplash puts "file://" before the path, accessDBForSimpleImage does not.
				String strUrl = strSingleTBannerPath;
				if(strBannerFound.equals("image"))
					strUrl = "file://" + strUrl;

				WebView webView = new WebView(this);
				webView.setVerticalScrollBarEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);
				// The image URL is formatted into HandleLayout's HTML template and loaded as a
				// page, with the scroll bars off so the image alone shows.
				webView.loadDataWithBaseURL("", String.format(HandleLayout.HTML_FORMAT_IMAGE, strUrl), "text/html", "UTF-8", "");

				// Interstitials and images stay for iDisplayTime, 5000 ms; SdkJobsTest checks that
				// the activity is not finishing at 4900 ms and is finishing at 5000 ms.
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						finish();
					}
				}, iDisplayTime);
				view = webView;
			}
			else
			{
				// Covers an empty strBannerFound, meaning nothing was found: the activity finishes
				// without a view and without reporting an impression.
				finish();
				return;
			}

			// The listener goes on the banner view itself, so a tap anywhere on the video or page
			// reaches onTouch.
			view.setOnTouchListener(this);
			setContentView(view);

			// Reached only once a banner is on screen, so the log URL counts shown banners only.
			hitURL(strSingleTLogURL, false);
		}
		catch (Exception e)
		{
			Log.i(TAG, "showBanner(), EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Log.i(TAG, "showBanner(), error = " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Hits the log URL, or the video track URL, once off the UI thread.
	 */
	private void hitURL(final String strUrl, final boolean boolVideoTrack)
	{
		// Each report runs on a new thread, so network work stays off the UI thread; a failure is
		// only logged and is never retried.
		new Thread()
		{
			public void run()
			{
				try
				{
					ServerCommunication serverComm = new ServerCommunication();

					if(boolVideoTrack)
						serverComm.openHttpConnectionForVideoTrack(strUrl);
					else
						serverComm.openHttpConnectionForLogURL(strUrl);
				}
				catch (Exception e)
				{
					Log.i(TAG, "hitURL(), error = " + e.toString());
				}
			}
		}.start();
	}

	/**
	 * Opens the click URL only on ACTION_UP, so a tap starts one intent. Returning true for every
	 * event keeps the whole gesture on the banner. Any exception thrown by startActivity is logged
	 * instead of ending the splash.
	 */
	public boolean onTouch(View v, MotionEvent e)
	{
		try
		{
			if(e.getAction() == MotionEvent.ACTION_UP)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strSingleTClickURL)));
			}
		}
		catch (Exception e1)
		{
			Log.i(TAG, "onTouch(), error = " + e1.toString());
		}

		return true;
	}
}
