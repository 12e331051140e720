package ru.elteza.ae3.act;

import ru.elteza.ae3impl.time.CurrentTime;

/** A worker of a {@link QueueSmooth}: runs its jobs one by one until it is detached.
 */
final class WorkerThreadFast extends ActTaskContextThread {
	
	/** When the job being run started, Long.MAX_VALUE while idle */
	long started = Long.MAX_VALUE;
	
	/** Set, under the monitor of this thread, when the thread was replaced: it ends after its job */
	boolean detached = false;
	
	private final QueueSmooth queue;
	
	WorkerThreadFast(final ThreadGroup group, final QueueSmooth queue) {
		
		super( group, "ACT-FAST WORKER" );
		this.queue = queue;
	}
	
	@Override
	public final void run() {
		
		while (this.queue.next( this )) {
			this.started = CurrentTime.fastTime();
			this.execute();
			synchronized (this) {
				if (this.detached) {
					return;
				}
				this.started = Long.MAX_VALUE;
			}
		}
	}
}
