package ru.elteza.ae3.flow.fastreply;

import ru.elteza.ae3.flow.ObjectTarget;
import ru.elteza.ae3.serve.ServeRequest;

/** Gives requests to a target unless they are answered at once. */
public final class TargetFastReply implements ObjectTarget<ServeRequest> {
	/** Answers a request at once when it can. No request is known to be answered so: the code
	 * that uses this names no such request.
	 *
	 * @param query the request
	 * @return true when answered */
	public static boolean fastReplyHandle(final ServeRequest query) {
		return false;
	}

	private final ObjectTarget<ServeRequest> target;

	/** @param target where the requests not answered at once go */
	public TargetFastReply(final ObjectTarget<ServeRequest> target) {
		this.target = target;
	}

	@Override
	public boolean absorb(final ServeRequest query) {
		return TargetFastReply.fastReplyHandle(query) || this.target.absorb(query);
	}

	@Override
	public Class<? extends ServeRequest> accepts() {
		return ServeRequest.class;
	}

	@Override
	public String toString() {
		return "[object TargetFastReply(" + this.target + ")]";
	}
}
