package com.obnevex.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Watchdog timer that posts a handler to the UI thread every 5 seconds (by default) to make sure it's still operational. If the UI thread hasn't taken care
 * of that message after that interval, logs an ANR to Crashlytics and stops.
 */
public class ANRWatchDog extends Thread
{
	public static final String		TAG								= ANRWatchDog.class.getSimpleName();

	private static final int	    DEFAULT_ANR_TIMEOUT	= 5000;

	private final Handler			uiHandler						= new Handler(Looper.getMainLooper());

	private final int			    timeoutInterval;


	/**
	 * Written on the UI thread and read on the watchdog thread, so it must stay volatile.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private volatile int			tick							= 0;


	private final Runnable			ticker							= new Runnable()
																	{
																		@Override
																		public void run()
																		{
																			// Only a change in value matters, so the counter
																			// wraps within 0..9.
																			tick = (tick + 1) % 10;
																		}
																	};


	public ANRWatchDog(int timeoutInterval)
	{
		this.timeoutInterval = timeoutInterval;
	}


	public ANRWatchDog()
	{
		this(DEFAULT_ANR_TIMEOUT);
	}


	@Override
	public void run()
	{
		setName("|ANR-WatchDog|");

		while (true)
		{
			// Captured before posting, so an unchanged value after the sleep means this very post
			// has not run yet.
			final int lastTick = tick;
			uiHandler.post(ticker);
			try
			{
				Thread.sleep(timeoutInterval);
			}
			catch (InterruptedException e)
			{
                // Interrupting the thread stops the watchdog; it is also reported as a non-fatal.
                CrashlyticsHelper.log(Log.ERROR, TAG, "ANR Watchdog stopped");
				RuntimeException stopped = new RuntimeException("ANR Watchdog stopped");
				stopped.initCause(e);
                CrashlyticsHelper.logNonFatal(stopped);
				break;
			}

			if (tick == lastTick)
			{
                if (CrashlyticsHelper.isCrashlyticsInitalized())
				{
					// The expression tick == lastTick is true if ticker still hasn't been run since the last
					// time we posted it. Post a RuntimeException to report an ANR
                    CrashlyticsHelper.log(Log.ERROR, TAG, "Reporting ANR");
					// Mark the report with a custom key.
                    CrashlyticsHelper.setString("ANR", "true");
					// Log a non-fatal exception carrying the main thread's stack trace.
					RuntimeException primaryThreadStacktrace = new RuntimeException("ANR detected");
					// The main thread's stack shows where the UI is stuck, not where the watchdog
					// is.
					primaryThreadStacktrace.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
                    CrashlyticsHelper.logNonFatal(primaryThreadStacktrace);
					// The watchdog stops after the first reported ANR, so a process reports at
					// most one.
					break;
				}
				else
				{
					// No report is possible yet, so the loop keeps checking every interval.
					Log.e(TAG, "ANR detected, but Crashlytics is not initialized yet. Continuing...");
				}
			}
		}
	}


	/**
	 * Blocks the main thread for delayInMs. A delay longer than the watchdog timeout makes it
	 * report an ANR.
	 */
	public static void freezeMainThread(final long delayInMs)
	{
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Log.e(TAG, "Freezing thread " + Thread.currentThread().getName(), new RuntimeException());
				try
				{
					Thread.sleep(delayInMs);
				}
				catch (InterruptedException ignore)
				{}


			}
		});
	}
}
