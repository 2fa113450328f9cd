/*
 * Checks one by one the rules that the jobs rest on, calling the SDK's methods directly instead of
 * waiting on its workers. It covers how BackgroundService.parse reads a reply, how
 * ServerCommunication adds download times to a fetch and keeps replies apart across a timeout, and
 * how ExploringDBForBanners picks header and splash banners from the table. It shares
 * SdkTestBase's setup, so the server, the static lists and the tables start empty in each test.
 */
package platform.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class SdkRulesTest extends SdkTestBase {

	/**
	 * Runs parse on another thread and waits at most 10 s: a parse that never returns becomes a
	 * TimeoutException, and one that throws is rethrown wrapped in an ExecutionException.
	 */
	private static void parse(BackgroundService service, String reply) throws Exception {
		Executors.newSingleThreadExecutor().submit(() -> {
			service.parse(new ByteArrayInputStream(reply.getBytes("UTF-8")));
			return null;
		}).get(10, TimeUnit.SECONDS);
	}

	@Test
	public void parseKeepsEmptyElementsKeepsBannerIdsInLineAndEndsOnCutOffReply() throws Exception {
		online(false);
		BackgroundService service = new BackgroundService();

		// Values are percent-encoded and come out decoded; empty elements are kept as "", so the
		// lists stay aligned by zone.
		parse(service, "<?xml version=\"1.0\"?>\n<seventynine>\n"
				+ "<zone><type>txt</type><height>0</height><logUrl>http%3A%2F%2Fa%2Flg</logUrl>"
				+ "<vdTrack>http%3A%2F%2Fa%2Fvt</vdTrack><clickUrl>http%3A%2F%2Fa%2Fck.php</clickUrl></zone>\n"
				+ "<zone><type>web</type><height>50</height><logUrl></logUrl><vdTrack></vdTrack>"
				+ "<clickUrl>http%3A%2F%2Fa%2Fck.php%3Fbannerid%3D7__zoneid%3D2</clickUrl></zone>\n"
				+ "</seventynine>\n");
		// The banner id is taken from each click URL, and a URL without one gives "".
		service.storeBannerIds(BackgroundService.vClickURL);

		assertEquals(List.of("txt", "web"), BackgroundService.vType);
		assertEquals(List.of("http://a/lg", ""), BackgroundService.vLogURL);
		assertEquals(List.of("http://a/vt", ""), BackgroundService.vVidTrack);
		assertEquals(List.of("", "7"), BackgroundService.vBannerId);

		// cut off inside a zone, and after a zone
		parse(service, "<seventynine><zone><type>video</type><height>24");
		// A reply cut off inside a zone still keeps that zone's type, and each parse replaces the
		// lists instead of adding to them.
		assertEquals(List.of("video"), BackgroundService.vType);
		parse(service, "<seventynine><zone><type>txt</type></zone>");
		assertEquals(List.of("txt"), BackgroundService.vType);
	}

	@Test
	public void fetchJoinsDownloadTimesIntoOneCtList() throws Exception {
		// Each case gives the video, interstitial and image times and the ct parameter the fetch
		// must add: non-empty lists are joined in that order and empty ones are skipped.
		String[][] cases = {
			{"10,20", "", "", "ct=10,20&"},
			{"", "", "5", "ct=5&"},
			{"1", "2", "3", "ct=1,2,3&"},
		};
		for (String[] c : cases) {
			add(SingleT.arrListTimeVideo, c[0]);
			add(SingleT.arrListTimeInter, c[1]);
			add(SingleT.arrListTimeImage, c[2]);

			// The returned stream is closed at once, because only the request that reached the
			// server matters.
			new ServerCommunication().openHttpConnection("http://ads.example/www/delivery/spcjs.php?id=7").close();

			String request = adServer.requests.get(adServer.requests.size() - 1);
			assertEquals("/www/delivery/spcjs.php?id=7&" + c[3], request);
			assertTrue(SingleT.arrListTimeVideo.isEmpty() && SingleT.arrListTimeInter.isEmpty()
					&& SingleT.arrListTimeImage.isEmpty());
		}
	}

	private static void add(List<Long> times, String values) {
		// Splitting "" gives one empty string, which is skipped, so an empty value adds no time.
		for (String value : values.split(",")) {
			if (!value.isEmpty()) {
				times.add(Long.parseLong(value));
			}
		}
	}

	@Test
	public void fetchAfterATimeoutReturnsItsOwnReply() throws Exception {
		CountDownLatch secondAsked = new CountDownLatch(1), firstSent = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		// The first reply trickles past the fetch's timeout and ends once the second is asked for;
		// the second ends a little after it.
		server.createContext("/", exchange -> {
			boolean first = exchange.getRequestURI().getPath().equals("/first");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				if (first) {
					while (!secondAsked.await(300, TimeUnit.MILLISECONDS)) {
						out.write('a');
						out.flush();
					}
				} else {
					secondAsked.countDown();
					firstSent.await();
					Thread.sleep(600);
				}
				out.write(first ? 'a' : 'b');
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if (first) {
				firstSent.countDown();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		ServerCommunication serverComm = new ServerCommunication();
		// The timeout is static, so it is lowered for this test and restored in finally for the
		// tests that follow.
		ServerCommunication.iSetTimeOut = 1000;
		try {
			// Data still arrived every 300 ms, yet the first fetch has to give up and return null.
			assertNull(serverComm.fetchData(base + "/first?"));
			// The second fetch has to return its own "b", not the bytes the first reply sent late.
			assertEquals("b", new String(serverComm.fetchData(base + "/second?")));
		} finally {
			ServerCommunication.iSetTimeOut = 4000;
			server.stop(0);
		}
	}

	@Test
	public void headerTakesOldestUsableBannerAndTieGoesToLaterRow() throws Exception {
		ExploringDBForBanners worker = new ExploringDBForBanners();
		ImagePathUrlTable table = new ImagePathUrlTable(context).open();
		// The used-up row with counter 0 and the row of height 250 are passed over. Of the usable
		// rows, c and d share the oldest created value of 100, and the tie goes to d, the later
		// row.
		insert(table, "0", "/used.png", "1", "50", "web");
		insert(table, "1", "/b.png", "300", "50", "web");
		insert(table, "1", "/c.png", "100", "50", "web");
		insert(table, "1", "/d.png", "100", "50", "web");
		insert(table, "1", "/tall.png", "1", "250", "web");

		worker.accessDB("image");

		assertEquals("/d.png", SingleT.strSingleTImagePath);
		// The chosen row's counter drops to 0, while the row that lost the tie keeps 1.
		assertEquals("0", bannerRow("/d.png")[1]);
		assertEquals("1", bannerRow("/c.png")[1]);
	}

	@Test
	public void splashTriesVideoThenInterstitialThenImage() throws Exception {
		ExploringDBForBanners worker = new ExploringDBForBanners();
		ImagePathUrlTable table = new ImagePathUrlTable(context).open();
		insert(table, "1", "/image.png", "1", "50", "web");
		insert(table, "1", "/inter.png", "1", "250", "web");
		insert(table, "1", "/video.mp4", "1", "240", "video");
		// With the start list, each call takes the next type and uses up its banner: video,
		// interstitial (the height 250 row), image, and then "" with an empty path.
		for (String type : new String[] {"video", "interstitial", "image", ""}) {
			worker.accessDBForSplash();
			assertEquals(type, SplashHandleActivity.strBannerFound);
		}
		assertEquals("", SplashHandleActivity.strSingleTBannerPath);

		// With boolSplashEnd, the video row is never picked, so interstitial and image are taken
		// and the third call finds nothing.
		SplashHandleActivity.boolSplashEnd = true;
		insert(table, "1", "/image2.png", "1", "50", "web");
		insert(table, "1", "/video2.mp4", "1", "150", "video");
		insert(table, "1", "/inter2.png", "1", "250", "web");
		for (String type : new String[] {"interstitial", "image", ""}) {
			worker.accessDBForSplash();
			assertEquals(type, SplashHandleActivity.strBannerFound);
		}
	}
}
