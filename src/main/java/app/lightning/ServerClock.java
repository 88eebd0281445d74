package app.lightning;

public class ServerClock {
	private static long lastServerTime = 0;
	private static long clockOffset;

	/**
	 * Returns the current time in msec if the device clock is less than 3 minutes ahead of the server or if no server time has been received yet.<br>
	 * Or, returns the estimated server time based on what is in the device clock and the clockOffset.
	 * @return long estimated server time
	 */
	public static long getServerTimeMillis() {
		long ret;
		if (clockOffset < 180 && clockOffset >= 0 || lastServerTime == 0)
			ret = System.currentTimeMillis();
		else
			ret = System.currentTimeMillis() - (clockOffset * 1000);

		return ret;
	}

	/**
	 * returns true if the device clock is less than 3 minutes ahead of the server clock or if no server time has been received yet
	 * @return boolean
	 */
	public static boolean isClockValid() {
		return (clockOffset < 180 && clockOffset >= 0 || lastServerTime == 0);
	}

	/**
	 * If the serverTime is more recent, saves serverTime and calculates the new clockOffset
	 * @param serverTimeSeconds server time in seconds
	 */
	public static void updateServerTime(long serverTimeSeconds) {
		if (serverTimeSeconds > lastServerTime) {
			lastServerTime = serverTimeSeconds;
			clockOffset = (System.currentTimeMillis() / 1000) - lastServerTime;
		}
	}
}
