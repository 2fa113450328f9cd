/*
 * Drives HostActivity through Robolectric against a local AdServer and prints what each banner and
 * the splash show and which intent a tap starts. The server is reached by setting the JVM's HTTP
 * proxy properties to its port. The SDK's background threads do real network and database work, so
 * runMainLooper alternates real sleeps with advancing the paused main looper until a condition
 * holds or time runs out. The order matters: banners are read after the host's wait, and the
 * splash is built from the intent the host started. Taps are read from each activity's next
 * started intent, and the worker flags and the server are stopped last.
 */
package platform.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import platform.sdk.BackgroundService;
import platform.sdk.ExploringDBForBanners;
import platform.sdk.HandleLayout;
import platform.sdk.SplashHandleActivity;

/**
 * Runs HostActivity with Robolectric as the host, against the stand-in ad server, and prints
 * what its banners and the splash show and where a tap on each leads.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample
{
	@Test
	public void run() throws Exception
	{
		// getPort below gives the port that the proxy setting has to point at.
		AdServer adServer = new AdServer(0);
		// HttpURLConnection sends plain HTTP requests through this proxy, so the SDK's ad host
		// names end up at the local server whatever they resolve to.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + adServer.getPort());
		// Copies android.util.Log output, including the SDK's own logging, to standard output.
		ShadowLog.stream = System.out;

		// setup() takes the activity through create, start and resume, so its onCreate has built
		// the screen and started the splash.
		ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
		HostActivity host = controller.get();
		// The condition is always false, so this waits the full 20 s, giving the SDK's threads
		// time to fetch and place both banners.
		runMainLooper(20000, () -> false);

		print("header shows", describe(host.header.getChildAt(0)));
		print("footer shows", describe(host.footer.getChildAt(0)));

		// Robolectric records startActivity calls instead of launching the activity, so the splash
		// is built here from the intent that HostActivity started.
		Intent splashIntent = shadowOf(host).getNextStartedActivity();
		SplashHandleActivity splash = Robolectric.buildActivity(SplashHandleActivity.class, splashIntent).setup().get();
		// Stops early once the splash has either finished without a banner or set a content view.
		runMainLooper(10000, () -> splash.isFinishing() || content(splash) != null);
		print("splash shows", splash.isFinishing() ? "nothing, it finished" : describe(content(splash)));

		print("tap on header opens", tap(host, host.header.getChildAt(0)));
		print("tap on footer opens", tap(host, host.footer.getChildAt(0)));
		// A splash with no content view has nothing to tap.
		if (content(splash) != null)
			print("tap on splash opens", tap(splash, content(splash)));

		// Destroying the host runs its onDestroy, so the zone array printed next shows the state
		// after SingleT.removeObjects.
		controller.pause().stop().destroy();
		print("zones after onDestroy", Arrays.toString(HandleLayout.strZoneIDArr));

		// Lowering these static flags lets the SDK's worker threads leave their loops, so they
		// don't keep running after the server is stopped.
		ExploringDBForBanners.boolKeepRunning = false;
		BackgroundService.boolKeepRunning = false;
		HandleLayout.boolKeepRunningForUpdatingUI = false;
		adServer.stop();
	}

	/**
	 * Each round sleeps 100 ms of real time for the worker threads, then advances the main
	 * looper's clock by 100 ms so that delayed posts, such as the splash's poll, come due. The
	 * condition is checked before each round, so a condition that already holds returns at once.
	 */
	private static void runMainLooper(long millis, BooleanSupplier until) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && !until.getAsBoolean())
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/**
	 * The first child of the android.R.id.content frame is the view given to setContentView; it is
	 * null when nothing has been set.
	 */
	private static View content(Activity activity)
	{
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Image banners arrive through loadDataWithBaseURL and text banners through loadData, so the
	 * first is tried before the second.
	 */
	private static String describe(View view)
	{
		if (view instanceof VideoView)
			return "video " + shadowOf((VideoView) view).getVideoPath();
		if (view instanceof WebView)
		{
			ShadowWebView webView = shadowOf((WebView) view);
			return webView.getLastLoadDataWithBaseURL() != null
					? webView.getLastLoadDataWithBaseURL().data : webView.getLastLoadData().data;
		}
		return "nothing";
	}

	/**
	 * A lone ACTION_UP is enough, because the SDK's touch listeners act only on that action; the
	 * result is the action and data of whatever intent the tap started.
	 */
	private static String tap(Activity activity, View view)
	{
		if (view == null)
			return "nothing, no banner";
		// The arguments are down time, event time, action, x, y and meta state; only the action
		// matters here.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? "nothing" : intent.getAction() + " " + intent.getDataString();
	}

	private static void print(String what, String value)
	{
		System.out.println("example: " + what + ": " + value);
	}
}
