package ru.elteza.ae3.act;

/** A worker of the {@link QueueIdle}: runs its jobs one by one at the lowest priority.
 */
final class WorkerThreadIdle extends ActTaskContextThread {
	
	private final QueueIdle queue;
	
	WorkerThreadIdle(final ThreadGroup group, final QueueIdle queue) {
		
		super( group, "ACT-IDLE WORKER" );
		this.queue = queue;
		this.setPriority( Thread.MIN_PRIORITY );
	}
	
	@Override
	public final void run() {
		
		while (this.queue.next( this )) {
			this.execute();
		}
	}
}
