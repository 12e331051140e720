package ru.elteza.ae3.transfer.nio;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.binary.TransferDescription;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.report.ReportReceiver;
import ru.elteza.ae3.status.StatusRegistry;

/** The settings and shared parts of the non-blocking sockets. Settings:
 * ru.elteza.ae3.properties.nio.wildcard (the address to bind to when none is given, empty for all
 * addresses of this machine) and ru.elteza.ae3.properties.nio.shift_port (ports below 5000 are
 * moved to port % 1000 + this, 0 for no shift). */
final class NioPack {

	/** A traffic class with a priority and a per-socket rate limit and no shared limit. */
	private static final class Traffic implements TransferDescription {

		private final String name;

		private final int priority;

		private final int peerLimit;

		Traffic(final String name, final int priority, final int peerLimit) {

			this.name = name;
			this.priority = priority;
			this.peerLimit = peerLimit;
		}

		@Override
		public int getNetReadByteRateLimit() {

			return this.peerLimit;
		}

		@Override
		public int getNetReadByteRateLimitLeft(final long time) {

			return 0;
		}

		@Override
		public int getNetWriteByteRateLimit() {

			return this.peerLimit;
		}

		@Override
		public int getNetWriteByteRateLimitLeft(final long time) {

			return 0;
		}

		@Override
		public int getPriority() {

			return this.priority;
		}

		@Override
		public void statsNetRead(final int bytes) {

			// no shared limit to count against
		}

		@Override
		public void statsNetWritten(final int bytes) {

			// no shared limit to count against
		}

		@Override
		public String toString() {

			return this.name + "(" + this.priority + ")";
		}
	}

	/** The process the sockets' jobs and services run in. */
	static final ExecProcess CTX = Exec.createProcess(Exec.getRootProcess(), "ae3.nio");

	static final ReportReceiver LOG = Report.createReceiver("ae3.nio");

	/** The number of processors, a power of two. */
	static final int MX_COUNT = Integer.highestOneBit(Math.min(4, Engine.PARALLELISM));

	/** Traffic classes by priority, 0 (writes delayed) to 3, without rate limits. */
	static final TransferDescription[] TRAFFIC_CLASSES = {
			new Traffic("NIO-0", 0, 0), //
			new Traffic("NIO-1", 1, 0), //
			new Traffic("NIO-2", 2, 0), //
			new Traffic("NIO-3", 3, 0), //
	};

	/** 16 KiB a second each way for each socket. */
	static final TransferDescription TRAFFIC_PEER_16K = new Traffic("NIO-PEER-16K", 1, 16 * 1024);

	/** 32 KiB a second each way for each socket. */
	static final TransferDescription TRAFFIC_PEER_32K = new Traffic("NIO-PEER-32K", 1, 32 * 1024);

	/** 64 KiB a second each way for each socket. */
	static final TransferDescription TRAFFIC_PEER_64K = new Traffic("NIO-PEER-64K", 1, 64 * 1024);

	static final String WILDCARD_ADDRESS = System.getProperty("ru.elteza.ae3.properties.nio.wildcard", "").trim();

	static final int SHIFT_PORT = Integer.getInteger("ru.elteza.ae3.properties.nio.shift_port", 0).intValue();

	static {
		StatusRegistry.ROOT_REGISTRY.register(new NioStatusProvider());
	}

	private NioPack() {

		// static
	}
}
