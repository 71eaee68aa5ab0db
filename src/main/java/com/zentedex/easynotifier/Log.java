/*
 * Wraps android.util.Log so that info, debug and error output is written only when DEBUG is true;
 * while it is false, every call does nothing.
 */
package com.zentedex.easynotifier;

public class Log
{
	private static final Boolean DEBUG = false;
	
	public static void i(String TAG, String text)
	{
		if(DEBUG)
		{
			android.util.Log.i(TAG, text);
		}
	}
	
	public static void d(String TAG, String text)
	{
		if(DEBUG)
		{
			android.util.Log.d(TAG, text);
		}
	}
	
	public static void e(String TAG, String text)
	{
		if(DEBUG)
		{
			android.util.Log.e(TAG, text);
		}
	}
}
