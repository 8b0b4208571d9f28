package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

/**
 * Stand-in for the Crashlytics kit, which no registry here serves: it holds the client that the
 * app reports through.
 */
public class Crashlytics
{
	public final CrashlyticsCore	core	= new CrashlyticsCore();
}
