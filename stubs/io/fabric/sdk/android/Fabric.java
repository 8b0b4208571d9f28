package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the Fabric SDK's entry point, which no registry here serves. It keeps the kits that
 * it is given and hands them out by class.
 */
public class Fabric
{
	public static final String	TAG	= Fabric.class.getSimpleName();

	private static Fabric		singleton;

	private final Object[]		kits;


	private Fabric(Object[] kits, boolean debuggable)
	{
		this.kits = kits;
		Log.println(debuggable ? Log.DEBUG : Log.INFO, TAG, "Kits " + Arrays.toString(kits) + (debuggable ? ", debuggable" : ""));
	}


	public static Fabric with(Fabric fabric)
	{
		// Each call here replaces the instance; the real Fabric.with keeps the first one and
		// returns it on later calls.
		singleton = fabric;
		return fabric;
	}


	public static Fabric with(Context context, Object... kits)
	{
		return with(new Builder(context).kits(kits).build());
	}


	public static boolean isInitialized()
	{
		return singleton != null;
	}


	/**
	 * Returns the kit of that class that Fabric was given, or null.
	 */
	public static <T> T getKit(Class<T> type)
	{
		for (Object kit : singleton.kits)
		{
			if (type.isInstance(kit))
			{
				return type.cast(kit);
			}
		}
		return null;
	}


	public static class Builder
	{
		private Object[]	kits		= new Object[0];

		private boolean		debuggable;


		public Builder(Context context)
		{
		}


		public Builder kits(Object... kits)
		{
			this.kits = kits;
			return this;
		}


		public Builder debuggable(boolean debuggable)
		{
			this.debuggable = debuggable;
			return this;
		}


		public Fabric build()
		{
			return new Fabric(kits, debuggable);
		}
	}
}
