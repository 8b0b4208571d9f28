package com.crashlytics.android.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Crashlytics client, which no registry here serves and whose report server can't
 * be had. It keeps the log lines, keys and user identifier that it is told, writes each call to
 * logcat under its own tag, and writes each report that it would send there too.
 */
public class CrashlyticsCore
{
	public static final String			TAG			= CrashlyticsCore.class.getSimpleName();

	private final List<String>			lines		= new ArrayList<String>();

	private final Map<String, String>	keys		= new LinkedHashMap<String, String>();

	private String						userIdentifier;


	public synchronized void log(int priority, String tag, String msg)
	{
		String line = tag + ": " + msg;
		lines.add(line);
		Log.println(priority, TAG, line);
	}


	public synchronized void setString(String key, String value)
	{
		keys.put(key, value);
		Log.i(TAG, "Key " + key + "=" + value);
	}


	public synchronized void setUserIdentifier(String identifier)
	{
		userIdentifier = identifier;
		Log.i(TAG, "User " + identifier);
	}


	/**
	 * Writes the non-fatal report: the exception with its frames, the user, the keys and the log so
	 * far.
	 */
	public synchronized void logException(Throwable throwable)
	{
		// Only writes the report to logcat; the real CrashlyticsCore records the non-fatal and
		// uploads it to Crashlytics' servers.
		Log.e(TAG, "Non-fatal report; user " + userIdentifier + "; keys " + keys + "; log " + lines, throwable);
	}
}
