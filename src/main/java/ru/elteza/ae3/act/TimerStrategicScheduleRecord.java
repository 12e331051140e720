package ru.elteza.ae3.act;

import java.util.function.Function;

import ru.elteza.ae3.exec.ExecProcess;

/** A timed job, a link of a list sorted by time; the first record of a list is its head and
 * holds no job.
 */
final class TimerStrategicScheduleRecord {
	
	final ExecProcess ctx;
	
	final Function<?, ?> job;
	
	final Object arg;
	
	/** When the job is due, milliseconds since the epoch */
	final long time;
	
	TimerStrategicScheduleRecord next;
	
	TimerStrategicScheduleRecord(final ExecProcess ctx, final Function<?, ?> job, final Object arg, final long time) {
		
		this.ctx = ctx;
		this.job = job;
		this.arg = arg;
		this.time = time;
	}
	
	/** Puts the record in the list after this one, after the records due no later.
	 *
	 * @param record the record to add */
	final void add(final TimerStrategicScheduleRecord record) {
		
		TimerStrategicScheduleRecord current = this;
		while (current.next != null && current.next.time <= record.time) {
			current = current.next;
		}
		record.next = current.next;
		current.next = record;
	}
	
	/** @return false: nothing cancels a timed job */
	@SuppressWarnings("static-method")
	final boolean isCancelled() {
		
		return false;
	}
	
	@Override
	public final String toString() {
		
		return "time=" + this.time + ", job=" + this.job + ", ctx=" + this.ctx;
	}
}
