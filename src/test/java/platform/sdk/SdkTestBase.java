/*
 * Gives every SDK test the same starting point and a set of helpers. Before each test, setUpSdk
 * creates the AdServer once per JVM, points HTTP at it, and clears the SDK's static fields and
 * lists. After each test, stopSdk lowers the workers' run flags, wakes the sleeping worker and
 * waits until no thread is inside their run methods. It then clears the start flags, closes the
 * static database handles and sets them to null, so the next test opens fresh ones. The helpers
 * read tables as rows of strings, count server requests and insert banner rows.
 */
package platform.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in ad server once, points the SDK's ads.example URLs at it through the JVM's
 * proxy setting, and resets the SDK's static state around each test: the workers are stopped
 * through their own flags and the shared database handles are forgotten.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

	/**
	 * Static, so one server, with its recorded requests, serves every test in the JVM.
	 */
	static AdServer adServer;
	Context context;

	@Before
	public void setUpSdk() throws Exception {
		if (adServer == null) {
			adServer = new AdServer(0);
		}
		online(true);
		// Cleared for each test, so request counts cover only the current test.
		adServer.requests.clear();
		context = RuntimeEnvironment.getApplication();
		HandleLayout.contextAppContext = context;
		HandleLayout.vContexts.clear();
		HandleLayout.strZoneIDArr[0] = null;
		HandleLayout.strZoneIDArr[1] = null;
		HandleLayout.boolHeaderSaved = false;
		HandleLayout.boolCallUpdateUIMethod = false;
		HandleLayout.boolBothHeaderFooter = false;
		HandleLayout.strBannerLevel = null;
		for (List<?> list : new List<?>[] {SingleT.vViews, SingleT.vClickURL, SingleT.vLogURL,
				SingleT.vHandleLayouts, SingleT.vHeaderZoneIds, SingleT.vFooterZoneIds,
				SingleT.arrListTimeVideo, SingleT.arrListTimeInter, SingleT.arrListTimeImage,
				SingleT.arrListTimeImpressions, SingleT.arrListTimeVidTrack}) {
			list.clear();
		}
		SingleT.lTimeXml = 0;
		SplashHandleActivity.boolSplashEnd = false;
		SplashHandleActivity.boolLookingForSplash = false;
		MemoryCommunication.lMaxMemoryTobeUsed = 8388608;
		// A limit of 5 per type lets the workers keep fetching; tests that need a single fetch
		// lower it to 0.
		limitBanners(5);
	}

	@After
	public void stopSdk() throws Exception {
		ExploringDBForBanners.boolKeepRunning = false;
		BackgroundService.boolKeepRunning = false;
		HandleLayout.boolKeepRunningForUpdatingUI = false;
		// Wakes a worker that is sleeping through its refresh wait, so it sees its flag and
		// returns.
		ExploringDBForBanners.iThreadWaitingTime = 0;
		// The start flags are cleared only after the threads have ended, so a new worker can't
		// start while an old one is still running.
		waitFor("the workers to stop", () -> !workerRunning());
		ExploringDBForBanners.boolStarted = false;
		BackgroundService.boolStarted = false;
		ImagePathUrlTable.closeDB();
		TimeTable.closeDB();
		TotalBannersTable.closeDB();
		// Robolectric gives each test a new application, so these static handles are set to null
		// and the next open builds them against the new context.
		forget(ImagePathUrlTable.class, "sqliteDB", "mDbHelper");
		forget(TimeTable.class, "sqliteDBTT", "mDbHelperTT");
		forget(TotalBannersTable.class, "sqliteDB", "mDbHelper");
	}

	/** Points ads.example at the stand-in, or at a closed port. */
	static void online(boolean reachable) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", reachable ? "" + adServer.getPort() : "1");
	}

	/** With 0, the workers fetch once: only while the totals row is missing. */
	static void limitBanners(int limit) {
		MemoryCommunication.iLimitVideoBanners = limit;
		MemoryCommunication.iLimitInterstitialBanners = limit;
		MemoryCommunication.iLimitImageBanners = limit;
		MemoryCommunication.iLimitTextBanners = limit;
	}

	/**
	 * Matches only the top-level classes, so HandleLayout's polling threads are not waited for
	 * here.
	 */
	private static boolean workerRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getMethodName().equals("run")
						&& (frame.getClassName().equals(ExploringDBForBanners.class.getName())
								|| frame.getClassName().equals(BackgroundService.class.getName()))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets each named private static field to null by reflection; a misspelled name throws
	 * NoSuchFieldException.
	 */
	private static void forget(Class<?> table, String... names) throws Exception {
		for (String name : names) {
			Field field = table.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Waits up to 20 s for the condition, running the main looper meanwhile. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked first, so a condition that already holds costs nothing. Each
		// round then sleeps 50 ms of real time and advances the main looper by 50 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Every row of the banner table, each column as text. */
	List<String[]> bannerRows() {
		return rows(new ImagePathUrlTable(context).open().fetchAllPathEntries());
	}

	/**
	 * Reads every column as text and closes the cursor; an empty cursor gives an empty list.
	 */
	static List<String[]> rows(Cursor cursor) {
		List<String[]> rows = new ArrayList<>();
		while (cursor.moveToNext()) {
			String[] row = new String[cursor.getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = cursor.getString(i);
			}
			rows.add(row);
		}
		cursor.close();
		return rows;
	}

	/** The banner row whose URL or path ends with the given text, or null. */
	String[] bannerRow(String end) {
		for (String[] row : bannerRows()) {
			// Column 2 holds the URL and column 3 the path or HTML, so a file name, a path or a
			// text banner's text all find their row.
			if (row[2].endsWith(end) || row[3].endsWith(end)) {
				return row;
			}
		}
		return null;
	}

	long requests(String part) {
		// Holds the list's lock while streaming over it, so requests added meanwhile don't disturb
		// the count.
		synchronized (adServer.requests) {
			return adServer.requests.stream().filter(r -> r.contains(part)).count();
		}
	}

	/** Adds a banner row whose URL, click and log URLs are made from its path. */
	static void insert(ImagePathUrlTable table, String counter, String path, String created, String height, String type) {
		// The size is always 100, and the click and log URLs end with the path, so each row's URLs
		// are unique.
		table.createPathEntry(counter, "http://ads.example/banners" + path, path, created, "100", height,
				"http://ads.example/ck.php?bannerid=1__" + path, "http://ads.example/lg.php?" + path, type, "1", "1", "");
	}
}
