/*
 * Tests that the engine starts on first use and that its basic services work: unique GUIDs, the
 * fast clock, jobs launched into a process, delayed tasks, service loops and the report receiver
 * printing to standard output. Each asynchronous test waits on a latch for at most five seconds,
 * so a job that never runs fails the test instead of hanging it.
 */
package ru.elteza.ae3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.act.ActService;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.report.Report;

public class EngineBootTest {
	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use
		Engine.createGuid();
	}

	@Test
	public void guidsAreUnique() {
		final Set<String> seen = new HashSet<>();
		for (int i = 0; i < 10000; ++i) {
			// HashSet.add returns false on a repeat, so any duplicate among the 10000 GUIDs fails
			// here.
			assertTrue(seen.add(Engine.createGuid()));
		}
	}

	@Test
	public void fastTimeMovesWithTheClock() throws InterruptedException {
		final long before = Engine.fastTime();
		Thread.sleep(350);
		final long after = Engine.fastTime();
		// After a 350 ms sleep the test asks for only 200 ms of progress, leaving 150 ms for
		// fastTime to lag; the next check keeps it within 250 ms of the system clock.
		assertTrue(after - before >= 200);
		assertTrue(Math.abs(System.currentTimeMillis() - after) < 250);
	}

	@Test
	public void launchRunsTheJobInItsProcess() throws InterruptedException {
		final ExecProcess process = Exec.createProcess(Exec.getRootProcess(), "job");
		final AtomicReference<ExecProcess> seen = new AtomicReference<>();
		final CountDownLatch done = new CountDownLatch(1);
		Act.launch(process, (final String argument) -> {
			// The process is read from inside the job, so the assertion below shows the job ran in
			// the process given to launch and not in the caller's.
			seen.set(Exec.currentProcess());
			done.countDown();
			return argument;
		}, "x");
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertSame(process, seen.get());
	}

	@Test
	public void laterRunsAfterItsDelay() throws InterruptedException {
		final long start = System.currentTimeMillis();
		final AtomicReference<Long> ranAt = new AtomicReference<>();
		final CountDownLatch done = new CountDownLatch(1);
		Act.later(null, () -> {
			ranAt.set(Long.valueOf(System.currentTimeMillis()));
			done.countDown();
		}, 300);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The bound is 290 rather than 300, which allows 10 ms of clock granularity between the
		// two readings of currentTimeMillis.
		assertTrue(ranAt.get().longValue() - start >= 290);
	}

	@Test
	public void serviceRunsUntilItStops() throws InterruptedException {
		final AtomicInteger loops = new AtomicInteger();
		final CountDownLatch stopped = new CountDownLatch(1);
		Act.launchService(Exec.getRootProcess(), new ActService() {
			@Override
			public boolean main() {
				// Calls 1 to 4 return true and call 5 returns false (5 < 5 fails), which the test
				// expects to end the loop and run stop with loops at exactly 5.
				return loops.incrementAndGet() < 5;
			}

			@Override
			public boolean start() {
				return true;
			}

			@Override
			public boolean stop() {
				stopped.countDown();
				return true;
			}

			@Override
			public boolean unhandledException(final Throwable t) {
				return false;
			}
		});
		assertTrue(stopped.await(5, TimeUnit.SECONDS));
		assertEquals(5, loops.get());
	}

	@Test
	public void receiverPrintsOneLinePerEvent() {
		final PrintStream out = System.out;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		// System.out is restored in finally, so a failing event does not leave later output going
		// into the buffer.
		try {
			assertTrue(Report.createReceiver("test.bus").event("OWNER", "SUBJECT", "the text"));
		} finally {
			System.setOut(out);
		}
		final String line = buffer.toString().trim();
		assertTrue(line, line.startsWith("test.bus: "));
		assertTrue(line, line.endsWith("OWNER SUBJECT: the text"));
		// The default level for this run is INFO, with debug mode off.
		assertEquals("INFO", Report.LEVEL_NAME);
		assertFalse(Report.MODE_DEBUG);
	}
}
