/*
 * Checks that CrashHandler, installed as the default uncaught-exception handler at application
 * start, writes one log file per crash into the crash folder under the external path. It then
 * checks that the handler passes the throwable on to the handler that was default when init ran.
 */
package com.welvelix.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welvelix.client.tools.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void crashIsWrittenToCrashFolderThenHandedOn() throws Exception {
		// TextApplication installed the handler at start
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		final Throwable[] handedOn = new Throwable[1];
		// The lambda becomes the default before init, so init takes it as the handler to pass
		// crashes on to, and the crash is recorded in handedOn.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		try {
			CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
			// init runs twice, yet the test still expects exactly one new log file and the crash
			// passed on to the lambda.
			CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
			File dir = new File(Util.getExtPath() + AppConstants.crashFile);
			File[] before = dir.listFiles();
			IllegalStateException crash = new IllegalStateException("测试崩溃");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, handedOn[0]);
			File[] logs = dir.listFiles();
			// listFiles gives null while the folder does not exist, so before then counts as 0.
			assertEquals((before == null ? 0 : before.length) + 1, logs.length);
			Arrays.sort(logs);
			String log = new String(Files.readAllBytes(logs[logs.length - 1].toPath()), "UTF-8");
			// (?s) lets .* span lines, so only the first line has to match the time= format.
			assertTrue(log.matches("(?s)time=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"));
			assertTrue(log.contains("model="));
			assertTrue(log.contains("java.lang.IllegalStateException: 测试崩溃"));
		} finally {
			// Clears the default handler so the lambda cannot catch crashes in later tests.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}
}
