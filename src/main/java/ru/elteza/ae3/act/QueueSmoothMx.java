/*
 * Spreads fast jobs round robin over a fixed set of QueueSmooth instances, and passes start and
 * check on to each of them.
 */
package ru.elteza.ae3.act;

import java.util.function.Function;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.exec.ExecProcess;

@SuppressWarnings ("unused")
final class QueueSmoothMx {
	
	/** @hidden for internal usage only */
	static final int SET_SIZE = Math.max(2, Engine.MODE_SPEED
			? (Engine.PARALLELISM << 1)
			: Engine.MODE_SIZE
					? Math.min( Engine.PARALLELISM, 16 )
					: Math.min( Engine.PARALLELISM << 1, 32 ));
	
	private static final int SET_MASK = QueueSmoothMx.SET_SIZE - 1;
	
	private final QueueSmooth[] queues = new QueueSmooth[QueueSmoothMx.SET_SIZE];
	
	@SuppressWarnings ("unqualified-field-access")
	private int counter = 0;
	
	QueueSmoothMx() {
		
		for (int i = QueueSmoothMx.SET_MASK; i >= 0; --i) {
			this.queues[i] = new QueueSmooth();
		}
	}
	
	/** Checks queues for workers started over 20 seconds ago and replaces
	 * them with fresh ones.
	 */
	final void check() {
		
		for (int i = QueueSmoothMx.SET_MASK; i >= 0; --i) {
			this.queues[i].check();
		}
	}
	
	@SuppressWarnings ({
		"cast",
		"rawtypes"
	})
	final <A, R> void enqueue(final ExecProcess ctx, final Function<A, R> job, final A arg) {
		
		// floorMod keeps the index of the decrementing counter non-negative, even after it wraps.
		this.queues[Math.floorMod( --this.counter, QueueSmoothMx.SET_SIZE )].enqueue( ctx, job, arg );
	}
	
	@SuppressWarnings("synthetic-access")
	final void start() {
		
		for (int i = QueueSmoothMx.SET_MASK; i >= 0; --i) {
			this.queues[i].start();
		}
	}
	
	@Override
	public final String toString() {
		
		return QueueSmoothMx.SET_SIZE + "*(" + this.queues[0] + ")";
	}
}
