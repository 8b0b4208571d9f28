/*
 * Gives each Robolectric test a clean start and end. Before it, Fabric's static instance is
 * cleared, so Crashlytics counts as down. After it, every ANRWatchDog thread is interrupted and
 * awaited. The helpers read what reached Crashlytics back from ShadowLog entries under
 * CrashlyticsCore.TAG.
 */
package com.obnevex.android;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Fabric's state is static and the watchdog thread outlives its test: each test starts with
 * Crashlytics down and ends with no watchdog running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CrashlyticsTestBase
{
	@Before
	public void resetFabric() throws Exception
	{
		// Reflection on the private static field: renaming it breaks every test with
		// NoSuchFieldException.
		Field singleton = Fabric.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		singleton.set(null, null);
	}


	@After
	public void stopWatchDogs() throws Exception
	{
		for (Thread watchDog : watchDogs())
		{
			watchDog.interrupt();
			// join has no timeout, so the next test starts only after each watchdog has exited.
			watchDog.join();
		}
	}


	/**
	 * Brings Crashlytics up as a debug build does, so that no watchdog of its own starts.
	 */
	static void initCrashlyticsDebuggable()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The flag is set on the app's own ApplicationInfo before init, which then takes the debug
		// path.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		CrashlyticsHelper.initCrashlytics(app);
	}


	static List<Thread> watchDogs()
	{
		List<Thread> watchDogs = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread instanceof ANRWatchDog)
			{
				watchDogs.add(thread);
			}
		}
		return watchDogs;
	}


	/**
	 * What reached Crashlytics: the stand-in writes every call under its own tag.
	 */
	static List<String> crashlyticsLog()
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CrashlyticsCore.TAG))
		{
			messages.add(item.msg);
		}
		return messages;
	}


	/**
	 * The last report that reached Crashlytics, or null.
	 */
	static ShadowLog.LogItem lastReport()
	{
		ShadowLog.LogItem report = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CrashlyticsCore.TAG))
		{
			// Only reports carry a throwable; plain log, key and user lines have none.
			if (item.throwable != null)
			{
				report = item;
			}
		}
		return report;
	}
}
