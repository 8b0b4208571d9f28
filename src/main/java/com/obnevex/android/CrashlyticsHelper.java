/*
 * Static front for Crashlytics reporting. initCrashlytics sets up Fabric with the Crashlytics and
 * NDK kits, starts the ANR watchdog only in non-debuggable builds, and stores a main-thread
 * handler. The other methods look up the Crashlytics core through getCore on each call and either
 * forward to it or fall back to logcat or drop the data. Mono stack traces are parsed line by line
 * into Java frames so they can be reported as ordinary exceptions.
 */
package com.obnevex.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashlyticsHelper
{
	public static final String	TAG	= CrashlyticsHelper.class.getSimpleName();

	private static Handler uiHandler;


	public static void initCrashlytics(Context context)
	{
		// FLAG_DEBUGGABLE is one bit of the flags, so masking and comparing with zero tests
		// whether this build is debuggable.
		final boolean debuggable = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		if (debuggable)
		{
			Fabric.with(new Fabric.Builder(context).kits(new Crashlytics(), new CrashlyticsNdk()).debuggable(true).build());
            log("Debug version, skipping ANR watchdog");
		}
		else
		{
			Fabric.with(context, new Crashlytics(), new CrashlyticsNdk());

            // Fabric is already set up here, so this message goes to the Crashlytics log instead
            // of logcat.
            log("Release version, starting ANR watchdog");

			// Start monitoring for ANRs; a detected ANR is reported to Crashlytics as a non-fatal exception
			final ANRWatchDog anrWatchDog = new ANRWatchDog();

			anrWatchDog.start();
		}

		// scheduleCrash posts through this handler, so it may only be called after
		// initCrashlytics.
		uiHandler = new Handler(Looper.getMainLooper());
	}


	/**
	 * Returns null when Fabric is not initialized or has no Crashlytics kit; each forwarding
	 * method checks for that null.
	 */
	private static CrashlyticsCore getCore()
	{
		CrashlyticsCore core = null;

		if (Fabric.isInitialized())
		{
			Crashlytics crashlytics = Fabric.getKit(Crashlytics.class);
			if (crashlytics != null)
			{
				core = crashlytics.core;
			}
		}
		return core;
	}


	public static boolean isCrashlyticsInitalized()
	{
        return getCore() != null;
	}


	public static void log(String msg)
	{
		log(Log.INFO, TAG,  msg);
	}


	public static void log(int priority, String tag,  String msg)
	{
		CrashlyticsCore crashlytics = getCore();
		// Without a core the message goes to logcat with the same priority and tag.
		if (crashlytics == null)
		{
			Log.println(priority, tag, msg);
		}
		else
		{
			crashlytics.log(priority, tag, msg);
		}
	}


	public static void setString(String key, String value)
	{
		// Always logged to logcat; the value reaches Crashlytics only if the core exists,
		// otherwise it is dropped.
		Log.d(TAG, "setString: " + key + "=" + value);
		CrashlyticsCore crashlytics = getCore();
		if (crashlytics != null)
		{
			crashlytics.setString(key, value);
		}
	}


	public static void setUserIdentifier(String identifier)
	{
		Log.d(TAG, "setUserIdentifier: " + identifier);
		CrashlyticsCore crashlytics = getCore();
		if (crashlytics != null)
		{
			crashlytics.setUserIdentifier(identifier);
		}
	}


	public static void scheduleCrash()
	{
		// The runnable throws on the main thread, where nothing catches it, so the app crashes.
		uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				throw new RuntimeException("Deliberate Crashlytics Crash");
			}
		});
	}


	/**
	 * Logs an exception with a stack trace constructed from the data returned from the managed code
	 *
	 * @param message
	 *            Exception message
	 * @param stacktrace
	 *            Mono stack trace, passed in a string. Expected format:
	 *
	 *            	DebugManager.OnGUI () (at Assets/Scripts/GameState/DebugManager.cs:793)
	 *            or
	 *             	State.GameSession.StartEffect (EffectType effectType, Boolean consumePower, Single value) 
	 *             	State.GameSession.EffectCollected (EffectType effectType, Single value)
	 *             	State.GameplayState.OnEvent (IGameEvent gameEvent)
	 *             	State.StateManager.TriggerEvent (IGameEvent gameEvent)
	 *             	GenericCollectible.Collected ()
	 *             	AbstractCollectible.CollectedByPlayer (Boolean triggerSoundEffect)
	 *             	AbstractCollectible.OnTriggerEnter (UnityEngine.Collider c)
	 */
	public static void logCrashInManagedCode(String message, String stacktrace)
	{
		RuntimeException exception = new RuntimeException("Exception in managed code: " + message);
		// The exception's own frames are replaced by the converted managed frames, so the report
		// points into the managed code.
		exception.setStackTrace(convertMonoStackTrace(stacktrace));
		Log.w(TAG, "Logging exception in managed code: ", exception);

		final CrashlyticsCore crashlytics = getCore();
		if (crashlytics != null)
		{
			crashlytics.logException(exception);
		}
	}
	
	
	public static void logNonFatal(Throwable exception)
	{
		final CrashlyticsCore crashlytics = getCore();
		if (crashlytics != null)
		{
			crashlytics.logException(exception);
		}
	}

	public static final Pattern		STACKTRACE_PATTERN		= Pattern.compile("([^ ]+)\\.([^(]+\\([^)]*\\))(?: \\(at (.*):([0-9]+)\\))?");


	private static StackTraceElement[] convertMonoStackTrace(String monoStackTrace)
	{
		ArrayList<StackTraceElement> javaStackTrace = new ArrayList<StackTraceElement>();

		for (String line : monoStackTrace.split("\n"))
		{
			// Trimming drops trailing spaces so the whole-line match still succeeds; blank lines,
			// such as after a final newline, are skipped.
			line = line.trim();
			if (line.isEmpty())
			{
				continue;
			}

			Matcher m = STACKTRACE_PATTERN.matcher(line);
			if (m.matches())
			{
				String className = m.group(1);
				String methodName = m.group(2);
				String fileName = null;
				int lineNumber = -1;
				// Without an "(at file:line)" suffix group 3 is null, leaving file null and line
				// -1; a line number too large for int makes parseInt throw.
				if (m.groupCount() > 2 && m.group(3) != null)
				{
					fileName = m.group(3);
					lineNumber = Integer.parseInt(m.group(4));
				}
				javaStackTrace.add(new StackTraceElement(className, methodName, fileName, lineNumber));
			}
			else
			{
				// A non-matching line is kept whole as the class name with "???" as method, so no
				// frame is lost.
				javaStackTrace.add(new StackTraceElement(line, "???", null, -1));
			}
		}

		return javaStackTrace.toArray(new StackTraceElement[javaStackTrace.size()]);
	}


	/**
	 * Prints the frames parsed from one sample trace with a source location and one without; the
	 * headers go to stderr.
	 */
	public static void main(String[] args)
	{
		String monoStackTraceWithSources = "DebugManager.OnGUI () (at C:/Users/devuser/Projects/SkyComets/client/prototype/Assets/Scripts/GameState/DebugManager.cs:793)";
		System.err.println("Got:");
		StackTraceElement[] actualStackTraceWithSources = convertMonoStackTrace(monoStackTraceWithSources);
		for (StackTraceElement l : actualStackTraceWithSources)
		{
			System.out.println(l);
		}

		String monoStackTraceWithoutSources = "State.GameSession.StartEffect (EffectType effectType, Boolean consumePower, Single value) \n"
				+ "State.GameSession.EffectCollected (EffectType effectType, Single value)\n" +
				"State.GameplayState.OnEvent (IGameEvent gameEvent)\n" +
				"State.StateManager.TriggerEvent (IGameEvent gameEvent)\n" +
				"GenericCollectible.Collected ()\n" +
				"AbstractCollectible.CollectedByPlayer (Boolean triggerSoundEffect)\n" +
				"AbstractCollectible.OnTriggerEnter (UnityEngine.Collider c)\n";
		StackTraceElement[] expectedConvertedStackTraceWithoutSources = new StackTraceElement[]{ new StackTraceElement("DebugManager","OnGUI ()", "C:/Users/devuser/Projects/SkyComets/client/prototype/Assets/Scripts/GameState/DebugManager.cs", 793) };
		System.err.println("Got:");
		StackTraceElement[] actualStackTraceWithoutSources = convertMonoStackTrace(monoStackTraceWithoutSources);
		for (StackTraceElement l : actualStackTraceWithoutSources)
		{
			System.out.println(l);
		}
	}

}
