package com.crashlytics.android.ndk;

/**
 * Stand-in for the Crashlytics NDK kit, which no registry here serves. Native crashes are the
 * device's; this kit only stands in the list of kits that Fabric is given.
 */
public class CrashlyticsNdk
{
}
