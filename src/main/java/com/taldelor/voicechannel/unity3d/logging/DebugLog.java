package com.taldelor.voicechannel.unity3d.logging;

import android.util.Log;

/**
 * Provides a common logging framework which can be turned on or off
 */
public class DebugLog
{
	/**
	 * Off by default, so nothing reaches Log until setLoggingEnabled(true).
	 */
	private static boolean loggingEnabled = false;

	/**
	 * Enabling an disabling debug log
	 *
	 * @param enabled If true, turns on logging. If false, turns off logging.
	 */
	public static void setLoggingEnabled(boolean enabled)
	{
		loggingEnabled = enabled;
	}

	/**
	 * Logs a message at debug level, if logging is turned on.
	 *
	 * @param tag Logging tag
	 * @param msg Message to log
	 */
	static public void debug(String tag, String msg)
	{
		if(!loggingEnabled)
		{
			return;
		}
		Log.d(tag, msg);
	}

	/**
	 * Logs a message at error level, if logging is turned on.
	 *
	 * @param tag Logging tag
	 * @param msg Message to log
	 */
	static public void error(String tag, String msg)
	{
		// Errors are suppressed too when logging is off, not only debug output.
		if(!loggingEnabled)
		{
			return;
		}
		Log.e(tag, msg);
	}

	/**
	 * Logs a debug message when a method is entered
	 *
	 * @param methodName The name of the method being entered
	 */
	static public void traceEnter(String methodName)
	{
		// Goes through debug, so trace lines are dropped whenever logging is off and always use
		// this fixed tag.
		debug("VoiceChannel-Unity3D", "Entering " + methodName);
	}

	/**
	 * Logs a debug message when exiting a method
	 *
	 * @param methodName The name of the method being exited
	 */
	static public void traceExit(String methodName)
	{
		debug("VoiceChannel-Unity3D", "Exiting " + methodName);
	}
}
