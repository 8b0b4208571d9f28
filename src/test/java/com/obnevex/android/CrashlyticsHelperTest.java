/*
 * Drives CrashlyticsHelper's static calls as the game does, before and after Crashlytics is up,
 * and checks where each lands: logcat, the Crashlytics log or nowhere. It also checks how Mono
 * stack text becomes Java frames and what main prints. A scheduled crash must throw when the main
 * looper runs.
 */
package com.obnevex.android;

import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog.LogItem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLog.getLogsForTag;

public class CrashlyticsHelperTest extends CrashlyticsTestBase
{
	private static final String	TAG	= CrashlyticsHelper.TAG;


	/**
	 * Order matters for the report checked later: the breadcrumb and warning enter the log, and
	 * the key and user are set, before the non-fatal call.
	 */
	private static void callAsTheGameDoes(Throwable failure)
	{
		CrashlyticsHelper.log("breadcrumb");
		CrashlyticsHelper.log(Log.WARN, "Game", "warned");
		CrashlyticsHelper.setString("level", "3");
		CrashlyticsHelper.setUserIdentifier("player-1");
		CrashlyticsHelper.logNonFatal(failure);
	}


	@Test
	public void debugInitStartsNoWatchDog()
	{
		initCrashlyticsDebuggable();
		assertTrue(CrashlyticsHelper.isCrashlyticsInitalized());
		assertTrue(watchDogs().isEmpty());
		assertEquals(Arrays.asList(TAG + ": Debug version, skipping ANR watchdog"), crashlyticsLog());
	}


	@Test
	public void beforeCrashlyticsIsUpCallsGoToLogcatOrNowhere()
	{
		callAsTheGameDoes(new RuntimeException("dropped"));
		// Before init the non-fatal is dropped. The plain log goes to the helper's tag at INFO,
		// and key and user go there at DEBUG. The warning keeps its own tag and priority.
		assertTrue(crashlyticsLog().isEmpty());
		assertEquals(Arrays.asList(new LogItem(Log.INFO, TAG, "breadcrumb", null), new LogItem(Log.DEBUG, TAG, "setString: level=3", null), new LogItem(Log.DEBUG, TAG, "setUserIdentifier: player-1", null)), getLogsForTag(TAG));
		assertEquals(Arrays.asList(new LogItem(Log.WARN, "Game", "warned", null)), getLogsForTag("Game"));
	}


	@Test
	public void onceUpCallsReachCrashlytics()
	{
		initCrashlyticsDebuggable();
		RuntimeException failure = new RuntimeException("reported");
		callAsTheGameDoes(failure);
		assertTrue(getLogsForTag("Game").isEmpty());
		assertEquals(Arrays.asList(new LogItem(Log.DEBUG, TAG, "setString: level=3", null), new LogItem(Log.DEBUG, TAG, "setUserIdentifier: player-1", null)), getLogsForTag(TAG));
		// Index 2, because Crashlytics' log already holds the debug-init line and the breadcrumb.
		assertEquals(new LogItem(Log.WARN, CrashlyticsCore.TAG, "Game: warned", null), getLogsForTag(CrashlyticsCore.TAG).get(2));
		assertSame(failure, lastReport().throwable);
		// The report shows the keys as a map and every log line so far, starting with the
		// debug-init line.
		assertEquals("Non-fatal report; user player-1; keys {level=3}; log [" + TAG + ": Debug version, skipping ANR watchdog, " + TAG + ": breadcrumb, Game: warned]", lastReport().msg);
	}


	@Test
	public void managedExceptionCarriesTheMonoFrames()
	{
		initCrashlyticsDebuggable();
		CrashlyticsHelper.logCrashInManagedCode("boom", "DebugManager.OnGUI () (at Assets/DebugManager.cs:793)\n\n  State.GameSession.StartEffect (EffectType effectType, Single value) \nnot a frame\n");
		Throwable reported = lastReport().throwable;
		assertEquals("Exception in managed code: boom", reported.getMessage());
		// A line splits at the last dot before its argument list. Without an "(at file:line)" part
		// the file is null and the line -1. A blank line yields no frame. Text with no method
		// keeps the whole line as class, with ??? as method.
		assertArrayEquals(new StackTraceElement[]{ new StackTraceElement("DebugManager", "OnGUI ()", "Assets/DebugManager.cs", 793),
				new StackTraceElement("State.GameSession", "StartEffect (EffectType effectType, Single value)", null, -1), new StackTraceElement("not a frame", "???", null, -1) }, reported.getStackTrace());
	}


	@Test
	public void mainPrintsTheConvertedFrames()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured, then restored in finally so later tests print to the real stream.
		System.setOut(new PrintStream(printed, true));
		try
		{
			CrashlyticsHelper.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		String[] lines = printed.toString().split("\n");
		// Eight frames in StackTraceElement's toString form; a frame with no file prints as
		// Unknown Source.
		assertEquals(8, lines.length);
		assertEquals("DebugManager.OnGUI ()(C:/Users/devuser/Projects/SkyComets/client/prototype/Assets/Scripts/GameState/DebugManager.cs:793)", lines[0]);
		assertEquals("AbstractCollectible.OnTriggerEnter (UnityEngine.Collider c)(Unknown Source)", lines[7]);
	}


	@Test
	public void scheduledCrashThrowsOnTheMainThread()
	{
		initCrashlyticsDebuggable();
		CrashlyticsHelper.scheduleCrash();
		try
		{
			// Idling runs the posted crash on this thread, so its exception leaves idle; fail
			// throws AssertionError, which the catch below does not swallow.
			shadowOf(Looper.getMainLooper()).idle();
			fail();
		}
		catch (RuntimeException e)
		{
			assertEquals("Deliberate Crashlytics Crash", e.getMessage());
		}
	}
}
