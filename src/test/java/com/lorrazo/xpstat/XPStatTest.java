package com.lorrazo.xpstat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of XPStat as an app calls them, uploading to a server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class XPStatTest {

	/**
	 * Each entry is {action, raw query, body}; the server thread adds and the test thread polls,
	 * so polls can wait for uploads.
	 */
	private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
	/**
	 * Volatile because the server thread reads it; 403 makes each request refused.
	 */
	private volatile int status = 200;
	/**
	 * Runs inside the put-statistics handler before the response, so a test can add items while an
	 * upload is in flight.
	 */
	private volatile Runnable duringPut = () -> {};
	private HttpServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, which restart reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The last path segment is the action, e.g. /bistat/mobile/put-statistics gives
			// put-statistics.
			String action = path.substring(path.lastIndexOf('/') + 1);
			requests.add(new String[] {action, exchange.getRequestURI().getRawQuery(),
					new String(exchange.getRequestBody().readAllBytes(), UTF_8)});
			if (action.equals("put-statistics")) duringPut.run();
			// A length of -1 sends no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		// Must follow start so the server's port is known.
		restart();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void configuredValuesReachRecordsAndRealtimeUploads() throws Exception {
		XPStat.setSignKey("key1");
		XPStat.setSignPass("pass1");
		XPStat.setAppDesc("demo 1.0");
		XPStat.setRealtime(true);
		XPStat.onAppEnd(app);
		String[] put = requests.poll(10, TimeUnit.SECONDS);
		assertEquals("put-statistics", put[0]);
		// The key sits right before the signature in the query.
		assertTrue(put[1].contains("&key=key1&sign="));
		assertEquals(List.of("App 0 demo 1.0"), items(put[2]));
		assertEquals("submit-statistics", requests.poll(10, TimeUnit.SECONDS)[0]);
	}

	@Test
	public void bistoreSignsTheUploadWithAppIdAndSecret() throws Exception {
		com.lorrazo.xpstat.bistore.XPStat.setAppId("app1");
		com.lorrazo.xpstat.bistore.XPStat.setAppSecrect("secret1");
		com.lorrazo.xpstat.bistore.XPStat.statEvent(app, "open");
		com.lorrazo.xpstat.bistore.XPStat.statStart(app);
		String[] put = requests.poll(10, TimeUnit.SECONDS);
		// Recomputes the HMAC as the uploader signs: action?query-before-sign, then the body;
		// "&sign=" is 6 characters, hence sign + 6.
		int sign = put[1].indexOf("&sign=");
		assertTrue(put[1].substring(0, sign).endsWith("&key=app1"));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("secret1".getBytes(UTF_8), "HmacSHA256"));
		mac.update(("put-statistics?" + put[1].substring(0, sign)).getBytes(UTF_8));
		// A 256-bit MAC as a positive BigInteger printed with %064x keeps leading zeros, giving 64
		// hex digits.
		assertEquals(String.format("%064x", new BigInteger(1, mac.doFinal(put[2].getBytes(UTF_8)))),
				put[1].substring(sign + 6));
	}

	@Test
	public void moreThanThirtySecondsInTheBackgroundStartsANewSession() throws Exception {
		XPStat.setAppDesc("demo");
		XPStat.onResume(app);
		settle();
		// Backdates the session start by 65 s; a 10 s absence is under 30 s, so the next resume
		// uploads nothing.
		shift("beginTime", -65000);
		XPStat.onPause(app);
		shift("pauseTime", -10000);
		XPStat.onResume(app);
		XPStat.onPause(app);
		assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
		shift("pauseTime", -31000);
		XPStat.onResume(app);
		settle();
		String[] put = requests.poll(10, TimeUnit.SECONDS);
		// 34 s is 65 s minus the 31 s the last pause was moved back: from the backdated begin to
		// the last pause, dated at the begin.
		assertEquals(List.of("App 34 demo"), items(put[2]));
		assertTrue(put[2].contains(" date=\"" + new java.text.SimpleDateFormat("EEE, dd MMM yyyy",
				java.util.Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 65000))));
	}

	@Test
	public void eventsCarryTheirLabelsEncodedAndDuration() throws Exception {
		XPStat.statEvent(app, "a");
		XPStat.statEvent(app, "b", 5);
		XPStat.statEvent(app, "c", "x");
		XPStat.statEvent(app, "d", "x", 6);
		XPStat.statEvent(app, "e", "x", "y", 7);
		XPStat.statEvent(app, "a&b", "<'x'>", "\"y\"", 0);
		// A null first label is left out, giving "f|y".
		XPStat.getStat(app).onEvent("f", null, "y", 0);
		assertEquals(List.of("Event 0 a", "Event 5 b", "Event 0 c|x", "Event 6 d|x", "Event 7 e|x|y",
				"Event 0 a&amp;b|&lt;&apos;x&apos;&gt;|&quot;y&quot;", "Event 0 f|y"), upload());
	}

	@Test
	public void timedEventsLastFromBeginToEnd() throws Exception {
		Stat stat = XPStat.getStat(app);
		stat.onEventBegin(1, "load", "map", null);
		stat.onEventBegin(2, "play", null, null);
		stat.onEventBegin(3, "chat", null, null);
		// Backdated starts give 2500 ms as 2 and 4000 ms as 4 seconds; chat, begun just now, gives
		// 0.
		began(1, 2500);
		began(2, 4000);
		stat.onEventEnd(1);
		// Tag 9 was never begun, so no item is expected from it.
		stat.onEventEnd(9);
		stat.onEventAllEnd();
		List<String> items = upload();
		assertEquals(List.of("Event 2 load|map"), items.subList(0, 1));
		// onEventAllEnd's order is not fixed, so these two are compared sorted.
		assertEquals(List.of("Event 0 chat", "Event 4 play"), sorted(items.subList(1, 3)));
	}

	@Test
	public void eventsEndedByAllEndAreNoLongerPending() throws Exception {
		Stat stat = XPStat.getStat(app);
		stat.onEventBegin(1, "load", null, null);
		stat.onEventBegin(2, "play", null, null);
		stat.onEventAllEnd();
		// Both events already ended, so this end and the second onEventAllEnd add nothing.
		stat.onEventEnd(1);
		stat.onEventAllEnd();
		assertEquals(List.of("Event 0 load", "Event 0 play"), sorted(upload()));
	}

	@Test
	public void errorsCarryCodeAndText() throws Exception {
		XPStat.statError(app, 404, "level missing");
		assertEquals(List.of("Error 0 404|level missing"), upload());
	}

	@Test
	public void storeIsRecordedOncePerVersionAndStore() throws Exception {
		// Robolectric's mutable PackageInfo lets the version and metadata change mid-test.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.versionName = "1.2";
		info.applicationInfo.sourceDir = app.getFilesDir() + "/base.apk";
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("xps_store", "play");
		XPStat.statEvent(app, "a");
		restart();
		XPStat.statEvent(app, "b");
		info.versionName = "1.3";
		restart();
		// Restarting with the same version and store adds no second Store item; version 1.3 adds
		// one.
		assertEquals(List.of("Store 0 play|1.2", "Event 0 a", "Event 0 b", "Store 0 play|1.3"), upload());
	}

	@Test
	public void queuedItemsSurviveARestart() throws Exception {
		XPStat.statEvent(app, "a");
		restart();
		XPStat.statEvent(app, "b");
		assertEquals(List.of("Event 0 a", "Event 0 b"), upload());
		// A successful put-statistics is followed by submit-statistics.
		assertEquals("submit-statistics", requests.poll(10, TimeUnit.SECONDS)[0]);
		restart();
		XPStat.statEvent(app, "c");
		assertEquals(List.of("Event 0 c"), upload());
	}

	@Test
	public void refusedItemsGoBackInFrontAndALaterUploadSendsThem() throws Exception {
		status = 403;
		duringPut = () -> XPStat.statEvent(app, "b");
		XPStat.statEvent(app, "a");
		// Under 403, a lone event starts no upload within 300 ms.
		assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
		// "b" is added during this refused put, after "a" was taken.
		assertEquals(List.of("Event 0 a"), upload());
		assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
		restart();
		status = 200;
		duringPut = () -> {};
		// The refused "a" went back ahead of "b".
		assertEquals(List.of("Event 0 a", "Event 0 b"), upload());
		assertEquals("submit-statistics", requests.poll(10, TimeUnit.SECONDS)[0]);
	}

	/** A new process: XPStat keeps its Stat in static fields. */
	private void restart() throws Exception {
		// With these static fields null, XPStat builds new ones, so only what it stored elsewhere
		// carries over.
		for (String name : new String[] {"config", "stat", "appEvent"}) {
			field(XPStat.class, name).set(null, null);
		}
		// Ends in '/' because XConnection appends the action directly.
		XPStat.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/bistat/mobile/");
	}

	/** statStart, then the items of the put-statistics it sent. */
	private List<String> upload() throws Exception {
		XPStat.statStart(app);
		settle();
		String[] put = requests.poll(10, TimeUnit.SECONDS);
		assertEquals("put-statistics", put[0]);
		return items(put[2]);
	}

	/** Waits for the uploader thread. */
	private void settle() throws Exception {
		// The thread is null when no upload was started; the join is bounded to 10 s.
		Thread thread = (Thread) field(Stat.class, "thread").get(XPStat.getStat(app));
		if (thread != null) thread.join(10000);
	}

	private void shift(String name, long ms) throws Exception {
		Object appEvent = field(XPStat.class, "appEvent").get(null);
		Field time = field(AppEvent.class, name);
		// A negative ms moves the stored time earlier.
		time.setLong(appEvent, time.getLong(appEvent) + ms);
	}

	@SuppressWarnings("unchecked")
	private void began(int tag, long msAgo) throws Exception {
		Map<Integer, StatItem> pending = (Map<Integer, StatItem>) field(Stat.class, "pendingEvents").get(XPStat.getStat(app));
		// A tag that is not pending gives null here and the assignment throws.
		pending.get(tag).beginDate = new Date(System.currentTimeMillis() - msAgo);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static List<String> items(String body) {
		List<String> items = new ArrayList<>();
		// The date is matched but dropped; the lazy .*? stops at the first </item>.
		Matcher m = Pattern.compile("<item type=\"(\\w+)\" date=\"[^\"]+\" duration=\"(\\d+)\">(.*?)</item>").matcher(body);
		while (m.find()) items.add(m.group(1) + " " + m.group(2) + " " + m.group(3));
		return items;
	}

	private static List<String> sorted(List<String> items) {
		// Sorting a copy leaves a subList view's backing list untouched; the null comparator sorts
		// in natural order.
		List<String> copy = new ArrayList<>(items);
		copy.sort(null);
		return copy;
	}
}
