/*
 * Static accessors for process, host, memory and CPU figures of the running JVM, read from
 * ProcessHandle, InetAddress and the platform MXBeans. The process handle and beans are fetched
 * once at class load and shared by every call, so each getter only reads current values. Only
 * getOsCpuUsage and the two memory-size methods derive a figure; the rest pass a value or bean
 * through.
 */
package ru.elteza.ae3.internal.stats;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DefaultCountersHelper {

	static private final ProcessHandle PROCESS_HANDLE = ProcessHandle.current();
	
	static private final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();

	static private final RuntimeMXBean RUNTIME_MX_BEAN = ManagementFactory.getRuntimeMXBean();

	static private final MemoryMXBean MEMORY_MX_BEAN = ManagementFactory
			.getMemoryMXBean();

	static private final OperatingSystemMXBean OPERATING_SYSTEM_MX_BEAN = ManagementFactory.getOperatingSystemMXBean();

	public static String getOsCommandLine() {

		// Returns null when the platform does not report a command line for this process.
		return DefaultCountersHelper.PROCESS_HANDLE.info().commandLine().orElse(null);
	}

	public static double getOsCpuLA0() {

		// This is the system load average over the last minute; the platform bean returns a
		// negative value when it cannot supply one.
		return DefaultCountersHelper.OPERATING_SYSTEM_MX_BEAN.getSystemLoadAverage();
	}

	/** Load average per available processor, capped at 1.0. */
	public static double getOsCpuUsage() {

		final OperatingSystemMXBean osBean = DefaultCountersHelper.OPERATING_SYSTEM_MX_BEAN;
		// Example: a load of 6.0 on 4 processors gives 1.5, which is capped to 1.0, and a load of
		// 2.0 gives 0.5. An unavailable (negative) load average stays negative, because only the
		// upper bound is capped.
		return Math.min(1.0D, 1.0D * osBean.getSystemLoadAverage() / osBean.getAvailableProcessors());
	}

	public static String getOsHostName() {

		try {
			// A failed local host lookup yields null instead of an exception.
			return InetAddress.getLocalHost().getHostName();
		} catch (final UnknownHostException e) {
			return null;
		}
	}

	public static long getOsPid() {

		return DefaultCountersHelper.PROCESS_HANDLE.pid();
	}
	
	public static long getVmMaxHeapMemory() {

		final MemoryMXBean memoryBean = DefaultCountersHelper.MEMORY_MX_BEAN;
		final MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
		// MemoryUsage.getMax() is -1 when no maximum is defined, so taking the larger value falls
		// back to the committed size in that case.
		return Math.max(heapUsage.getMax(), heapUsage.getCommitted());
	}

	public static long getVmMaxNonHeapMemory() {

		final MemoryUsage nonHeapUsage = DefaultCountersHelper.MEMORY_MX_BEAN.getNonHeapMemoryUsage();
		// The same rule as the heap figure: the committed size is used when the maximum is
		// undefined or smaller.
		return Math.max(nonHeapUsage.getMax(), nonHeapUsage.getCommitted());
	}

	public static MemoryMXBean getVmMemoryBean() {

		return DefaultCountersHelper.MEMORY_MX_BEAN;
	}

	public static RuntimeMXBean getVmRuntimeBean() {

		return DefaultCountersHelper.RUNTIME_MX_BEAN;
	}

	public static OperatingSystemMXBean getVmSystemBean() {

		return DefaultCountersHelper.OPERATING_SYSTEM_MX_BEAN;
	}

	public static ThreadMXBean getVmThreadBean() {

		return DefaultCountersHelper.THREAD_MX_BEAN;
	}
}
