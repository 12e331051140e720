package ru.elteza.ae3.transfer.nio;

import ru.elteza.ae3.binary.TransferDescription;
import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.stat.UnfairIdentityDetector;

/** Listens on a port and gives each connection accepted as a non-blocking {@link TransferSocket}. */
public final class SourceTransferSocket extends SocketListenRecord<TransferSocket> {

	SourceTransferSocket(final int port, final String host, final boolean fair, final TransferDescription trafficClass) {

		super(port, host);
		// fair: a peer connecting more than 50 times in 10 seconds gets its sockets 4 seconds late
		final UnfairIdentityDetector<String> detector = fair
			? new UnfairIdentityDetector<>(50, 10_000L)
			: null;
		this.listen(Report.MODE_DEBUG
			? new FunctionTransferSocketDebug(this, detector, trafficClass)
			: new FunctionTransferSocketNormal(this, detector, trafficClass));
	}
}
