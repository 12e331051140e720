/*
 * Date whose getTime always returns the static volatile fastTime and whose setTime does nothing,
 * so every instance reports the same last polled time.
 */
package ru.elteza.ae3impl.time;

import java.util.Date;

public final class CurrentTime extends Date {
	private static final long serialVersionUID = 8320537451424144593L;

	static volatile long fastTime = System.currentTimeMillis();

	/**
	 * @return last polled time
	 */
	public static final long fastTime() {

		return CurrentTime.fastTime;
	}

	CurrentTime() {
		// no data
	}

	@Override
	public final long getTime() {

		return CurrentTime.fastTime;
	}

	@Override
	public final void setTime(final long time) {

		// no data - ignore
	}
}
