package com.lorrazo.xpstat.example;

import android.content.Context;
import com.lorrazo.xpstat.bistore.XPStat;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The library's example, left out of the test run: one app session, uploaded to the statistics
 * server at -Dxps.url and signed with -Dxps.appId and -Dxps.secret. The README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class XPStatExample {

	@Test
	public void appSession() throws Exception {
		ShadowLog.stream = System.out;
		Context app = RuntimeEnvironment.getApplication();
		XPStat.setUrl(System.getProperty("xps.url"));
		XPStat.setAppId(System.getProperty("xps.appId"));
		XPStat.setAppSecrect(System.getProperty("xps.secret"));
		XPStat.setAppDesc("XP-Stat example 1.0");
		XPStat.onResume(app);
		XPStat.statEvent(app, "open");
		XPStat.statEvent(app, "level", "forest", 42);
		XPStat.statEvent(app, "buy", "coins & gems", "100", 3);
		XPStat.statError(app, 404, "level <3> missing");
		XPStat.onPause(app);
		XPStat.onAppEnd(app);
		XPStat.statStart(app);
		// Each upload logs "Post statistics ..." and ends with XLog's "XPStat post ok." or a line of
		// XConnection's. A wake during an upload posts again: wait until two looks find all ended.
		for (int i = 0, quiet = 0; i < 300 && quiet < 2; i++) {
			Thread.sleep(100);
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("XLog");
			long posts = logs.stream().filter(log -> log.msg.startsWith("Post statistics ...")).count();
			long ended = logs.stream().filter(log -> log.msg.contains("post ok") || log.msg.startsWith("XConnection")).count();
			quiet = posts > 0 && ended >= posts ? quiet + 1 : 0;
		}
	}
}
