/*
 * Both checks go through one helper that reads the stored context, gets the system connectivity
 * service and asks for the active network; a missing context, service or active network answers
 * false.
 */
package com.drarivel.bestsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online. init is called once, with the application context, before
 * any check; without it every check answers false.
 */
public final class NetworkChecker
{
	private static volatile Context appContext;
	
	private NetworkChecker ()
	{
	}
	
	public static void init (Context context)
	{
		// A null context leaves any earlier one in place; a context without an application context
		// is kept as given.
		if (context != null)
			appContext = (context.getApplicationContext () != null) ? context.getApplicationContext () : context;
	}
	
	public static boolean isAvailable ()
	{
		final NetworkInfo info = getActiveNetworkInfo ();
		
		return ( (info != null) && (info.isConnected ()) );
	}
	
	public static boolean isOnWifi ()
	{
		final NetworkInfo info = getActiveNetworkInfo ();
		
		return ( (info != null) && (info.isConnected ()) && (info.getType () == ConnectivityManager.TYPE_WIFI) );
	}
	
	@SuppressWarnings ("deprecation")
	private static NetworkInfo getActiveNetworkInfo ()
	{
		// Read into a local once, so a concurrent init cannot change the context between the null
		// check and its use.
		final Context context = appContext;
		
		if (context == null)
			return null;
		
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
		
		return (cm != null) ? cm.getActiveNetworkInfo () : null;
	}
}
