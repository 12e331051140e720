/*
 * Refreshes the shared CurrentTime.fastTime about every 100 ms in main's loop until stop sets the
 * stopped flag under the same monitor and wakes the loop; start does no work.
 */
package ru.elteza.ae3impl.time;

import ru.elteza.ae3.act.ActService;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;

final class TimeService implements ActService {
	private boolean stopped = false;

	public final boolean main() {

		synchronized (this) {
			while (!this.stopped) {
				try {
					// Waits on its own monitor, so fastTime lags the clock by up to about 100 ms.
					this.wait(100L);
				} catch (final InterruptedException e) {
					// An interrupt ends the loop without a final time update.
					return false;
				}
				CurrentTime.fastTime = System.currentTimeMillis();
			}
			return false;
		}
	}

	public final boolean start() {

		return true;
	}

	public final boolean stop() {

		synchronized (this) {
			this.stopped = true;
			// Wakes main from its timed wait, so it rechecks stopped at once rather than after up
			// to 100 ms.
			this.notify();
		}
		return true;
	}

	@Override
	public final String toString() {

		return "Time retriever/updater";
	}

	public final boolean unhandledException(final Throwable t) {

		Report.createReceiver(null).event("AE3:IMPL:TIME", "UNHANDLED-EXCEPTION", Format.Throwable.toText(t));
		return true;
	}
}
