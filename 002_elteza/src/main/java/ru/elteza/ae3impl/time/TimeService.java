package ru.elteza.ae3impl.time;

import ru.elteza.ae3.act.ActService;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;

final class TimeService implements ActService {
	public final boolean main() {

		synchronized (this) {
			for (;;) {
				try {
					// Waits on its own monitor, so fastTime lags the clock by up to about 100 ms.
					this.wait(100L);
				} catch (final InterruptedException e) {
					// An interrupt is the only normal exit; it returns false.
					return false;
				}
				CurrentTime.fastTime = System.currentTimeMillis();
			}
		}
	}

	public final boolean start() {

		return true;
	}

	public final boolean stop() {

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
