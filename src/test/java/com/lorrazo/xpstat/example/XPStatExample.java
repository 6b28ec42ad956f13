package com.lorrazo.xpstat.example;

import android.content.Context;
import com.lorrazo.xpstat.bistore.XPStat;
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
		// The upload ends with XLog's "XPStat post ok." or a line of XConnection's.
		for (int i = 0; i < 300 && ShadowLog.getLogsForTag("XLog").stream()
				.noneMatch(log -> log.msg.contains("post ok") || log.msg.startsWith("XConnection")); i++) {
			Thread.sleep(100);
		}
	}
}
