package ru.elteza.ae3.act;

import java.util.function.Function;

import ru.elteza.ae3.exec.ExecProcess;

/** A thread that launches timed jobs when they are due. Jobs due later than {@link #ACTIVE_DELAY}
 * wait in a {@link TimerStrategicSchedule}, which gives them back when they come near.
 */
final class TimerThread extends Thread {
	
	/** Jobs due later than this wait in the strategic schedule, milliseconds */
	private static final long ACTIVE_DELAY = 10000L;
	
	private final TimerStrategicScheduleRecord head = new TimerStrategicScheduleRecord( null, null, null, 0L );
	
	private final TimerStrategicSchedule strategic = new TimerStrategicSchedule( TimerThread.ACTIVE_DELAY );
	
	TimerThread(final int index) {
		
		super( ImplementAct.THREAD_GROUP_TIMERS, "ACT-TIMER #" + index );
		this.setDaemon( true );
	}
	
	/** @param ctx the process to run the job in
	 * @param job the job
	 * @param arg the argument of the job
	 * @param delay milliseconds from now */
	final void scheduleRunnable(final ExecProcess ctx, final Function<?, ?> job, final Object arg, final long delay) {
		
		if (delay > TimerThread.ACTIVE_DELAY) {
			this.strategic.schedule( ctx, job, arg, delay );
			return;
		}
		final TimerStrategicScheduleRecord record = new TimerStrategicScheduleRecord( ctx, job, arg, System.currentTimeMillis() + delay );
		synchronized (this.head) {
			this.head.add( record );
			this.head.notify();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		
		long trough = 0L;
		for (;;) {
			final long now = System.currentTimeMillis();
			if (now >= trough) {
				this.strategic.troughReady( this );
				trough = now + TimerThread.ACTIVE_DELAY / 2;
			}
			final TimerStrategicScheduleRecord record;
			synchronized (this.head) {
				record = this.head.next;
				if (record == null || record.time > now) {
					try {
						this.head.wait( record == null
								? trough - now
								: Math.min( record.time, trough ) - now );
					} catch (final InterruptedException e) {
						return;
					}
					continue;
				}
				this.head.next = record.next;
			}
			if (!record.isCancelled()) {
				ImplementAct.FAST_GROUP.enqueue( record.ctx, (Function<Object, Object>) record.job, record.arg );
			}
		}
	}
}
