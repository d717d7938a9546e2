/*
 * Both methods test whether a millisecond timestamp is at least 86,400,000 ms (one day) old.
 */
package app.remote;

public class CacheExpiry
{
	public static boolean isOlderThanDay(long time)
	{
		return time <= System.currentTimeMillis() - 3600 * 24 * 1000;
	}

	public static boolean isStale(long ts)
	{
		return ts <= System.currentTimeMillis() - 3600 * 24 * 1000;
	}

}
