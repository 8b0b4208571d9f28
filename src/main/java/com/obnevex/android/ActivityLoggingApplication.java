/*
 * Logs every activity lifecycle event of the app. onCreate registers one
 * MyActivityLifecycleCallbacks instance, and each of its seven callbacks sends the event name and
 * the activity's local class name at INFO level under the tag "ActivityLifecycle" through
 * CrashlyticsHelper.log. That helper writes to logcat until Crashlytics is initialized and to the
 * Crashlytics log after that, so events from before initialization still show up in logcat.
 */
package com.obnevex.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityLoggingApplication extends Application
{
	private static final class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
	{

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
            // TAG here is the outer class's static field, which the static nested class can read
            // directly.
            CrashlyticsHelper.log(Log.INFO, TAG, "onActivityCreated:" + activity.getLocalClassName());
		}


		@Override
		public void onActivityDestroyed(Activity activity)
		{
            CrashlyticsHelper.log(Log.INFO, TAG, "onActivityDestroyed:" + activity.getLocalClassName());
		}


		@Override
		public void onActivityPaused(Activity activity)
		{
            CrashlyticsHelper.log(Log.INFO, TAG, "onActivityPaused:" + activity.getLocalClassName());
		}


		@Override
		public void onActivityResumed(Activity activity)
		{
            CrashlyticsHelper.log(Log.INFO, TAG, "onActivityResumed:" + activity.getLocalClassName());
		}


		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
            CrashlyticsHelper.log(Log.INFO, TAG, "onActivitySaveInstanceState:" + activity.getLocalClassName());
		}


		@Override
		public void onActivityStarted(Activity activity)
		{
            CrashlyticsHelper.log(Log.INFO, TAG, "onActivityStarted:" + activity.getLocalClassName());
		}


		@Override
		public void onActivityStopped(Activity activity)
		{
            CrashlyticsHelper.log(Log.INFO, TAG, "onActivityStopped:" + activity.getLocalClassName());
		}

	}

	public static final String TAG = "ActivityLifecycle";


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Registering in onCreate, after super, means the callbacks see even the first activity's
		// creation.
		registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());
	}

}
