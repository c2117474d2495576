/*
 * Immutable summary of one request: its outcome, status code, headers, content length, byte counts
 * written and read, and a tick count. Headers arrive as multi-valued lists and are flattened to a
 * single string per name.
 */
package com.belnozo.util;

import android.util.ArrayMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Result
{
	/**
	 * Shared placeholder for "no result": a FAILURE outcome with zero counts and no headers.
	 */
	public static final Result NULL = new Result(Outcomes.FAILURE, 0, new ArrayMap<>(), 0, 0, 0, 0);

	private final Outcomes _outcome;
	private final int _statusCode;
	/**
	 * Holds only one value per header name, which is what getHeader returns.
	 */
	private final Map<String, String> _headers = new HashMap<>();
	private final int _contentLength;
	private final int _bytesWritten;
	private final int _bytesRead;
	private final long _ticks;

	public Result(Outcomes outcome, int statusCode, Map<String, List<String>> headers, int contentLength, int bytesWritten, int bytesRead, long ticks)
	{
		_outcome = outcome;
		_statusCode = statusCode;
		// A null header map leaves _headers empty. Otherwise only the first value of each entry's
		// list is kept, so a header sent twice keeps only its first value.
		if (headers != null)
			for (Map.Entry<String, List<String>> entry : headers.entrySet())
				_headers.put(entry.getKey(), entry.getValue().get(0));
		_contentLength = contentLength;
		_bytesWritten = bytesWritten;
		_bytesRead = bytesRead;
		_ticks = ticks;
	}

	public Outcomes getOutcome()
	{
		return _outcome;
	}

	public boolean isSuccessful()
	{
		return _outcome == Outcomes.SUCCESS;
	}

	public int getStatusCode()
	{
		return _statusCode;
	}

	public String getHeader(String key)
	{
		return _headers.get(key);
	}

	public int getContentLength()
	{
		return _contentLength;
	}

	public int getBytesWritten()
	{
		return _bytesWritten;
	}

	public int getBytesRead()
	{
		return _bytesRead;
	}

	public long getTicks()
	{
		return _ticks;
	}

	public enum Outcomes
	{
		SUCCESS,
		FAILURE,
		TIMEOUT,
	}
}
