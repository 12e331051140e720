/*
 * Placeholder entry that reserves a key in a Cache1Leaf while one thread runs the creator. Other
 * threads calling baseValue wait on its monitor until setResult or setFinally marks it done, or
 * until 30 seconds pass. It never reports itself invalid or enqueued and ignores setAccessed and
 * setInvalid, so lookups and removal by id leave it in place until its creator replaces or removes
 * it.
 */
package ru.elteza.ae3.cache;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3impl.time.CurrentTime;

final class Cache1Lock implements Entry<Entry<?>> {

	private static final long	TTL	= 60L * 60L * 1000L;

	private final String		keyLocal;

	private final String		keyExact;

	private final long			date;

	private volatile boolean	done	= false;

	private Entry<?>			result	= null;

	/**
	 * @param keyLocal
	 * @param keyExact
	 */
	Cache1Lock(final String keyLocal, final String keyExact) {

		this.keyLocal = keyLocal;
		this.keyExact = keyExact;
		this.date = CurrentTime.fastTime();
	}

	@Override
	public final Entry<?> baseValue() {

		{
			if (this.done) {
				return this.result;
			}
			synchronized (this) {
				if (this.done) {
					return this.result;
				}
				try {
					// Waits up to 30 seconds in total, recomputing the remaining time after each
					// wakeup so early or spurious wakeups do not extend the limit.
					long left = 30000L;
					long timeout = CurrentTime.fastTime() + left;
					while (left > 0L) {
						this.wait(left);
						if (this.done) {
							return this.result;
						}
						left = timeout - CurrentTime.fastTime();
					}
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new CacheWaitTimeoutException("Cache wait interrupted, keyLocal=" + this.keyLocal);
				}
			}
		}
		throw new CacheWaitTimeoutException(//
				"Cache wait timeout, keyLocal=" + this.keyLocal //
						+ ", keyExact=" + Format.Ecma.string(this.keyExact) //
						+ ", age=" + Format.Compact.toPeriod(Engine.fastTime() - this.date) //
						+ ", stillNull=" + (this.result == null) //
		);
	}

	@Override
	public final long getAccessed() {

		// The creation time serves as access time, so maintenance measures a lock's idleness from
		// its creation; it expires one hour later.
		return this.date;
	}

	@Override
	public final long getExpiration() {

		return this.date + Cache1Lock.TTL;
	}

	@Override
	public String getKey() {

		return this.keyExact;
	}

	@Override
	public boolean isEnqueued() {

		return false;
	}

	@Override
	public boolean isId(final String id) {

		return (this.keyLocal == id) || this.keyLocal.equals(id);
	}

	@Override
	public final boolean isInvalid() {

		return false;
	}

	@Override
	public final void setAccessed() {

		/**
		 * MUST NOT DO ANYTHING!!
		 */
	}

	/**
	 * Marks done without setting result, so waiters get null unless setResult ran first.
	 */
	final void setFinally() {

		if (this.done) {
			return;
		}
		synchronized (this) {
			if (this.done) {
				return;
			}
			this.done = true;
			this.notifyAll();
		}
	}

	@Override
	public final void setInvalid() {

		/**
		 * MUST NOT DO ANYTHING!!
		 */
	}

	final void setResult(final Entry<?> result) {

		// result is written before the volatile done flag, so a thread that sees done without the
		// monitor also sees the result.
		assert !this.done : "More than one setResult, it is likely an error in caller's algorithm";
		this.result = result;
		this.done = true;
		synchronized (this) {
			this.notifyAll();
		}
	}

	@Override
	public final String toString() {

		return this.getClass().getSimpleName() + //
				": id=" + this.keyExact //
				+ ", age=" + Format.Compact.toPeriod(CurrentTime.fastTime() - this.date) //
		;
	}
}
