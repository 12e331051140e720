package ru.elteza.ae3.flow;

import java.util.ArrayDeque;
import java.util.Queue;

import ru.elteza.ae3.base.BaseMessage;

/** A source of the messages given to its front door, in the order given. */
public final class SourceBuffered implements ObjectSource<BaseMessage> {
	private final boolean single;

	private final Queue<BaseMessage> queue = new ArrayDeque<>();

	private boolean absorbed = false;

	private boolean taken = false;

	private final ObjectTarget<BaseMessage> frontDoor = new ObjectTarget<>() {
		@Override
		public boolean absorb(final BaseMessage message) {
			synchronized (SourceBuffered.this) {
				if (SourceBuffered.this.single && SourceBuffered.this.absorbed) {
					return false;
				}
				SourceBuffered.this.queue.add(message);
				SourceBuffered.this.absorbed = true;
				return !SourceBuffered.this.single;
			}
		}

		@Override
		public Class<? extends BaseMessage> accepts() {
			return BaseMessage.class;
		}

		@Override
		public String toString() {
			return "[object SourceBufferedFrontDoor]";
		}
	};

	/** @param single true when it takes one message only */
	public SourceBuffered(final boolean single) {
		this.single = single;
	}

	/** @return the target that gives the messages to this source */
	public ObjectTarget<BaseMessage> getFrontDoor() {
		return this.frontDoor;
	}

	/** @return true when a single message source has given its message */
	public synchronized boolean isExhausted() {
		return this.single && this.taken;
	}

	/** @return true when there is a message to take */
	public synchronized boolean isReady() {
		return !this.queue.isEmpty();
	}

	@Override
	public synchronized BaseMessage next() {
		final BaseMessage message = this.queue.poll();
		if (message != null) {
			this.taken = true;
		}
		return message;
	}

	@Override
	public String toString() {
		return "[object SourceBuffered(single=" + this.single + ")]";
	}
}
