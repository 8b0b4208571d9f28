/*
 * Launches the app as a home screen would, through the package manager's launcher intent. It
 * checks that launching brings up Crashlytics and a watchdog. Lifecycle callbacks must reach
 * logcat before Crashlytics is up and Crashlytics after. The push permissions must be declared and
 * requested.
 */
package com.obnevex.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLog.getLogsForTag;

/**
 * The app's start, as a home screen launches it: the launcher intent from the package manager.
 * Run with -Drobolectric.logging=stdout to see its logcat.
 */
public class AppTest extends CrashlyticsTestBase
{
	private static final String	LAUNCHER	= "com.obnevex.android.CrashlyticsInitActivity";


	/**
	 * Resolves the launcher activity class by name and drives it through Robolectric's setup
	 * (create, start, resume); a missing launcher intent or a non-Activity class throws here.
	 */
	static ActivityController<? extends Activity> launch() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}


	@Test
	public void launchStartsCrashlyticsAndTheWatchDog() throws Exception
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof ActivityLoggingApplication);
		assertEquals(LAUNCHER, launch().get().getClass().getName());
		assertTrue(CrashlyticsHelper.isCrashlyticsInitalized());
		// No debuggable flag is set on this path, so init starts a watchdog, which the base class
		// stops after the test.
		assertFalse(watchDogs().isEmpty());
	}


	@Test
	public void lifecycleGoesToLogcatUntilCrashlyticsIsUp() throws Exception
	{
		launch().pause().stop().saveInstanceState(new Bundle()).destroy();
		// Only onActivityCreated comes before Crashlytics is up, so it alone is in logcat; every
		// later callback is expected in Crashlytics' log.
		assertEquals(1, getLogsForTag(ActivityLoggingApplication.TAG).size());
		assertEquals("onActivityCreated:" + LAUNCHER, getLogsForTag(ActivityLoggingApplication.TAG).get(0).msg);
		String prefix = ActivityLoggingApplication.TAG + ": onActivity";
		List<String> expected = Arrays.asList("Started", "Resumed", "Paused", "Stopped", "SaveInstanceState", "Destroyed");
		int i = 0;
		// Walks Crashlytics' log in order, matching each callback line to the next expected name;
		// the final count rules out missing or extra callbacks.
		for (String line : crashlyticsLog())
		{
			if (line.startsWith(prefix))
			{
				assertEquals(prefix + expected.get(i++) + ":" + LAUNCHER, line);
			}
		}
		assertEquals(expected.size(), i);
	}


	@Test
	public void pushPermissionIsDeclaredAndHeld() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageManager packageManager = app.getPackageManager();
		List<String> held = Arrays.asList(packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Each of the three C2D_MESSAGE permissions must be defined at signature level and also be
		// among the app's requested permissions.
		for (String permission : new String[]{ com.obnevex.roperunner.Manifest.permission.C2D_MESSAGE, com.obnevex.android.notifications.Manifest.permission.C2D_MESSAGE, com.ixsafen.GoogleCloudMessaging.Manifest.permission.C2D_MESSAGE })
		{
			assertEquals(PermissionInfo.PROTECTION_SIGNATURE, packageManager.getPermissionInfo(permission, 0).protectionLevel);
			assertTrue(held.contains(permission));
		}
	}
}
