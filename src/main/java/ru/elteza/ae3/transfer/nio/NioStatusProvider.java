/*
 * Reports status for the NIO layer: static getters expose socket buffer sizes and total byte
 * counts, and statusFill gathers global figures from the read and write processors, NioSocket and
 * each selector class. register adds one child provider per Processor to a static list that
 * childProviders hands out as a snapshot, so every instance shows the same children.
 */
package ru.elteza.ae3.transfer.nio;

import java.util.ArrayList;
import java.util.List;

import ru.elteza.ae3.status.StatusInfo;
import ru.elteza.ae3.status.StatusProvider;
import ru.elteza.ae3.status.StatusProviderFiller;

/**
 * @category status
 * @see StatusProvider
 */
public final class NioStatusProvider implements StatusProvider {

	private static final List<StatusProvider> children = new ArrayList<>();

	public static final long getSocketRxBuffer() {

		return ProcessorRead.READ_BUFFER_SIZE;
	}

	public static final long getSocketTxBuffer() {

		return ProcessorWrite.WRITE_BUFFER_SIZE;
	}

	public static final long getStatsTotalBytesReceived() {

		return NioSocket.getStatsTotalBytesReceived();
	}

	public static final long getStatsTotalBytesSent() {

		return NioSocket.getStatsTotalBytesSent();
	}

	static final void register(final Processor mx) {

		synchronized (NioStatusProvider.children) {
			// Names use the list size before adding, so the first Processor becomes "mx_0" / "MX
			// #0", the second "mx_1" / "MX #1".
			NioStatusProvider.children.add(new StatusProviderFiller("mx_" + NioStatusProvider.children.size(), "MX #"
					+ NioStatusProvider.children.size(), mx));
		}
	}

	@Override
	public StatusProvider[] childProviders() {

		synchronized (NioStatusProvider.children) {
			// The array is copied under the same lock as register, so callers get a stable
			// snapshot they may iterate while processors are still being added.
			return NioStatusProvider.children.toArray(new StatusProvider[NioStatusProvider.children.size()]);
		}
	}

	@Override
	public String statusDescription() {

		return "NIO";
	}

	@Override
	public void statusFill(final StatusInfo data) {

		// Each helper adds its own figures to the shared StatusInfo; the order here sets the order
		// the entries are filled.
		ProcessorRead.statusFill(data);
		ProcessorWrite.statusFill(data);
		NioSocket.statusFillGlobal(data);
		SelectorReadWrite.statusFillGlobal(data);
		SelectorAccept.statusFillGlobal(data);
		SelectorConnect.statusFillGlobal(data);
		SelectorReceive.statusFillGlobal(data);
	}

	@Override
	public String statusName() {

		return "nio";
	}
}
