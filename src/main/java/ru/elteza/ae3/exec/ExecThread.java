/*
 * Daemon worker that repeatedly takes the next active process from a shared queue and runs it.
 * While a process runs it is published in a field, so a watchdog calling onWatchdogTick can count
 * down that process's timer.
 */
package ru.elteza.ae3.exec;

final class ExecThread<T extends ExecProcessTEMP<T>> extends Thread {
	
	private final ExecQueue<T> queue;
	
	private ExecProcessTEMP<?> process;
	
	ExecThread(final ExecQueue<T> queue, final String name, final int index, final int total) {
		
		// For example, name "exec" with index 2 and total 8 gives "exec[2/8]".
		super( name + '[' + index + '/' + total + ']' );
		this.queue = queue;
		this.setDaemon( true );
	}
	
	final void onWatchdogTick() {
		
		// The field is read once into a local, so a concurrent clear to null cannot strike between
		// the check and the decrement.
		final ExecProcessTEMP<?> process = this.process;
		if (process != null) {
			process.timer--;
		}
	}
	
	@Override
	public final void run() {
		
		final ExecQueue<T> queue = this.queue;
		try {
			for (;;) {
				synchronized (this) {
					try {
						// Waits up to 5000 ms; a null result just restarts the wait.
						final ExecProcessTEMP<T> process = queue.nextActiveProcess( 5_000L );
						if (process == null) {
							continue;
						}
						// Resets the counter to 2 before publishing the process, so each run
						// starts from the same count.
						process.timer = 2;
						this.process = process;
						process.execute();
					} finally {
						// The process is cleared even if execute throws, so ticks never hit a
						// finished process.
						this.process = null;
					}
				}
			}
		} catch (final InterruptedException e) {
			System.out.println(this.getName() + ": interrupted!");
		}
	}
	
	@Override
	public final String toString() {
		
		return this.getName();
	}
	
}
