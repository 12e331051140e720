/*
 * Stores tree records, their byte tails and their links in one JODB database file, and serves as
 * its own driver, worker and transaction, since every create method returns this object. setup
 * must run before start, which creates the folder, opens the file and sets up indexes; stop closes
 * the container. Writes go straight into the shared container and lower commitCounter.
 * commitLowLevel commits once that budget is used up, while commitHighLevel commits whenever
 * anything was written since the last commit; readRecord and readRecordTail call it first. Links
 * are found by source record and key, and RecRefS links also carry the search and usage flags that
 * searches and reference checks filter on.
 */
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

	/**
	 * While false, the three template fields stay null and readRecord builds a fresh template on
	 * each call.
	 */
	private static boolean USE_QBE = false;
	private static boolean DEFRAGMENT = false;
	/**
	 * Write budget between forced commits. When commitCounter equals this value, nothing has been
	 * written since the last commit.
	 */
	private static final int COMMIT_FORCE_COUNT = 30000;

	private JODBSessionContainer container;
	private boolean active = false;

	private S4StoreType instanceType;

	private File databaseFile;

	/**
	 * Starts at the full budget. Each set or delete takes at least one unit, and a stored tail
	 * also takes one unit per 25 bytes.
	 */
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

	/**
	 * True when at least one RecRefS link with the usage flag set points at the guid.
	 * createReferenceTemplate sets that flag for link modes that block garbage collection.
	 */
	private boolean checkReferenced(final Guid guid) throws Exception {

		final Query query = this.container.query();
		query.constrain(RecRefS.class);
		query.descend("value").constrain(guid);
		query.descend("usage").constrain(Boolean.TRUE);
		return !query.execute().isEmpty();
	}

	@Override
	public void commit() throws Exception {

		// commits are driven by commitHighLevel / commitLowLevel
	}

	@Override
	public void commitHighLevel() throws Exception {

		// A counter still at the full budget means there were no writes, so the commit is skipped.
		if (this.commitCounter != JodbLocalS4.COMMIT_FORCE_COUNT) {
			this.commitCounter = JodbLocalS4.COMMIT_FORCE_COUNT;
			this.container.commit();
		}
	}

	@Override
	public void commitLowLevel() throws Exception {

		// Example: 30000 one-unit writes bring the counter from 30000 to 0, and this commit fires.
		// Large tails use up the budget sooner.
		if (this.commitCounter <= 0) {
			this.commitCounter = JodbLocalS4.COMMIT_FORCE_COUNT;
			this.container.commit();
		}
	}

	@Override
	public void arsRecordUpsert(final RecItem result) throws Exception {

		// azimuth is the indexed hash of the guid. Tails and links copy it, and readRecord matches
		// on it.
		result.azimuth = result.guid.hashCode();
		this.container.set(result);
		this.commitCounter--;
		if (result.getAttachment() instanceof TransferCopier) {
			final TransferCopier tail = (TransferCopier) result.getAttachment();
			// Old tails of this record are deleted before the new one is stored, so an upsert
			// replaces the tail rather than adding a second one.
			final Query query = this.container.query();
			query.descend("parent").constrain(result);
			final ObjectSet<RecTail> existing = Convert.Any.toAny(query.execute());
			while (existing.hasNext()) {
				this.container.delete(existing.next());
				this.commitCounter--;
			}
			final RecTail tailObject = new RecTail();
			tailObject.azimuth = result.azimuth;
			tailObject.parent = result;
			tailObject.bytes = tail.nextDirectArray();
			this.container.set(tailObject);
			// Cost grows with size: a 1000-byte tail takes 1 + 1000 / 25 = 41 units from the
			// counter.
			this.commitCounter -= 1 + tailObject.bytes.length / 25;
		}
		// A collection attachment is treated as this record's links. Each one gets the record's
		// azimuth and is bound to it through source.
		if (result.getAttachment() instanceof Collection) {
			for (final RecRefA reference : Convert.Any.<Collection<RecRefA>> toAny(result.getAttachment())) {
				reference.azimuth = result.azimuth;
				reference.source = result;
				this.container.set(reference);
				this.commitCounter--;
			}
		}
	}

	@Override
	public RepairChecker createCheckContext(final BaseObject properties) {

		// next returns false at once, so a check run with this context visits nothing.
		return new RepairChecker() {

			@Override
			public boolean next() {

				return false;
			}
		};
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

	/**
	 * Links whose mode allows search indexing or blocks garbage collection become RecRefS, so
	 * those flags and the target hash can be queried. All other links stay plain RecRefA.
	 */
	RecRefA createReferenceTemplate(final Guid key, final TreeLinkType mode, final Guid target) {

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
	public void arsRecordDelete(final RecItem record) throws Exception {

		// The record goes first, then every tail whose parent is this record. The counter drops by
		// one however many tails were removed.
		this.container.delete(record);
		final Query query = this.container.query();
		query.descend("parent").constrain(record);
		final ObjectSet<RecTail> result = Convert.Any.toAny(query.execute());
		while (result.hasNext()) {
			this.container.delete(result.next());
		}
		this.commitCounter--;
	}

	@Override
	public void arsLinkDelete(final RecItem record, final Guid key, final TreeLinkType mode, final long modified)
			throws Exception {

		// An upsert with a null value removes the link at this key and creates nothing in its
		// place.
		this.arsLinkUpsert(record, key, mode, modified, null);
	}

	@Override
	public void arsLinkUpdate(
			final RecItem record,
			final RecItem newRecord,
			final Guid key,
			final Guid newKey,
			final TreeLinkType mode,
			final long modified,
			final Guid value) throws Exception {

		// The old key on the old record is cleared first, then the value is written under newKey
		// on newRecord.
		this.arsLinkUpsert(record, key, mode, modified, null);
		this.arsLinkUpsert(newRecord, newKey, mode, modified, value);
	}

	@Override
	public void arsLinkUpsert(
			final RecItem record,
			final Guid key,
			final TreeLinkType mode,
			final long modified,
			final Guid value) throws Exception {

		// Any link already at this key is deleted first, so each key holds at most one link
		// written by this method.
		final RecRefA existing = this.readContainerElement(record, key);
		if (existing != null) {
			this.container.delete(existing);
			this.commitCounter--;
		}
		if (value != null) {
			final RecRefA reference = this.createReferenceTemplate(key, mode, value);
			// The new link takes the source record's azimuth and the given modified time.
			reference.azimuth = record.azimuth;
			reference.modified = modified;
			reference.source = record;
			this.container.set(reference);
			this.commitCounter--;
		}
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
		// Empties pendingRecords, moving each record to the referenced or the unreferenced queue,
		// and returns how many records were moved.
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

		// Forward, keyStart is included and keyStop is excluded: start B and stop D give B, C in
		// ascending order. Backwards gives keys at or below keyStart and above keyStop, in
		// descending order.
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
			query.descend("key").orderDescending();
		} else {
			if (keyStart != null) {
				query.descend("key").constrain(keyStart).not().smaller();
			}
			if (keyStop != null) {
				query.descend("key").constrain(keyStop).smaller();
			}
			query.descend("key").orderAscending();
		}
		final ObjectSet<RecRefA> result = Convert.Any.toAny(query.execute());
		while (result.hasNext()) {
			target.apply(result.next());
			// When limit is 0 or less, left never lands on 0, so every match is delivered. limit -
			// left still equals the number delivered: with limit 0 and 3 matches, left ends at -3
			// and 3 is returned.
			if (--left == 0) {
				break;
			}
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
			// Duplicate keys are only logged, and the first match is returned.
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

		// Pending writes are committed before the container is queried.
		this.commitHighLevel();
		final RecItem qbe = new RecItem();
		// The template sets both the indexed hash and the full guid of the wanted record.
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
			final Guid key,
			final Guid value1,
			final Guid value2,
			final int limit) throws Exception {

		int left = limit;
		final Query query = this.container.query();
		query.constrain(RecRefS.class);
		query.descend("key").constrain(key);
		// Both bounds are inclusive: value1 <= value <= value2. Only links flagged for search are
		// taken, and the record passed on is each link's source.
		query.descend("value").constrain(value1).not().smaller();
		query.descend("value").constrain(value2).not().greater();
		query.descend("search").constrain(Boolean.TRUE);
		final ObjectSet<RecRefA> result = Convert.Any.toAny(query.execute());
		while (result.hasNext()) {
			target.apply(result.next().source);
			if (--left == 0) {
				break;
			}
		}
		return limit - left;
	}

	@Override
	public int searchEquals(final Collection<RecItem> target, final Guid key, final Guid value, final int limit)
			throws Exception {

		int left = limit;
		final Query query = this.container.query();
		query.constrain(RecRefS.class);
		// The indexed hash of the target narrows the match before the exact key and value
		// constraints are applied.
		query.descend("targetAzimuth").constrain(Integer.valueOf(value.hashCode()));
		query.descend("key").constrain(key);
		query.descend("value").constrain(value);
		query.descend("search").constrain(Boolean.TRUE);
		final ObjectSet<RecRefA> result = Convert.Any.toAny(query.execute());
		while (result.hasNext()) {
			target.add(result.next().source);
			if (--left == 0) {
				break;
			}
		}
		return limit - left;
	}

	@Override
	public void searchScheduled(final short scheduleBits, final int limit, final BasicQueue<RecItem> target)
			throws Exception {

		// Matches on scheduleBits exactly. Unlike the other searches it returns no count, and the
		// limit works the same way.
		int left = limit;
		final Query query = this.container.query();
		query.constrain(RecItem.class);
		query.descend("scheduleBits").constrain(Short.valueOf(scheduleBits));
		final ObjectSet<RecItem> result = Convert.Any.toAny(query.execute());
		while (result.hasNext()) {
			target.offerLast(result.next());
			if (--left == 0) {
				break;
			}
		}
	}

	@Override
	public void setup(final S4StoreType type) {

		this.instanceType = type;
		// Each store type gets its own folder: PATH_PRIVATE/data/jodb-<type>/jodb.db.
		this.databaseFile = new File(
				new File(
						new File(Engine.PATH_PRIVATE, "data"),
						"jodb-" + type.toString()),
				"jodb.db");
	}

	@Override
	public void start() throws Exception {

		// Parent folders are created first so that opening a new database file can succeed.
		this.databaseFile.getParentFile().mkdirs();
		this.container = (JODBSessionContainer) JODB.open(this.databaseFile);
		// These indexes cover the fields that the queries and templates in this class filter on.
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

		// Reports the size of the database file in bytes, which is 0 while the file does not
		// exist.
		return this.databaseFile.length();
	}

	@Override
	public void storageTruncate() throws Exception {

		// Only store types that allow truncation may delete the file. All others get an
		// IllegalStateException.
		if (!this.instanceType.allowTruncate()) {
			throw new IllegalStateException("Storage type prohibits truncation of storage!");
		}
		this.databaseFile.delete();
	}
}
