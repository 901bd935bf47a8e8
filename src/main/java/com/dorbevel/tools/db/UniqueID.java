/*
 * Builds long ids whose decimal digits are year, day of year, hour, minute, second, millisecond
 * and a three-digit counter. get is synchronized, so calls share the counter one at a time; encode
 * and decode convert to and from base 36, and getCreationTime divides the digits back out into a
 * Calendar.
 */
package com.dorbevel.tools.db;

import java.util.Calendar;

public class UniqueID {
	private static int counter=0;
	private static long sleepMsOnCounterOverflow = 1;

	static {
		if (System.getProperty("os.name", "").toLowerCase().startsWith(
				"windows")) {
			// sleeping 20ms after every 1000 ids allows 50000 ids per second
			sleepMsOnCounterOverflow = 20;
		}
	}

	/**
	 * Returns a unique id built from the current time and a counter.
	 *
	 * @return the unique id
	 */
	static public synchronized long get() {
		counter++;
		// The counter runs from 1 to 999 and then wraps to 0; the sleep lets the clock move on
		// before counter values repeat.
		if (counter>999) {
			counter=0;
			try {
				Thread.sleep(sleepMsOnCounterOverflow);
			} catch (InterruptedException e) {
			}
		}
		Calendar dat=Calendar.getInstance();
		long ret=dat.get(Calendar.YEAR);
		ret=ret*1000+dat.get(Calendar.DAY_OF_YEAR);
		ret=ret*100+dat.get(Calendar.HOUR_OF_DAY);
		ret=ret*100+dat.get(Calendar.MINUTE);
		ret=ret*100+dat.get(Calendar.SECOND);
		ret=ret*1000+dat.get(Calendar.MILLISECOND);
		// Each step shifts by the width of the next field, so counter 5 ends the id in 005.
		ret=ret*1000+counter;
		return ret;
	}

	public static String getShort()
	{
		return encode(get());
	}

	public static String encode(long uid) {
		return Long.toString(uid, 36);
	}

	public static long decode(String uid) {
		try {
			return Long.parseLong(uid, 36);
		} catch (Exception e) {
			// Text that is not valid base 36 gives 0.
			return 0;
		}
	}

	public static Calendar getCreationTime(long uid) {
		Calendar ret = Calendar.getInstance();
		ret.setTimeInMillis(0);
		// The first division drops the three counter digits.
		uid /= 1000;
		ret.set(Calendar.MILLISECOND, (int) (uid % 1000));
		uid /= 1000;
		ret.set(Calendar.SECOND, (int) (uid % 100));
		uid /= 100;
		ret.set(Calendar.MINUTE, (int) (uid % 100));
		uid /= 100;
		ret.set(Calendar.HOUR_OF_DAY, (int) (uid % 100));
		uid /= 100;
		ret.set(Calendar.DAY_OF_YEAR, (int) (uid % 1000));
		uid /= 1000;
		ret.set(Calendar.YEAR, (int) uid);

		return ret;
	}
}
