/*
 * Wraps android.util.Log under one fixed tag, with verbose, debug, info, warning and error levels.
 * Each level comes in three forms: a format string with arguments, a message with a Throwable, and
 * a conditional form that delegates to the format form. The format forms build their text through
 * prepare before handing it to Log.
 */
package com.belnozo.util;

import android.util.Log;

public class Logger
{
	/**
	 * Tag passed to every android.util.Log call made by this instance.
	 */
	private final String _tag;

	public Logger(String tag)
	{
		_tag = tag;
	}

	public void v(String format, Object... args)
	{
		String message = prepare(format, args);
		Log.v(_tag, message);
	}

	public void v(String message, Throwable tr)
	{
		Log.v(_tag, message, tr);
	}

	// Logs only when the condition does not hold
	public void v(boolean condition, String format, Object... args)
	{
		if (condition)
			return;

		v(format, args);
	}

	public void d(String format, Object... args)
	{
		String message = prepare(format, args);
		Log.d(_tag, message);
	}

	public void d(String message, Throwable tr)
	{
		Log.d(_tag, message, tr);
	}

	/**
	 * Same early return as the verbose form: a true condition suppresses the entry.
	 */
	public void d(boolean condition, String format, Object... args)
	{
		if (condition)
			return;

		d(format, args);
	}

	public void i(String format, Object... args)
	{
		String message = prepare(format, args);
		Log.i(_tag, message);
	}

	public void i(String message, Throwable tr)
	{
		Log.i(_tag, message, tr);
	}

	public void i(boolean condition, String format, Object... args)
	{
		if (condition)
			return;

		i(format, args);
	}

	public void w(String format, Object... args)
	{
		String message = prepare(format, args);
		Log.w(_tag, message);
	}

	public void w(String message, Throwable tr)
	{
		Log.w(_tag, message, tr);
	}

	public void w(boolean condition, String format, Object... args)
	{
		if (condition)
			return;

		w(format, args);
	}

	public void e(String format, Object... args)
	{
		String message = prepare(format, args);
		Log.e(_tag, message);
	}

	public void e(String message, Throwable tr)
	{
		Log.e(_tag, message, tr);
	}

	public void e(boolean condition, String format, Object... args)
	{
		if (condition)
			return;

		e(format, args);
	}

	private static String prepare(String format, Object... args)
	{
		// Formatting is skipped when no arguments are given, so "disk 100% full" is logged as-is.
		// A call such as ("%d items", 3) is formatted to "3 items".
		return args.length == 0 ? format : String.format(format, args);
	}
}
