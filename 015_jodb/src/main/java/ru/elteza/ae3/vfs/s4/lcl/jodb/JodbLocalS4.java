package ru.elteza.ae3.vfs.s4.lcl.jodb;

import com.mobixess.jodb.core.JODB;
import com.mobixess.jodb.core.JODBSessionContainer;
import com.mobixess.jodb.query.api.ObjectSet;
import com.mobixess.jodb.soda.api.Query;

import java.io.File;
import java.util.Collection;
import java.util.function.Function;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.report.EventLevel;
import ru.elteza.ae3.vfs.TreeLinkType;
import ru.elteza.ae3.vfs.s4.StorageImplS4;
import ru.elteza.ae3.vfs.s4.common.RecImpl;
import ru.elteza.ae3.vfs.s4.common.RepairChecker;
import ru.elteza.ae3.vfs.s4.common.S4StoreType;
import ru.elteza.ae3.vfs.s4.driver.S4WorkerInterface;
import ru.elteza.ae3.vfs.s4.driver.S4WorkerTransaction;
import ru.elteza.ae3.vfs.s4.impl.S4TreeDriver;
import ru.elteza.ae3.vfs.s4.impl.S4TreeWorker;
import ru.elteza.util.BasicQueue;

public class JodbLocalS4 implements
		S4TreeDriver<RecItem, RecRefA, RecItem>,
		S4TreeWorker<RecItem, RecRefA, RecItem>,
		S4WorkerTransaction<RecItem, RecRefA, RecItem> {

	private static boolean USE_QBE = false;
	private static boolean DEFRAGMENT = false;
	private static final int COMMIT_FORCE_COUNT = 30000;

	private JODBSessionContainer container;
	private boolean active = false;

	private S4StoreType instanceType;

	private File databaseFile;

	private int commitCounter = JodbLocalS4.COMMIT_FORCE_COUNT;

	private final RecItem recItemQbe;

	private final RecTail recTailQbe;

	private final RecRefA recTreeQbe;

	/**
	 * @category constructor
	 */
	public JodbLocalS4() {

		this.recItemQbe = JodbLocalS4.USE_QBE
				? new RecItem()
				: null;
		this.recTailQbe = JodbLocalS4.USE_QBE
				? new RecTail()
				: null;
		this.recTreeQbe = JodbLocalS4.USE_QBE
				? new RecRefA()
				: null;
	}

	@Override
	public void cancel() throws Exception {

		// nothing to roll back
	}

	private boolean checkReferenced(final Guid guid) throws Exception {

		final Query query = this.container.query();
		query.constrain(RecRefS.class);
		query.descend("target").constrain(guid);
		query.descend("usage").constrain(Boolean.TRUE);
		return !query.execute().isEmpty();
	}

	@Override
	public void commit() throws Exception {

		// commits are driven by commitHighLevel / commitLowLevel
	}

	@Override
	public void commitHighLevel() throws Exception {

		if (this.commitCounter != JodbLocalS4.COMMIT_FORCE_COUNT) {
			this.commitCounter = JodbLocalS4.COMMIT_FORCE_COUNT;
			this.container.commit();
		}
	}

	@Override
	public void commitLowLevel() throws Exception {

		if (this.commitCounter <= 0) {
			this.commitCounter = JodbLocalS4.COMMIT_FORCE_COUNT;
			this.container.commit();
		}
	}

	@Override
	public RecItem createBinary(final Guid guid, final short scheduleBits, final TransferCopier tail) throws Exception {

		final RecItem result = new RecItem();
		result.guid = guid;
		result.azimuth = guid.hashCode();
		result.scheduleBits = scheduleBits;
		this.container.set(result);
		this.commitCounter--;
		if (tail != null) {
			final RecTail tailObject = new RecTail();
			tailObject.azimuth = result.azimuth;
			tailObject.parent = result;
			tailObject.bytes = tail.nextDirectArray();
			this.container.set(tailObject);
			this.commitCounter -= 1 + tailObject.bytes.length / 25;
		}
		return result;
	}

	@Override
	public RepairChecker createCheckContext(final BaseObject properties) {

		return new RepairChecker() {

			@Override
			public boolean next() {

				return false;
			}
		};
	}

	@Override
	public RecItem createCollection(
			final Guid guid,
			final short scheduleBits,
			final Collection<RecRefA> tree) throws Exception {

		final RecItem result = new RecItem();
		result.guid = guid;
		result.azimuth = guid.hashCode();
		result.scheduleBits = scheduleBits;
		this.container.set(result);
		this.commitCounter--;
		if (tree != null) {
			for (final RecRefA reference : tree) {
				reference.azimuth = result.azimuth;
				reference.source = result;
				this.container.set(reference);
				this.commitCounter--;
			}
		}
		return result;
	}

	/**
	 * @return this
	 */
	@Override
	public S4WorkerInterface<RecItem, RecRefA, RecItem> createGlobalCommonTransaction() {

		return this;
	}

	/**
	 * @return this
	 */
	@Override
	public S4WorkerTransaction<RecItem, RecRefA, RecItem> createNewWorkerTransaction() {

		return this;
	}

	@Override
	public RecItem createRecordTemplate() {

		return new RecItem();
	}

	@Override
	public RecRefA createReferenceTemplate() {

		return new RecRefA();
	}

	@Override
	public RecRefA createReferenceTemplate(final Guid key, final TreeLinkType mode, final Guid target) {

		final boolean search = mode.allowsSearchIndexing();
		final boolean usage = mode.blocksGarbageCollection();
		if (search || usage) {
			return new RecRefS(key, mode, target, search, usage);
		}
		return new RecRefA(key, mode, target);
	}

	/**
	 * @return this
	 */
	@Override
	public S4TreeWorker<RecItem, RecRefA, RecItem> createWorker() {

		return this;
	}

	@Override
	public void doDefineRecord(final RecItem record) throws Exception {

		/**
		 * NOTE: not needed for our implementation.
		 */
	}

	@Override
	public void doDropRecord(final RecItem record) throws Exception {

		// nothing to do
	}

	@Override
	public void doLinkDelete(final RecItem record, final Guid key, final TreeLinkType mode, final long modified)
			throws Exception {

		this.doLinkSet(record, key, mode, modified, null);
	}

	@Override
	public void doLinkMoveRename(
			final RecItem record,
			final RecItem newRecord,
			final Guid key,
			final Guid newKey,
			final TreeLinkType mode,
			final long modified,
			final Guid value) throws Exception {

		// nothing to do
	}

	@Override
	public void doLinkRename(
			final RecItem record,
			final Guid key,
			final Guid newKey,
			final TreeLinkType mode,
			final long modified,
			final Guid value) throws Exception {

		// nothing to do
	}

	@Override
	public void doLinkSet(
			final RecItem record,
			final Guid key,
			final TreeLinkType mode,
			final long modified,
			final Guid value) throws Exception {

		// nothing to do
	}

	@Override
	public String getKey() {

		return "jodb";
	}

	@Override
	public int readCheckReferenced(
			final BasicQueue<RecItem> pendingRecords,
			final BasicQueue<RecItem> targetReferenced,
			final BasicQueue<RecItem> targetUnreferenced) throws Exception {

		int count = 0;
		for (RecItem record; (record = pendingRecords.pollFirst()) != null;) {
			(this.checkReferenced(record.guid)
					? targetReferenced
					: targetUnreferenced).offerLast(record);
			++count;
		}
		return count;
	}

	@Override
	public int readContainerContentsRange(
			final Function<RecRefA, ?> target,
			final RecItem record,
			final Guid keyStart,
			final Guid keyStop,
			final int limit,
			final boolean backwards) throws Exception {

		int left = limit;
		final Query query = this.container.query();
		query.descend("source").constrain(record);
		if (backwards) {
			if (keyStart != null) {
				query.descend("key").constrain(keyStart).not().greater();
			}
			if (keyStop != null) {
				query.descend("key").constrain(keyStop).greater();
			}
			query.orderDescending();
		} else {
			if (keyStart != null) {
				query.descend("key").constrain(keyStart).not().smaller();
			}
			if (keyStop != null) {
				query.descend("key").constrain(keyStop).smaller();
			}
		}
		final ObjectSet<RecRefA> result = Convert.Any.toAny(query.execute());
		while (result.hasNext() && --left != 0) {
			target.apply(result.next());
		}
		return limit - left;
	}

	@Override
	public RecRefA readContainerElement(final RecItem record, final Guid key) throws Exception {

		final Query query = this.container.query();
		query.descend("source").constrain(record);
		query.descend("key").constrain(key);
		final ObjectSet<RecRefA> result = Convert.Any.toAny(query.execute());
		if (result.hasNext()) {
			if (result.size() > 1) {
				StorageImplS4.log(
						EventLevel.WARNING,
						"DB4O",
						"WARNING",
						"More than 1 (" + result.size() + ") records found for key='" + key + "'" + ", guid=" + record.guid.toName());
			}
			return result.next();
		}
		return null;
	}

	@Override
	public RecItem readRecord(final Guid guid) throws Exception {

		this.commitHighLevel();
		final RecItem qbe = new RecItem();
		qbe.azimuth = guid.hashCode();
		qbe.guid = guid;
		final ObjectSet<RecItem> result = Convert.Any.toAny(this.container.get(qbe));
		if (result.hasNext()) {
			if (result.size() > 1) {
				StorageImplS4.log(
						EventLevel.WARNING,
						"DB4O",
						"WARNING",
						"More than 1 (" + result.size() + ") records found for guid=" + guid.toName());
			}
			return result.next();
		}
		return null;
	}

	@Override
	public byte[] readRecordTail(final RecItem record) throws Exception {

		this.commitHighLevel();
		final Query query = this.container.query();
		query.descend("parent").constrain(record);
		final ObjectSet<RecTail> result = Convert.Any.toAny(query.execute());
		if (result.hasNext()) {
			if (result.size() > 1) {
				StorageImplS4.log(
						EventLevel.WARNING,
						"DB4O",
						"WARNING",
						"More than 1 (" + result.size() + ") records found for guid=" + record.guid.toName());
			}
			return result.next().bytes;
		}
		return null;
	}

	@Override
	public void reset() {

		// nothing to reset
	}

	@Override
	public int searchBetween(
			final Function<RecItem, ?> target,
			final Guid keyStart,
			final Guid keyStop,
			final Guid key,
			final int limit) throws Exception {

		throw new Error("Unresolved compilation problem: \n\tThis method must return a result of type int\n");
	}

	@Override
	public int searchEquals(final Collection<RecItem> target, final Guid key, final Guid value, final int limit)
			throws Exception {

		throw new Error("Unresolved compilation problem: \n\tThis method must return a result of type int\n");
	}

	public void searchScheduled(final Function<RecItem, ?> target, final short scheduleBits, final int limit)
			throws Exception {

		throw new Error("Unresolved compilation problem: \n\tThe method searchScheduled(Function<RecItem,?>, short, int) of type JodbLocalS4 must override or implement a supertype method\n");
	}

	@Override
	public void setup(final S4StoreType type) {

		this.instanceType = type;
		this.databaseFile = new File(
				new File(
						new File(Engine.PATH_PRIVATE, "data"),
						"jodb-" + type.toString()),
				"jodb.db");
	}

	@Override
	public void start() throws Exception {

		this.databaseFile.getParentFile().mkdirs();
		this.container = (JODBSessionContainer) JODB.open(this.databaseFile);
		this.container.configureIndex(RecImpl.class, "scheduleBits", true);
		this.container.configureIndex(RecItem.class, "azimuth", true);
		this.container.configureIndex(RecTail.class, "azimuth", true);
		this.container.configureIndex(RecRefA.class, "azimuth", true);
		this.container.configureIndex(RecRefA.class, "keyCode", true);
		this.container.configureIndex(RecRefS.class, "targetAzimuth", true);
		this.container.configureIndex(RecRefS.class, "search", true);
		this.container.configureIndex(RecRefS.class, "usage", true);
		this.active = true;
	}

	@Override
	public void stop() throws Exception {

		this.active = false;
		if (this.container != null) {
			this.container.close();
			this.container = null;
		}
	}

	@Override
	public long storageCalculate() throws Exception {

		return this.databaseFile.length();
	}

	@Override
	public void storageTruncate() throws Exception {

		if (!this.instanceType.allowTruncate()) {
			throw new IllegalStateException("Storage type prohibits truncation of storage!");
		}
		this.databaseFile.delete();
	}
}
