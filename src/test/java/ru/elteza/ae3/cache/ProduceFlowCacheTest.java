/*
 * Tests factory lookup by variety and class, a pooled target that limits running and queued jobs,
 * an L1 cache with put, remove, create-once and expiry, and the file report receiver. Cache names
 * and the log bus carry a fresh GUID, so runs do not share them.
 */
package ru.elteza.ae3.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.flow.ObjectTarget;
import ru.elteza.ae3.flow.pooling.TargetNormal;
import ru.elteza.ae3.produce.Produce;
import ru.elteza.ae3.report.ReportReceiver;

public class ProduceFlowCacheTest {
	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use
		Engine.createGuid();
	}

	@Test
	public void produceFindsTheFactoryByVarietyAndClasses() {
		final ReportReceiver receiver = Produce.produce("logger", null, "produced.bus", ReportReceiver.class);
		assertNotNull(receiver);
		assertTrue(receiver.event("OWNER", "SUBJECT", "made by Produce"));
		// Produce gives null rather than throwing, both for an unknown variety and when that
		// variety has no factory for the requested class.
		assertNull("no such variety", Produce.produce("no-such-variety", null, "x", ReportReceiver.class));
		assertNull("no factory makes this class", Produce.produce("logger", null, "x", Integer.class));
	}

	@Test
	public void poolRunsAtMostItsLimitAndQueuesAtMostItsQueue() throws InterruptedException {
		final AtomicInteger running = new AtomicInteger();
		final AtomicInteger most = new AtomicInteger();
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(5);
		final TargetNormal<String> pool = new TargetNormal<>(new ObjectTarget<String>() {
			@Override
			public boolean absorb(final String object) {
				// Each job blocks on the release latch, so the running count climbs to whatever
				// the pool allows and most keeps the highest value seen.
				most.accumulateAndGet(running.incrementAndGet(), Math::max);
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (final InterruptedException e) {
					return false;
				}
				running.decrementAndGet();
				done.countDown();
				return true;
			}

			@Override
			public Class<? extends String> accepts() {
				return String.class;
			}
		}, 2, 3, 60000L);
		for (int i = 0; i < 5; ++i) {
			// With a limit of 2 and a queue of 3, all five jobs are accepted: two run and three
			// wait.
			assertTrue(pool.absorb("job " + i));
		}
		// The pause lets the first two jobs start before the sixth call, which must find the queue
		// full.
		Thread.sleep(200);
		assertFalse("the queue is full", pool.absorb("one too many"));
		release.countDown();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Had a third job run at the same time, most would be 3.
		assertEquals(2, most.get());
	}

	@Test
	public void cacheKeepsRemovesAndCreatesOncePerKey() throws InterruptedException {
		final CacheL1<Object> cache = Cache.createL1("test-" + Engine.createGuid(), CacheType.NORMAL_JAVA_SOFT);
		final Object value = new Object();
		cache.put("k", value, 60000L);
		assertSame(value, cache.get("k"));
		assertTrue(cache.remove("k"));
		assertNull(cache.get("k"));

		final AtomicInteger created = new AtomicInteger();
		final Object[] seen = new Object[8];
		final Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; ++i) {
			final int index = i;
			// Eight threads ask for one key at once while the creator sleeps 100 ms, so the calls
			// overlap; created must end at 1 and every thread must see the one result.
			threads[i] = new Thread(() -> seen[index] = cache.getCreate("shared", null, "shared", new CreationHandlerObject<Object, Object>() {
				@Override
				public Object create(final Object attachment, final String key) throws Exception {
					created.incrementAndGet();
					Thread.sleep(100);
					return "made once";
				}

				@Override
				public long getTTL() {
					return 60000L;
				}
			}));
			threads[i].start();
		}
		for (final Thread thread : threads) {
			thread.join(10000);
		}
		assertEquals(1, created.get());
		for (final Object object : seen) {
			assertEquals("made once", object);
		}
	}

	@Test
	public void cacheDropsEntriesPastTheirTimeOnItsMaintenance() throws InterruptedException {
		final CacheL1<Object> cache = Cache.createL1("expiry-" + Engine.createGuid(), CacheType.NORMAL_JAVA_SOFT);
		cache.put("short", "value", 500L);
		cache.put("long", "value", 600000L);
		final long end = System.currentTimeMillis() + 60000L;
		// Removal waits for the cache's maintenance, so the test polls every 500 ms for up to 60 s
		// instead of sleeping once.
		while (cache.get("short") != null && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
		assertNull(cache.get("short"));
		// The entry with a ten-minute life must still be there.
		assertEquals("value", cache.get("long"));
	}

	@Test
	public void filesReceiverWritesALogFileOfItsBus() throws Exception {
		final String bus = "test-" + Engine.createGuid();
		final ru.elteza.ae3.report.files.ImplementReportFiles files = new ru.elteza.ae3.report.files.ImplementReportFiles();
		files.start();
		assertTrue(files.createReciever(bus).event("OWNER", "SUBJECT", "to the file"));
		// The receiver writes to a file in PATH_LOGS named after the bus with '.log' appended.
		final String log = java.nio.file.Files.readString(new java.io.File(Engine.PATH_LOGS, bus + ".log").toPath());
		assertTrue(log, log.contains("OWNER SUBJECT: to the file"));
	}
}
