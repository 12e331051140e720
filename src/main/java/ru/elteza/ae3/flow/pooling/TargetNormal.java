package ru.elteza.ae3.flow.pooling;

import java.util.ArrayDeque;
import java.util.Queue;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.flow.ObjectTarget;
import ru.elteza.ae3.report.Report;

/** Passes the objects it takes to a target in other threads: at most limit at once, and up to
 * capacity more wait in a queue. An object that waited longer than the timeout is dropped.
 * @param <T> the type of the objects */
public final class TargetNormal<T> implements ObjectTarget<T> {
	private static final class Queued<T> {
		final T object;

		final long date;

		Queued(final T object, final long date) {
			this.object = object;
			this.date = date;
		}
	}

	private final ObjectTarget<T> target;

	private final int limit;

	private final int capacity;

	private final long timeout;

	private final Queue<Queued<T>> queue = new ArrayDeque<>();

	private int running = 0;

	/** @param target where to pass the objects
	 * @param limit how many run at once
	 * @param capacity how many wait at most
	 * @param timeout how long one may wait, milliseconds */
	public TargetNormal(final ObjectTarget<T> target, final int limit, final int capacity, final long timeout) {
		this.target = target;
		this.limit = limit;
		this.capacity = capacity;
		this.timeout = timeout;
	}

	/** @return false when all run and the queue is full: the object is not taken */
	@Override
	public boolean absorb(final T object) {
		synchronized (this) {
			if (this.running >= this.limit) {
				if (this.queue.size() >= this.capacity) {
					return false;
				}
				this.queue.add(new Queued<>(object, Engine.fastTime()));
				return true;
			}
			++this.running;
		}
		Act.launch(Exec.currentProcess(), this::run, object);
		return true;
	}

	@Override
	public Class<? extends T> accepts() {
		return this.target.accepts();
	}

	private Void run(final T first) {
		for (T object = first;;) {
			try {
				this.target.absorb(object);
			} catch (final Throwable t) {
				Report.exception("FLOW/POOL", "While passing on " + object, t);
			}
			final Queued<T> next = this.next();
			if (next == null) {
				return null;
			}
			object = next.object;
		}
	}

	/** @return the next object to run, null when none waits: then one less runs */
	private Queued<T> next() {
		final long now = Engine.fastTime();
		synchronized (this) {
			for (Queued<T> queued; (queued = this.queue.poll()) != null;) {
				if (now - queued.date <= this.timeout) {
					return queued;
				}
				Report.event("FLOW/POOL", "TIMEOUT", "dropped, waited " + (now - queued.date) + " ms: " + queued.object);
			}
			--this.running;
			return null;
		}
	}

	@Override
	public String toString() {
		return "[object PoolTarget(limit=" + this.limit + ", queue=" + this.capacity + ", target=" + this.target + ")]";
	}
}
