/*
 * Tests a mixed set of engine parts: task managers of six kinds from one factory, the shutdown
 * that stops them, a remote-service state query taken through text and bytes, plist output of an
 * object, and a JSON file supplier laid over defaults. The class-level boot method starts the
 * engine before any test runs. The manager test talks to the Recorder worker only through
 * Recorder's two static fields. The latch must be set before the first submit, because execute
 * counts it down.
 */
package ru.elteza.ae3.e4.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;
import ru.elteza.ae3.state.RemoteServiceStateQuery;
import ru.elteza.ae3.util.fn.SupplierVfsFileJsonToMapCached;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.Storage;
import ru.elteza.ae3.vfs.TreeLinkType;
import ru.elteza.plist.Plist;

public class RemainingPartsTest {
	/** A task: a number. */
	static final class Job implements Task<Void> {
		/**
		 * The value the worker copies into DONE, so the test can count finished jobs.
		 */
		final int number;

		Job(final int number) {
			this.number = number;
		}
	}

	/** A worker that records what it ran. */
	static final class Recorder implements Worker<Job> {
		/**
		 * Static, so the test can see every Recorder the managers create, whichever worker ran a
		 * job. It is a thread-safe list because managers run jobs on their own threads.
		 */
		static final List<Integer> DONE = new CopyOnWriteArrayList<>();

		/**
		 * Not final: the test assigns it before submitting any job. Execute calls countDown on it,
		 * so a job run while it is unset would throw NullPointerException.
		 */
		static CountDownLatch latch;

		@Override
		public void execute(final Job task) {
			Recorder.DONE.add(Integer.valueOf(task.number));
			Recorder.latch.countDown();
		}
	}

	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use
		Engine.createGuid();
	}

	@Test
	public void everyKindOfManagerRunsItsTasksAndShutdownStopsThem() throws InterruptedException {
		final List<Recorder> recycled = new CopyOnWriteArrayList<>();
		// Each worker the managers ask for is a new Recorder made through the constructor
		// reference.
		final ObjectSource<Recorder> source = Recorder::new;
		// Takes back every worker a manager hands over. Absorb reports the result of the list add,
		// which for this list is true.
		final ObjectTarget<Recorder> recycler = new ObjectTarget<>() {
			@Override
			public boolean absorb(final Recorder worker) {
				return recycled.add(worker);
			}

			@Override
			public Class<? extends Recorder> accepts() {
				return Recorder.class;
			}
		};
		final List<ManagerService<Job>> managers = List.of(
				Manager.Factory.createSingleThreadManager("single", source, recycler),
				Manager.Factory.createWorkerPoolManager("pool", 3, source, recycler),
				Manager.Factory.createParallelManager("parallel", source, recycler),
				Manager.Factory.createUniworkerInlineManager("inline", source, recycler),
				Manager.Factory.createUniworkerParallelManager("uniworker", source, recycler),
				Manager.Factory.createWorkerStickyManager("sticky", 2, source, recycler));
		// Six managers times four jobs gives 24 count-downs, so await returns true only after 24
		// executions.
		Recorder.latch = new CountDownLatch(managers.size() * 4);
		for (final ManagerService<Job> manager : managers) {
			for (int i = 0; i < 4; ++i) {
				manager.submit(new Job(i));
			}
		}
		assertTrue(Recorder.latch.await(10, TimeUnit.SECONDS));
		// The latch only proves at least 24 runs. Checking equality here also catches any extra
		// run that finished by this point.
		assertEquals(managers.size() * 4, Recorder.DONE.size());

		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends each printed line to the buffer at once. The finally block puts the real
		// stream back even if shutdown throws.
		System.setOut(new PrintStream(printed, true));
		try {
			SystemShutdown.onSystemShutdown();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("Stopping manager"));
		try {
			// The single-thread manager, now stopped, must refuse a new job with
			// IllegalStateException.
			managers.get(0).submit(new Job(9));
			fail("a stopped manager takes no tasks");
		} catch (final IllegalStateException e) {
			// stopped
		}
	}

	@Test
	public void remoteServiceStateItemsEncodeAndDecode() {
		final RemoteServiceStateQuery query = RemoteServiceStateQuery.parseQueryFromString("4005;2001;1003:hello");
		final byte[] buffer = new byte[64];
		// The returned length limits the wrap on the next line, so the unused tail of the 64-byte
		// buffer is never parsed.
		final int length = query.formatToBuffer(buffer, 0, 64);
		assertEquals("4005;2001;1003:hello", RemoteServiceStateQuery.parseQueryFromBuffer(ByteBuffer.wrap(buffer, 0, length)).formatAsTextString());
		// The query without the text item formats to exactly 4 bytes, so a 4-byte buffer is
		// enough.
		assertEquals(4, RemoteServiceStateQuery.parseQueryFromString("4005;2001").formatToBuffer(new byte[4], 0, 4));
	}

	@Test
	public void plistWritesAnObject() throws IOException {
		final BaseNativeObject object = BaseObject.createObject();
		object.baseDefine("s", "a<b");
		object.baseDefine("n", Base.forInteger(5));
		final String plist = Plist.toPlistSource(new StringBuilder(), object, 0, -1).toString();
		// The '<' in the string value must come out escaped.
		assertTrue(plist, plist.contains("<string>a&lt;b</string>"));
		assertTrue(plist, plist.contains("\"n\":5"));
	}

	@Test
	public void jsonFileSupplierMergesTheFileWithItsDefaults() {
		// The GUID in the name gives each run a new file, so no earlier content or cached result
		// gets in the way.
		final Entry file = Storage.getRelative(null, "/settings-" + Engine.createGuid() + ".json", TreeLinkType.PUBLIC);
		file.doSetText("{\"from\": \"file\", \"both\": \"file\"}");
		final BaseNativeObject defaults = BaseObject.createObject();
		defaults.baseDefine("both", "defaults");
		defaults.baseDefine("only", "defaults");
		final SupplierVfsFileJsonToMapCached supplier = new SupplierVfsFileJsonToMapCached(file);
		supplier.setDefaults(defaults);
		final BaseObject settings = supplier.get();
		// Where a key is in both the file and the defaults, the file's value wins. Keys found only
		// in the defaults still appear.
		assertEquals("file", Base.getString(settings, "from", null));
		assertEquals("file", Base.getString(settings, "both", null));
		assertEquals("defaults", Base.getString(settings, "only", null));
		// A second get must return the very same object.
		assertSame("cached", settings, supplier.get());
	}
}
