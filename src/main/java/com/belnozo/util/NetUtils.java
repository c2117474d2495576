/*
 * Static network helpers: a TCP reachability probe and conversion of an int-packed IPv4 address to
 * dotted text.
 */
package com.belnozo.util;

import android.util.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

public final class NetUtils
{
	public static boolean isReachable(String host, int port, int timeoutMS)
	{
		// try-with-resources closes the socket whether or not the connect succeeds. Any exception,
		// including a timeout, yields false.
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(host, port), timeoutMS);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static String formatIpAddress(int ipAddress)
	{
		BigInteger integer = BigInteger.valueOf(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(ipAddress) : ipAddress);
		try
		{
			return InetAddress.getByAddress(integer.toByteArray()).getHostAddress();
		}
		catch (UnknownHostException e)
		{
			Log.w("Scan2Deploy", "unknown host exception", e);
			return "0.0.0.0";
		}
	}
}
