/*
 * Runs each SDK job end to end under Robolectric against the local AdServer that SdkTestBase sets
 * up. The jobs covered are fetching and caching banners, showing header and footer banners, tap
 * and impression reporting, the splash's choices and timing, freeing the cache, removing a closed
 * screen and resetting the tables. Tests start the SDK's own worker threads and poll with waitFor,
 * which also advances the main looper, so both background results and posted UI work become
 * visible. limitBanners(0) makes the workers fetch only once, so later rows and counts stay fixed
 * for the assertions.
 */
package platform.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

/** One test a job, through the SDK's classes as a host app joins them. */
public class SdkJobsTest extends SdkTestBase {

	/**
	 * Has to match the text of the text banner that the AdServer serves.
	 */
	private static final String TEXT = "Plain text banner from the stand-in ad server";

	@Test
	public void fetchStoresBannersAndOnlyCountsACachedOne() throws Exception {
		context.getApplicationInfo().targetSdkVersion = 35; // a current Android version
		new ExploringDBForBanners();
		new BackgroundService();

		// Column 1 of a banner row is its counter; a value of 2 or more shows that a second fetch
		// returned the already cached image.
		waitFor("a second fetch", () -> bannerRow("header-red.png") != null
				&& Integer.parseInt(bannerRow("header-red.png")[1]) >= 2);

		// The row's columns are 0 id, 1 counter, 2 URL, 3 path or HTML, 4 created, 5 size, 6
		// height, 7 click URL, 8 log URL, 9 type, 10 banner id and 12 video track URL.
		String[] image = bannerRow("header-red.png");
		File file = new File(context.getFilesDir(), "header-red.png");
		assertEquals(file.getPath(), image[3]);
		// The stored size column has to equal the length of the downloaded file.
		assertEquals(269, file.length());
		assertEquals("269", image[5]);
		assertEquals("http://ads.example/www/delivery/ck.php?bannerid=101__zoneid=1", image[7]);
		assertEquals("101", image[10]);
		// A text banner stores its HTML in the path column instead of a file path.
		assertEquals("<html><body>" + TEXT + "</body></html>", bannerRow(TEXT)[3]);
		assertEquals("http://ads.example/www/delivery/vt.php?bannerid=104", bannerRow("clip.mp4")[12]);
		assertEquals(1, rows(new TotalBannersTable(context).open().fetchAllPathEntries()).size());
		// Fetched twice but downloaded once, so the second fetch reused the cached file.
		assertEquals(1, requests("/banners/header-red.png"));
		assertTrue(requests("/spcjs.php?id=&secretkey") >= 2);
	}

	@Test
	public void fetchBeforeTheTimeRowExistsStoresAndCountsTheBanners() throws Exception {
		limitBanners(0);
		new BackgroundService();
		waitFor("the banners", () -> bannerRows().size() == 5);

		long size = 0;
		for (String[] row : bannerRows()) {
			size += Long.parseLong(row[5]);
		}
		List<String[]> times = rows(new TimeTable(context).fetchAllPathEntries());
		assertEquals(1, times.size());
		assertEquals("" + size, times.get(0)[3]);
	}

	/** Header and footer of one screen, with their banners shown. */
	private HandleLayout[] showHeaderAndFooter(Activity activity, boolean footer) throws Exception {
		// A header alone goes to the last layout registered.
		HandleLayout header = new HandleLayout(activity, null);
		// Without a footer the same layout stands in both places of the returned pair.
		HandleLayout footerLayout = footer ? new HandleLayout(activity, null) : header;
		header.init("image", "header");
		if (footer) {
			footerLayout.init("text", "footer");
		}
		// A layout gets a child view only once a banner is placed in it.
		waitFor("the banners", () -> header.getChildCount() > 0 && (!footer || footerLayout.getChildCount() > 0));
		return new HandleLayout[] {header, footerLayout};
	}

	@Test
	public void headerShowsImageAndFooterShowsText() throws Exception {
		limitBanners(0);
		HandleLayout[] layouts = showHeaderAndFooter(Robolectric.setupActivity(Activity.class), true);

		String header = shadowOf((WebView) layouts[0].getChildAt(0)).getLastLoadDataWithBaseURL().data;
		String path = header.substring(header.indexOf("file://") + 7, header.indexOf("\" />"));
		assertTrue(path, path.startsWith(context.getFilesDir() + "/header-"));
		// A shown banner's counter drops to 0, which marks it as used.
		assertEquals("0", bannerRow(path)[1]);
		// Text banners are loaded with loadData, not loadDataWithBaseURL.
		String footer = shadowOf((WebView) layouts[1].getChildAt(0)).getLastLoadData().data;
		assertTrue(footer, footer.contains(">" + TEXT + "</body>"));
	}

	@Test
	public void tapOnBannerOpensItsClickUrl() throws Exception {
		limitBanners(0);
		Activity activity = Robolectric.setupActivity(Activity.class);
		HandleLayout[] layouts = showHeaderAndFooter(activity, true);

		// Taps the footer, whose text banner carries banner id 105.
		layouts[1].getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://ads.example/www/delivery/ck.php?bannerid=105__zoneid=4", intent.getDataString());
	}

	@Test
	public void shownBannerHitsLogUrlAndNextFetchSendsTimings() throws Exception {
		limitBanners(0);
		HandleLayout header = showHeaderAndFooter(Robolectric.setupActivity(Activity.class), false)[0];
		// Read before waiting, while the first registered view's log URL is still in SingleT's
		// list.
		String log = "" + SingleT.vLogURL.get(0);
		waitFor("the impression", () -> !SingleT.arrListTimeImpressions.isEmpty());
		// The log URL has to be requested exactly once for one shown banner.
		assertEquals(1, requests(log.substring(log.indexOf("/www"))));

		// Raising the limits lets the workers fetch again; that fetch has to carry the recorded
		// timings.
		limitBanners(5);
		waitFor("the next fetch", () -> requests("mt=") > 0);

		String fetch = adServer.requests.stream().filter(r -> r.contains("mt=")).findFirst().get();
		// The fetch query has to end with rt, then four comma-separated ct values, then mt, each
		// numeric, followed by a trailing ampersand.
		assertTrue(fetch, fetch.matches(".*&rt=\\d+&ct=\\d+,\\d+,\\d+,\\d+&mt=\\d+&"));
		// After the timings are sent, the lists that held them are emptied.
		assertTrue(SingleT.arrListTimeImage.isEmpty() && SingleT.arrListTimeImpressions.isEmpty());
		assertEquals(header, SingleT.vHandleLayouts.get(0));
	}

	@Test
	public void initOnALayoutMadeInCodeStillUpdatesTheBanners() throws Exception {
		limitBanners(0);
		Activity activity = Robolectric.setupActivity(Activity.class);
		HandleLayout header = new HandleLayout(activity, null);
		new HandleLayout(activity).init("image", "header");
		waitFor("the banner", () -> header.getChildCount() > 0);
	}

	@Test
	public void repeatedInitKeepsOnePollerThatEndsWhenStopped() throws Exception {
		// Offline, so no banner arrives and only the polling threads are observed.
		online(false);
		HandleLayout header = new HandleLayout(context, null);
		header.init("image", "header");
		header.init("image", "header");
		// Two init calls on the same layout must leave exactly one polling thread.
		waitFor("one poller", () -> pollers() == 1);
		HandleLayout.boolKeepRunningForUpdatingUI = false;
		waitFor("the poller to end", () -> pollers() == 0);
	}

	/**
	 * Counts the threads that are inside the run method of any nested or anonymous class of
	 * HandleLayout.
	 */
	private static long pollers() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> List.of(stack).stream().anyMatch(frame ->
				frame.getClassName().startsWith(HandleLayout.class.getName() + "$") && frame.getMethodName().equals("run"))).count();
	}

	private SplashHandleActivity startSplash() throws Exception {
		SplashHandleActivity splash = Robolectric.setupActivity(SplashHandleActivity.class);
		// A splash either finishes because it found nothing or shows a content view.
		waitFor("the splash banner", () -> splash.isFinishing() || content(splash) != null);
		return splash;
	}

	private static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void splashShowsCachedVideoThenInterstitialThenImageAndFinishes() throws Exception {
		limitBanners(0);
		new ExploringDBForBanners();
		new BackgroundService();
		waitFor("the cache", () -> bannerRows().size() == 5);

		SplashHandleActivity splash = startSplash();
		VideoView video = (VideoView) content(splash);
		assertEquals("file://" + context.getFilesDir() + "/clip.mp4", shadowOf(video).getVideoPath());
		waitFor("the log and track URLs", () -> requests("/lg.php?bannerid=104") == 1 && requests("/vt.php?bannerid=104") == 1);
		// Taps the video, which carries banner id 104, so the started intent has to carry that
		// banner's click URL.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("http://ads.example/www/delivery/ck.php?bannerid=104__zoneid=3",
				shadowOf(splash).getNextStartedActivity().getDataString());
		// Calling the completion listener directly stands in for the end of playback, which has to
		// finish the splash.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(splash.isFinishing());

		splash = startSplash();
		String html = shadowOf((WebView) content(splash)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("\"file://" + context.getFilesDir() + "/interstitial-green.png\""));
		// idleFor advances only the looper's clock, so the 5000 ms timer is tested without waiting
		// in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashHandleActivity.iDisplayTime - 100));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.isFinishing());

		html = shadowOf((WebView) content(startSplash())).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("\"file://" + context.getFilesDir() + "/header-"));
	}

	/** A splash started with the stand-in unreachable, once its search has ended on the empty cache. */
	private SplashHandleActivity splashOnEmptyCache() throws Exception {
		// Offline from the start, so the worker's first search ends on an empty cache while the
		// splash keeps polling.
		online(false);
		SplashHandleActivity splash = Robolectric.setupActivity(SplashHandleActivity.class);
		waitFor("the search to end", () -> !SplashHandleActivity.boolLookingForSplash);
		return splash;
	}

	@Test
	public void splashOnFirstLaunchShowsTheVideoThatARetryFinds() throws Exception {
		SplashHandleActivity splash = splashOnEmptyCache();
		// Runs one more poll step before the server comes back, so the banner has to come from a
		// later retry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashHandleActivity.iPollTime));
		online(true);
		waitFor("the splash banner", () -> splash.isFinishing() || content(splash) != null);

		// The video a retry found is shown instead of the splash finishing empty.
		assertFalse(splash.isFinishing());
		assertEquals("file://" + context.getFilesDir() + "/clip.mp4", shadowOf((VideoView) content(splash)).getVideoPath());
		waitFor("the log and track URLs", () -> requests("/lg.php?bannerid=104") == 1 && requests("/vt.php?bannerid=104") == 1);
	}

	@Test
	public void splashWithEmptyCacheFinishesOnceTheRetryBudgetHasPassed() throws Exception {
		long start = SystemClock.uptimeMillis();
		SplashHandleActivity splash = splashOnEmptyCache();
		// Idles the looper up to the retry budget counted from the test's start. The splash is not
		// finished there, because it waits iExtraWaitTime longer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + ExploringDBForBanners.iCounterForSplashHit - SystemClock.uptimeMillis()));
		assertFalse(splash.isFinishing());
		waitFor("the splash to finish", splash::isFinishing);

		// A splash that ends empty sets no content view and keeps the found type as "".
		assertNull(content(splash));
		assertEquals("", SplashHandleActivity.strBannerFound);
	}

	@Test
	public void cacheDeletionFreesExpiredUsedUpBanner() throws Exception {
		// Both rows are created at 0; only the one with counter 0 is deleted. Its 100 bytes come
		// off the total of 5000, leaving 4900.
		File used = new File(context.getFilesDir(), "used.png");
		new FileOutputStream(used).close();
		ImagePathUrlTable table = new ImagePathUrlTable(context).open();
		insert(table, "0", used.getPath(), "0", "50", "web");
		insert(table, "1", "/kept.png", "0", "50", "web");
		new TimeTable(context).createPathEntry("1000", "0", "5000");

		new ExploringDBForBanners();
		waitFor("the deletion", () -> rows(new TimeTable(context).fetchAllPathEntries()).get(0)[3].equals("4900"));

		assertFalse(used.exists());
		assertNull(bannerRow("used.png"));
		assertNotNull(bannerRow("kept.png"));
	}

	@Test
	public void fullCacheFreesUsedUpBannerForNewOne() throws Exception {
		// The limit is 1000 and 800 bytes are in use, so 300 more does not fit. Freeing the
		// used-up 100-byte banner leaves 700, and 700 + 300 = 1000 fits.
		MemoryCommunication.lMaxMemoryTobeUsed = 1000;
		File used = new File(context.getFilesDir(), "used.png");
		new FileOutputStream(used).close();
		MemoryCommunication memComm = new MemoryCommunication();
		memComm.imgPathUrlTable = new ImagePathUrlTable(context).open();
		insert(memComm.imgPathUrlTable, "1", "/kept.png", "0", "50", "web");
		insert(memComm.imgPathUrlTable, "0", used.getPath(), "0", "50", "web");
		memComm.timeTable = new TimeTable(context).open();
		memComm.timeTable.createPathEntry("1000", "0", "800");

		memComm.checkMemoryLeft(300);

		assertTrue(memComm.boolShouldStoreBanner);
		assertFalse(used.exists());
		assertEquals(1, bannerRows().size());
		assertEquals("700", rows(memComm.timeTable.fetchAllPathEntries()).get(0)[3]);
	}

	@Test
	public void removeObjectsPopsTheClosedScreen() throws Exception {
		online(false);
		HandleLayout header = new HandleLayout(context, null);
		HandleLayout footer = new HandleLayout(context, null);
		header.init("image", "header");
		footer.init("text", "footer");
		HandleLayout second = new HandleLayout(context, null);
		second.init("text", "header");

		// Passing null as the footer pops the header-only screen and gives back the previous
		// screen's zone ids.
		SingleT.removeObjects(second, null);
		assertArrayEquals(new String[] {"image", "text"}, HandleLayout.strZoneIDArr);
		assertEquals(List.of(header, footer), SingleT.vHandleLayouts);

		SingleT.removeObjects(header, footer);
		// Removing the last screen resets both zone ids to "" and empties the layout and header
		// zone lists.
		assertArrayEquals(new String[] {"", ""}, HandleLayout.strZoneIDArr);
		assertTrue(SingleT.vHandleLayouts.isEmpty() && SingleT.vHeaderZoneIds.isEmpty());
	}

	@Test
	public void resetEmptiesEachTable() throws Exception {
		ImagePathUrlTable images = new ImagePathUrlTable(context).open();
		insert(images, "1", "/a.png", "0", "50", "web");
		images.Reset();
		assertFalse(images.deleteEntry(1));
		assertEquals(0, bannerRows().size());
		insert(images, "1", "/b.png", "0", "50", "web");
		assertEquals("1", bannerRow("/b.png")[0]);

		TimeTable times = new TimeTable(context).open();
		times.createPathEntry("1", "2", "3");
		// As a host app does while the SDK's workers hold the shared handle.
		new TimeTable(context).open().Reset();
		// The Reset went through a second instance, so the first one's deleteTable and insert show
		// it still works on the shared handle.
		times.deleteTable();
		assertEquals(0, rows(times.fetchAllPathEntries()).size());
		times.createPathEntry("4", "5", "6");
		assertArrayEquals(new String[] {"1", "4", "5", "6"}, rows(times.fetchAllPathEntries()).get(0));

		TotalBannersTable totals = new TotalBannersTable(context).open();
		totals.createPathEntry("1", "1", "1", "1");
		totals.Reset();
		assertFalse(totals.deleteEntry(1));
		assertEquals(0, rows(totals.fetchAllPathEntries()).size());
		totals.createPathEntry("0", "0", "1", "0");
		// Sets column 4 of row 4; the row read back has "2" in its last column.
		assertTrue(totals.updateNumberOfBanners(4, "2"));
		assertArrayEquals(new String[] {"1", "0", "0", "1", "2"}, rows(totals.fetchAllPathEntries()).get(0));
	}
}
