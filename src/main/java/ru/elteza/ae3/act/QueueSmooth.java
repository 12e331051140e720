/*
 * A bounded ring queue of jobs served by a fixed set of fast worker threads. enqueue stores a job
 * under the lock and wakes one waiter; when the ring is full, the job runs on its own overhead
 * thread instead. check, called by the launch controller, detaches workers whose start stamp is
 * older than 20 seconds, reports their stacks and replaces them. start must run before check,
 * which reads every worker slot.
 */
package ru.elteza.ae3.act;

import java.util.function.Function;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3impl.time.CurrentTime;

final class QueueSmooth {
	
	/**
	 * Sets the number of workers per queue, at least 2. In speed mode it is THREAD_LOAD times 4
	 * capped at 16, otherwise times 2 capped at 8: THREAD_LOAD 4 outside speed mode gives 8.
	 */
	static final int WK_CAPACITY = Math.max(2, Engine.MODE_SPEED
			? Math.min( ImplementAct.THREAD_LOAD << 2, 16 )
			: Math.min( ImplementAct.THREAD_LOAD << 1, 8 ));
	
	private static final int WK_MASK = QueueSmooth.WK_CAPACITY - 1;
	
	/**
	 * highestOneBit rounds down to a power of two so that MASK works. THREAD_LOAD 3 outside speed
	 * mode gives 24, stored as 16.
	 */
	private static final int CAPACITY = Integer.highestOneBit(Math.max(2, Engine.MODE_SPEED
			? Math.min( ImplementAct.THREAD_LOAD << 4, 1024 )
			: Math.min( ImplementAct.THREAD_LOAD << 3, 256 )));
	
	private static final int MASK = QueueSmooth.CAPACITY - 1;
	
	private static boolean aborting = false;
	
	private static final <A, R> void enqueueOverhead(final ExecProcess ctx, final Function<A, R> job, final A arg) {
		
		// After one out-of-memory failure, later overflow jobs are dropped silently while the JVM
		// shuts down.
		if (QueueSmooth.aborting) {
			return;
		}
		try {
			new OneJobThread( ctx, ImplementAct.THREAD_GROUP_FAST, job, arg, "OVERHEAD WORKER THREAD" ).start();
		} catch (final OutOfMemoryError e) {
			{
				// Climbs to the root group so the printed thread count covers all groups.
				ThreadGroup st = Thread.currentThread().getThreadGroup();
				while (st.getParent() != null) {
					st = st.getParent();
				}
				System.out.println( "OVERHEAD: Out Of Memory\r\n\tThread count: " + st.activeCount() + "\r\n\tMem free: " + Runtime.getRuntime().freeMemory() );
			}
			QueueSmooth.aborting = true;
			try {
				Runtime.getRuntime().exit( -18 );
			} catch (final Throwable t) {
				t.printStackTrace();
				try {
					Thread.sleep( 20000L );
				} catch (final InterruptedException e2) {
					// ignore
				}
				Runtime.getRuntime().halt( -19 );
			}
		} catch (final IllegalThreadStateException e) {
			throw e;
		}
	}
	
	private final WorkerThreadFast[] workers = new WorkerThreadFast[QueueSmooth.WK_CAPACITY];
	
	private final Object[] qa = new Object[QueueSmooth.CAPACITY];
	
	private final ExecProcess[] qc = new ExecProcess[QueueSmooth.CAPACITY];
	
	private final Function<?, ?>[] qr = new Function[QueueSmooth.CAPACITY];
	
	private int qSize = 0;
	
	private int qHead = 0;
	
	private int qTail = 0;
	
	/** Detaches workers started over 20 seconds ago, reports them and puts
	 * fresh workers in their place.
	 */
	final void check() {
		
		final long detachDate = CurrentTime.fastTime() - 20000L;
		for (int i = QueueSmooth.WK_MASK; i >= 0; --i) {
			final WorkerThreadFast worker = this.workers[i];
			if (worker.started < detachDate) {
				synchronized (worker) {
					worker.detached = true;
				}
				++ImplementAct.stDetachedThreadCount;
				final StackTraceElement[] trace = worker.getStackTrace();
				if (trace != null) {
					final StringBuilder sb = new StringBuilder( 2048 );
					sb.append( "Worker thread detached:\r\n\tname: " );
					sb.append( worker.getName() );
					sb.append( "\r\n\tdesc: " );
					sb.append( worker );
					final ExecProcess ctx = (ExecProcess) worker.ctx;
					if (ctx != null) {
						sb.append( "\r\n\tctx.:\r\n" );
						ctx.dump( sb );
					}
					int element;
					int len;
					len = trace.length;
					// trace[len - 1] is the outermost frame, so this loop prints up to 10 frames
					// from the bottom of the stack.
					for (element = 0; element < Math.min( len, 10 ); ++element) {
						final StackTraceElement e = trace[len - 1 - element];
						sb.append( "\r\n\t: " ).append( e.toString() );
					}
					if (len > 20) {
						sb.append( "\r\n\t... and " ).append( len - 20 ).append( " lines skipped..." );
					}
					if (len > 10) {
						// Prints up to 10 innermost frames, stopping above those already printed,
						// so no frame repeats. With 15 frames, indexes 14..5 come first and 4..0
						// here. With 25 frames: 24..15, a note of 5 skipped, then 9..0.
						for (element = Math.min( 9, len - 10 - 1 ); element >= 0; --element) {
							final StackTraceElement e = trace[element];
							sb.append( "\r\n\t: " ).append( e.toString() );
						}
					}
					Report.createReceiver( "ae3.monitor" ).event( "LAUNCH-CONTROLLER", "THREAD-DETACH", sb.toString() );
				}
				// The detached thread is not stopped here; its slot goes to a new started worker.
				this.workers[i] = new WorkerThreadFast( ImplementAct.THREAD_GROUP_FAST, this );
				this.workers[i].start();
			}
		}
	}
	
	final <A, R> void enqueue(final ExecProcess ctx, final Function<A, R> job, final A arg) {
		
		assert job != null : "NULL Job!";
		synchronized (this) {
			if (this.qSize < QueueSmooth.CAPACITY) {
				++this.qSize;
				final int index = --this.qTail & QueueSmooth.MASK;
				this.qc[index] = ctx;
				this.qr[index] = job;
				this.qa[index] = arg;
				this.notify();
				return;
			}
		}
		// The overflow path runs outside the lock, so creating a thread does not block other
		// producers.
		QueueSmooth.enqueueOverhead( ctx, job, arg );
	}
	
	@SuppressWarnings("unchecked")
	final boolean next(final ActTaskContextThread record) {
		
		try {
			synchronized (this) {
				while (this.qSize == 0) {
					// The timed wait repeats until a job exists, and only an interrupt returns
					// false.
					this.wait( 60000L );
				}
				--this.qSize;
				final int index = --this.qHead & QueueSmooth.MASK;
				record.ctx = this.qc[index];
				record.job = (Function<Object, Object>) this.qr[index];
				record.arg = this.qa[index];
				this.qc[index] = null;
				this.qr[index] = null;
				this.qa[index] = null;
				return true;
			}
		} catch (final InterruptedException e) {
			return false;
		}
	}
	
	final void start() {
		
		for (int i = QueueSmooth.WK_MASK; i >= 0; --i) {
			this.workers[i] = new WorkerThreadFast( ImplementAct.THREAD_GROUP_FAST, this );
			this.workers[i].start();
		}
	}
	
	@Override
	public final String toString() {
		
		return "QUEUE[" + QueueSmooth.CAPACITY + "] -> " + QueueSmooth.WK_CAPACITY + "*WK";
	}
}
