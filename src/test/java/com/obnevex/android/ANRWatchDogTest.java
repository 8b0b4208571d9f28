/*
 * Runs ANRWatchDog threads against the main looper, which moves only when a test idles it, and
 * checks what reaches Crashlytics. Nothing arrives while the looper keeps up, and one report with
 * the main thread's frames arrives once it freezes. Logcat warnings appear while Crashlytics is
 * down, and a last report arrives on interrupt.
 */
package com.obnevex.android;

import android.os.Looper;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLog.getLogsForTag;

/**
 * The test thread is Robolectric's main thread: the main looper runs only when the test idles it.
 */
public class ANRWatchDogTest extends CrashlyticsTestBase
{
	@Test
	public void onlyAFrozenMainThreadIsReportedOnceWithItsStack() throws Exception
	{
		initCrashlyticsDebuggable();
		ANRWatchDog watchDog = new ANRWatchDog(300);
		watchDog.start();
		// About one second of idling in 20 ms steps keeps the 300 ms watchdog satisfied, so no
		// report may exist yet.
		for (int i = 0; i < 50; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNull(lastReport());
		ANRWatchDog.freezeMainThread(1500);
		// Idling runs what freezeMainThread posted, so this thread stays blocked past the timeout;
		// the report's frames must then include this method.
		shadowOf(Looper.getMainLooper()).idle();
		watchDog.join(5000);
		assertFalse(watchDog.isAlive());
		Throwable anr = lastReport().throwable;
		assertEquals("ANR detected", anr.getMessage());
		assertTrue(Arrays.toString(anr.getStackTrace()).contains("onlyAFrozenMainThreadIsReportedOnceWithItsStack"));
		assertTrue(lastReport().msg.contains("keys {ANR=true}"));
		List<String> log = crashlyticsLog();
		// Entry 0 is the debug-init line, 1 and 2 are the watchdog's notice and key, and 3 is the
		// report with its throwable, so there are four.
		assertEquals(Arrays.asList(ANRWatchDog.TAG + ": Reporting ANR", "Key ANR=true"), log.subList(1, 3));
		assertEquals(4, log.size());
	}


	@Test
	public void beforeCrashlyticsIsUpItKeepsChecking() throws Exception
	{
		ANRWatchDog watchDog = new ANRWatchDog(50);
		watchDog.start();
		// Nobody idles the looper, so each 50 ms check counts as an ANR, yet the thread keeps
		// running.
		Thread.sleep(500);
		assertTrue(watchDog.isAlive());
		assertTrue(getLogsForTag(ANRWatchDog.TAG).size() > 2);
		assertEquals("ANR detected, but Crashlytics is not initialized yet. Continuing...", getLogsForTag(ANRWatchDog.TAG).get(2).msg);
		assertTrue(crashlyticsLog().isEmpty());
	}


	@Test
	public void interruptedItReportsThatItStopped() throws Exception
	{
		initCrashlyticsDebuggable();
		ANRWatchDog watchDog = new ANRWatchDog();
		watchDog.start();
		watchDog.interrupt();
		watchDog.join(5000);
		assertFalse(watchDog.isAlive());
		assertEquals("ANR Watchdog stopped", lastReport().throwable.getMessage());
		assertTrue(lastReport().throwable.getCause() instanceof InterruptedException);
		assertTrue(crashlyticsLog().contains(ANRWatchDog.TAG + ": ANR Watchdog stopped"));
	}
}
