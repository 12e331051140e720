/*
 * Runs submitted jobs on thread pools under an execution process context. launch feeds a set of
 * fast queues, later sends delayed jobs to timer threads, whenIdle feeds one shared idle queue,
 * launchNotifyAll passes objects to notifier threads chosen by identity hash, and launchService
 * starts a dedicated thread. The static block builds the queues, thread groups, notifiers and
 * launch controller. implementInitialize must create the timers before implementStart starts
 * everything. run swaps the calling thread's process context while a job executes.
 */
package ru.elteza.ae3.act;

import java.util.function.Function;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ImplementExec;
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.help.Validate;
import ru.elteza.ae3.status.StatusInfo;

public final class ImplementAct extends AbstractActImpl {
	
	/** @hidden for internal usage only */
	public static final int PEAK_LOAD = Validate.Fit.value(1 << Convert.Any.toInt( System.getProperty( "ae2.tune.peakload_factor" ), Engine.MODE_SIZE ? 4 : 5 ), 16, 512, 64);
	
	/** @hidden for internal usage only */
	static final int THREAD_LOAD = (ImplementAct.PEAK_LOAD / Engine.PARALLELISM);
	
	private static final int TIMER_COUNT = Math.min( Engine.PARALLELISM, 4 );
	
	private static final int TIMER_MASK = ImplementAct.TIMER_COUNT - 1;
	
	private static final TimerThread[] TIMERS = new TimerThread[ImplementAct.TIMER_COUNT];
	
	private static final int NOTIFIER_COUNT = Math.max( 1, Math.min( Engine.PARALLELISM, 4 ) );
	
	private static final int NOTIFIER_MASK = ImplementAct.NOTIFIER_COUNT - 1;
	
	private static final ExecNotifierThread[] NOTIFIERS = new ExecNotifierThread[ImplementAct.NOTIFIER_COUNT];
	
	/** Creates timer threads.
	 */
	public static void implementInitialize() {
		
		for (int k = ImplementAct.TIMER_MASK; k >= 0; --k) {
			ImplementAct.TIMERS[k] = new TimerThread( k );
		}
		
	}
	
	/** Starts the fast queue, the launch controller, the timers and the notifiers.
	 */
	public static void implementStart() {
		
		// The fast queues start first so their worker slots are filled before the controller's
		// periodic check walks them.
		ImplementAct.FAST_GROUP.start();
		ImplementAct.CONTROLLER.start();
		
		// TIMERS must already hold threads from implementInitialize, or this loop fails with
		// NullPointerException.
		for (int k = ImplementAct.TIMER_MASK; k >= 0; --k) {
			ImplementAct.TIMERS[k].start();
		}
		for (int k = ImplementAct.NOTIFIER_MASK; k >= 0; --k) {
			ImplementAct.NOTIFIERS[k].start();
		}
		if (ImplementAct.PEAK_LOAD != Act.PEAK_LOAD) {
			throw new IllegalStateException( "Act is ok?" );
		}
		Thread.yield();
	}
	
	public static void statusFill(final StatusInfo data) {
		
		data.put( "Detached Thread Count", Format.Compact.toDecimal( ImplementAct.stDetachedThreadCount ) );
	}
	
	static int idleSetSize = 0;
	
	private static int counter = 0;
	
	static final QueueIdle IDLE_QUEUE;
	
	static final ReadyIdleWorkers READY_IDLE;
	
	static final ThreadGroup THREAD_GROUP_FAST;
	
	static final ThreadGroup THREAD_GROUP_IDLE;
	
	static final ThreadGroup THREAD_GROUP_TIMERS;
	
	static final ThreadGroup THREAD_GROUP_LAUNCH;
	
	static final QueueSmoothMx FAST_GROUP;

	/** @hidden for internal usage only */
	static final int MAX_IDLE_SET;

	private static final LaunchController CONTROLLER;
	static {
		
		// Allows at least 2 and at most 8 idle workers. The controller adds one per tick until
		// idleSetSize reaches this.
		MAX_IDLE_SET = Math.max( 2, Math.min( Engine.PARALLELISM, 8 ) );
		READY_IDLE = new ReadyIdleWorkers();
		IDLE_QUEUE = new QueueIdle();
		final ThreadGroup root = ThreadGroups.THREAD_GROUP_ROOT;
		THREAD_GROUP_FAST = new ThreadGroup( root, "GRP: ACT-FAST-GROUP" );
		ImplementAct.THREAD_GROUP_FAST.setDaemon( false );
		THREAD_GROUP_IDLE = new ThreadGroup( root, "GRP: ACT-IDLE-GROUP" );
		ImplementAct.THREAD_GROUP_IDLE.setDaemon( false );
		THREAD_GROUP_TIMERS = new ThreadGroup( root, "GRP: ACT-TIMER-GROUP" );
		ImplementAct.THREAD_GROUP_TIMERS.setDaemon( false );
		THREAD_GROUP_LAUNCH = new ThreadGroup( root, "GRP: ACT-LAUNCH-GROUP" );
		ImplementAct.THREAD_GROUP_LAUNCH.setDaemon( false );
		FAST_GROUP = new QueueSmoothMx();
		for (int q = 0; q < ImplementAct.NOTIFIERS.length; ++q) {
			ImplementAct.NOTIFIERS[q] = new ExecNotifierThread( null, ImplementAct.THREAD_GROUP_LAUNCH, "Notifier #" + q );
		}
		CONTROLLER = new LaunchController( ImplementAct.THREAD_GROUP_LAUNCH );
	}
	
	/** @hidden for internal usage only */
	@SuppressWarnings ("unqualified-field-access")
	public static int stDetachedThreadCount = 0;
	
	@SuppressWarnings("static-method")
	public <A, R> void later(final ExecProcess ctx, final Function<A, R> job, final A arg, final long delay) {
		
		// A null ctx falls back to the calling thread's current process.
		final ExecProcess context = ctx == null
				? ImplementExec.staticCurrentProcess()
				: ctx;
		// A zero or negative delay skips the timers and goes straight to the fast queues.
		if (delay < 1L) {
			this.launch( context, job, arg );
		} else {
			// Timers are picked round robin by a decrementing counter. floorMod keeps the index in
			// range for negative values: counter -1 with 4 timers picks timer 3.
			ImplementAct.TIMERS[Math.floorMod( --ImplementAct.counter, ImplementAct.TIMER_COUNT )].scheduleRunnable( context, job, arg, delay );
		}
	}
	
	@SuppressWarnings("static-method")
	public <A, R> void launch(final ExecProcess ctx, final Function<A, R> job, final A arg) {
		
		final ExecProcess context = ctx == null
				? ImplementExec.staticCurrentProcess()
				: ctx;
		if (job == null || context == null) {
			throw new NullPointerException( "job=" + job + ", ctx=" + context );
		}
		ImplementAct.FAST_GROUP.enqueue( context, job, arg );
	}
	
	@SuppressWarnings("static-method")
	public void launchNotifyAll(final Object object) {
		
		if (object == null) {
			throw new NullPointerException( "Object is NULL!" );
		}
		// Using the identity hash sends every call for the same object to the same notifier
		// thread, whatever its equals or hashCode do.
		ImplementAct.NOTIFIERS[Math.floorMod( System.identityHashCode( object ), ImplementAct.NOTIFIER_COUNT )].enqueue( object );
	}
	
	@SuppressWarnings("static-method")
	public void launchService(final ExecProcess ctx, final ActService service) {
		
		final ExecProcess context = ctx == null
				? ImplementExec.staticCurrentProcess()
				: ctx;
		if (service == null || context == null) {
			throw new NullPointerException( "service=" + service + ", ctx=" + context );
		}
		new ServiceThread( context, service ).start();
	}
	
	@SuppressWarnings({
		"null",
		"unused",
		"unchecked"
	})
	@Override
	public <A, R> R run(final ExecProcess process, final Function<A, R> job, final A argument) throws Exception {
		
		final ContextThread<ExecProcess> thread;
		try {
			// The cast checks only the raw type, so any ContextThread passes. Other threads fall
			// back to the inheritable thread-local.
			thread = (ContextThread<ExecProcess>) Thread.currentThread();
		} catch (final ClassCastException e) {
			final InheritableThreadLocal<ExecProcess> atLeast = ImplementExec.AT_LEAST;
			final ExecProcess current = atLeast.get();
			// When the requested process is already current, the save and restore are skipped.
			if (current == process) {
				return job.apply( argument );
			}
			try {
				atLeast.set( process );
				return job.apply( argument );
			} finally {
				// Runs in finally, so the previous context comes back even when the job throws.
				atLeast.set( current );
			}
		}
		final ExecProcess current = (ExecProcess) thread.ctx;
		if (current == process) {
			return job.apply( argument );
		}
		thread.ctx = process;
		try {
			return job.apply( argument );
		} finally {
			thread.ctx = current;
		}
	}
	
	@SuppressWarnings("static-method")
	public <A, R> void whenIdle(final ExecProcess ctx, final Function<A, R> job, final A arg) {
		
		final ExecProcess context = ctx == null
				? ImplementExec.staticCurrentProcess()
				: ctx;
		if (job == null || context == null) {
			throw new NullPointerException( "job=" + job + ", ctx=" + context );
		}
		// Jobs go to the single idle queue that the launch controller passes to each idle worker
		// thread it creates.
		ImplementAct.IDLE_QUEUE.enqueue( context, job, arg );
	}
	
	@Override
	public int getPeakLoad() {
		
		return ImplementAct.PEAK_LOAD;
	}
	
	@Override
	public int getThreadLoad() {
		
		return ImplementAct.THREAD_LOAD;
	}
}
