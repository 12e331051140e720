/*
 * A FIFO ring buffer of jobs for idle workers, kept in three parallel arrays for argument,
 * function and process. enqueue writes just below the tail and next reads just below the head,
 * both under the object lock. A full queue doubles its capacity instead of rejecting the job, and
 * next blocks until a job arrives.
 */
package ru.elteza.ae3.act;

import java.util.function.Function;

import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.help.Create;

/**
 * Growable ring queue of jobs taken by idle workers.
 */
final class QueueIdle {
	
	private static final int Q_INITIAL = Create.LOCAL.LIST_LARGE;
	
	private Object[] qa = new Object[QueueIdle.Q_INITIAL];
	
	private Function<?, ?>[] qr = new Function[QueueIdle.Q_INITIAL];
	
	private ExecProcess[] qc = new ExecProcess[QueueIdle.Q_INITIAL];
	
	private int queueCapacity = QueueIdle.Q_INITIAL;
	
	/**
	 * Indexing by mask requires a power-of-two capacity, and doubling keeps it one.
	 */
	private int queueMask = queueCapacity - 1;
	
	private int queueSize = 0;
	
	private int queueHead = 0;
	
	private int queueTail = 0;
	
	@SuppressWarnings("unchecked")
	final <R> void enqueue(final ExecProcess ctx, final Function<?, R> job, final Object arg) {
		
		synchronized (this) {
			if (this.queueSize == this.queueCapacity) {
				final int newCapacity = this.queueCapacity << 1;
				final Object[] newQA = new Object[newCapacity];
				final Function<?, ?>[] newQR = new Function[newCapacity];
				final ExecProcess[] newQC = new ExecProcess[newCapacity];
				// When full, the newest item is at the tail index and the oldest sits just below
				// it. The two copies unroll the ring from newest at 0 to oldest at old capacity
				// minus 1; for example, capacity 4 with start 1 copies slots 1..3 to 0..2 and slot
				// 0 to 3.
				final int start = this.queueTail & this.queueMask;
				final int first = this.queueCapacity - start;
				System.arraycopy( this.qa, start, newQA, 0, first );
				System.arraycopy( this.qa, 0, newQA, first, start );
				System.arraycopy( this.qr, start, newQR, 0, first );
				System.arraycopy( this.qr, 0, newQR, first, start );
				System.arraycopy( this.qc, start, newQC, 0, first );
				System.arraycopy( this.qc, 0, newQC, first, start );
				this.qa = newQA;
				this.qr = newQR;
				this.qc = newQC;
				this.queueCapacity = newCapacity;
				this.queueMask = this.queueCapacity - 1;
				// head now reads the oldest item from the top of the filled half, and the next
				// tail decrement wraps into the empty upper half.
				this.queueHead = this.queueSize;
				this.queueTail = 0;
			}
			++this.queueSize;
			final int index = --this.queueTail & this.queueMask;
			this.qa[index] = arg;
			this.qc[index] = ctx;
			this.qr[index] = job;
			this.notify();
		}
	}
	
	@SuppressWarnings("unchecked")
	final boolean next(final ActTaskContextThread record) {
		
		synchronized (this) {
			while (this.queueSize == 0) {
				try {
					this.wait( 0 );
				} catch (final InterruptedException e) {
					// An interrupt returns false without taking a job.
					return false;
				}
			}
			--this.queueSize;
			final int index = --this.queueHead & this.queueMask;
			record.ctx = this.qc[index];
			record.job = (Function<Object, Object>) this.qr[index];
			record.arg = this.qa[index];
			this.qr[index] = null;
			this.qc[index] = null;
			this.qa[index] = null;
			return true;
		}
	}
	
	final int queueCapacity() {
		
		return this.queueCapacity;
	}
	
	final int queueSize() {
		
		return this.queueSize;
	}
	
	@Override
	public final String toString() {
		
		return "IDLEQUEUE: cap=" + this.queueCapacity + ", size=" + this.queueSize;
	}
}
