/*
 * Unity native activity that initializes Crashlytics right after the base onCreate, passing itself
 * as context.
 */
package com.obnevex.android;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

public class CrashlyticsInitActivity extends UnityPlayerNativeActivity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CrashlyticsHelper.initCrashlytics(this);
	}
}
