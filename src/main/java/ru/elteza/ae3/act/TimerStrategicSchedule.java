/*
 * Holds delayed jobs in a list behind a sentinel head until they come within activeDelayMillis of
 * their due time, then passes them to a timer thread with the remaining delay. schedule stamps
 * each record with its absolute due time and adds it under the lock.
 */
package ru.elteza.ae3.act;

import java.util.function.Function;

import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.report.ReportReceiver;
import ru.elteza.ae3impl.time.CurrentTime;

final class TimerStrategicSchedule {
	
	private final long activeDelayMillis;
	
	private final TimerStrategicScheduleRecord head;
	
	TimerStrategicSchedule(final long activeDelayMillis) {
		
		this.activeDelayMillis = activeDelayMillis;
		this.head = new TimerStrategicScheduleRecord( null, null, null, 0L );
	}
	
	final void schedule(final ExecProcess ctx, final Function<?, ?> job, final Object arg, final long delay) {
		
		final TimerStrategicScheduleRecord record = new TimerStrategicScheduleRecord( ctx, job, arg, CurrentTime.fastTime() + delay );
		if (Report.MODE_DEBUG) {
			final ReportReceiver receiver = Report.createReceiver( "ae3.monitor" );
			if (receiver != null) {
				receiver.event( "STRATEGIC-SCHEDULE", "DELAY", "[" + this.hashCode() + ", " + Format.Compact.toPeriod( this.activeDelayMillis ) + "]: " + record );
			}
		}
		synchronized (this) {
			this.head.add( record );
		}
	}
	
	final void troughReady(final TimerThread st) {
		
		synchronized (this) {
			final long time = CurrentTime.fastTime();
			for (TimerStrategicScheduleRecord record = this.head.next; record != null; record = record.next) {
				final long delay = record.time - time;
				// The walk stops at the first record past the window and keeps it and the rest,
				// which relies on the list being in due-time order. With a 60 s window, a record
				// due in 90 s stops the walk.
				if (delay > this.activeDelayMillis) {
					this.head.next = record;
					return;
				}
				if (Report.MODE_DEBUG) {
					final ReportReceiver receiver = Report.createReceiver( "ae3.monitor" );
					if (receiver != null) {
						receiver.event( "STRATEGIC-SCHEDULE", "REACTIVATE", "[" + this.hashCode() + ", " + Format.Compact.toPeriod( this.activeDelayMillis ) + "]: " + record );
					}
				}
				// Cancelled records are dropped. For an overdue record, the delay passed on is
				// zero or negative.
				if (!record.isCancelled()) {
					st.scheduleRunnable( record.ctx, record.job, record.arg, delay );
				}
			}
			this.head.next = null;
		}
	}
}
