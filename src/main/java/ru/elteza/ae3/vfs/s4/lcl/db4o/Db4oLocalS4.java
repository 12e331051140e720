/*
 * Stores a tree of records and keyed links in one embedded db4o file. A single instance acts as
 * driver, worker and transaction, so every caller shares one container and one change counter.
 * setup picks the file path and must run before start, which optionally defragments the file,
 * configures field indexes and opens the container; stop closes it. A record upsert stores a
 * RecItem plus either a byte tail or its child links, and a link upsert replaces any link with the
 * same source and key. Each write lowers the counter, and commitLowLevel or commitHighLevel decide
 * when the container actually commits.
 */
package ru.elteza.ae3.vfs.s4.lcl.db4o;

import com.db4o.Db4o;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.ConfigScope;
import com.db4o.config.Configuration;
import com.db4o.defragment.Defragment;
import com.db4o.defragment.DefragmentConfig;
import com.db4o.diagnostic.DiagnosticToConsole;
import com.db4o.io.CachingStorage;
import com.db4o.io.FileStorage;
import com.db4o.query.Query;

import java.io.File;
import java.io.IOException;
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
import ru.elteza.ae3.vfs.s4.common.RecTemplate;
import ru.elteza.ae3.vfs.s4.common.RefImpl;
import ru.elteza.ae3.vfs.s4.common.RepairChecker;
import ru.elteza.ae3.vfs.s4.common.S4StoreType;
import ru.elteza.ae3.vfs.s4.driver.S4WorkerInterface;
import ru.elteza.ae3.vfs.s4.driver.S4WorkerTransaction;
import ru.elteza.ae3.vfs.s4.impl.S4TreeDriver;
import ru.elteza.ae3.vfs.s4.impl.S4TreeWorker;
import ru.elteza.util.BasicQueue;

public class Db4oLocalS4 //
		implements //
		S4TreeDriver<RecordDb4o, ReferenceDb4o, RecItem>, //
		S4TreeWorker<RecordDb4o, ReferenceDb4o, RecItem>, //
		S4WorkerTransaction<RecordDb4o, ReferenceDb4o, RecItem> {

	/**
	 * When true, lookups fill the prototype fields below and call queryByExample; when false, they
	 * build SODA queries. It also decides whether those prototypes are allocated at all, so they
	 * are null in the default mode.
	 */
	private static boolean USE_QBE = false;

	/**
	 * When true, start defragments an existing database file before opening it, replacing any
	 * earlier .bak copy.
	 */
	private static boolean DEFRAGMENT = false;

	/**
	 * Budget of weighted changes that may pile up before commitLowLevel forces a commit.
	 */
	private static final int COMMIT_FORCE_COUNT = 35000;

	private ObjectContainer container;

	private S4StoreType instanceType;

	private File databaseFile;

	/**
	 * Remaining change budget. It starts full, and each store or delete lowers it, so any value
	 * other than the full budget means uncommitted changes exist. Example: after 3 link writes it
	 * is 34997, so commitHighLevel commits but commitLowLevel does not.
	 */
	private int commitCounter = Db4oLocalS4.COMMIT_FORCE_COUNT;

	/**
	 * Prototype objects for queryByExample, shared by every call and overwritten field by field
	 * before each query.
	 */
	private final RecItem recItemQbe = Db4oLocalS4.USE_QBE
			? new RecItem()
			: null;

	private final RecTail recTailQbe = Db4oLocalS4.USE_QBE
			? new RecTail()
			: null;

	private final RecRefA recTreeQbe = Db4oLocalS4.USE_QBE
			? new RecRefA()
			: null;

	@Override
	public void arsLinkDelete(
			final RecordDb4o record,
			final Guid key,
			final TreeLinkType mode,
			final long pointer) throws Exception {

		// A link can only be removed from a record whose RecItem has already been stored.
		assert record.record != null : "Expected to exist!";

		// A null value makes the upsert delete the existing link without writing a new one.
		this.arsLinkUpsert(record, key, mode, pointer, null);
	}

	@Override
	public void arsLinkUpdate(
			final RecordDb4o container,
			final RecordDb4o newContainer,
			final Guid key,
			final Guid newKey,
			final TreeLinkType mode,
			final long pointer,
			final Guid value) throws Exception {

		assert container.record != null : "Expected to exist!";

		// Moves the link: it is first deleted under the old container and key, then written with
		// the value under the new ones.
		this.arsLinkUpsert(container, key, mode, pointer, null);
		this.arsLinkUpsert(newContainer, newKey, mode, pointer, value);
	}

	@Override
	public void arsLinkUpsert(
			final RecordDb4o record,
			final Guid key,
			final TreeLinkType mode,
			final long pointer,
			final Guid value) throws Exception {

		assert record.record != null : "Expected to exist!";

		// Looks up the current link under this source RecItem and key string; if there are
		// duplicates, a warning is logged and only the first is used.
		RecRefA existing;
		if (Db4oLocalS4.USE_QBE) {
			this.recTreeQbe.source = record.record;
			this.recTreeQbe.key = key.toString();
			final ObjectSet<RecRefA> result = this.container.queryByExample(this.recTreeQbe);
			if (result.hasNext()) {
				if (result.size() > 1) {
					StorageImplS4.log(
							EventLevel.WARNING,
							"DB4O",
							"WARNING",
							"More than 1 (" + result.size() + ") records found for key='" + key + "', guid=" + record.guid.toName());
				}
				existing = result.next();
			} else {
				existing = null;
			}
		} else {
			final Query query = this.container.query();
			query.constrain(RecRefA.class);
			query.descend("source").constrain(record.record);
			query.descend("key").constrain(key.toString());
			final ObjectSet<RecRefA> result = Convert.Any.toAny(query.execute());
			if (result.hasNext()) {
				if (result.size() > 1) {
					StorageImplS4.log(
							EventLevel.WARNING,
							"DB4O",
							"WARNING",
							"More than 1 (" + result.size() + ") records found for key='" + key + "', guid=" + record.guid.toName());
				}
				existing = result.next();
			} else {
				existing = null;
			}
		}
		// A replacement deletes the old object rather than updating it in place, so the new link
		// may be of either link class.
		if (existing != null) {
			this.container.delete(existing);
			this.commitCounter--;
		}

		if (value != null) {
			// A link becomes a RecRefS when its type allows search indexing, or when it blocks
			// garbage collection and its value is not inline. These two flags are stored with it
			// and filtered on by searchEquals, searchBetween and checkReferenced; every other link
			// becomes a plain RecRefA.
			final boolean search = mode.allowsSearchIndexing();
			final boolean usage = mode.blocksGarbageCollection() && !value.isInline();
			if (search || usage) {
				// The mode is kept as its ordinal byte, so reordering the TreeLinkType constants
				// changes the meaning of links already stored.
				final RecRefS result = new RecRefS(
						record.record,
						key.toString(),
						(byte) mode.ordinal(),
						pointer,
				/* target */value,
						search,
						usage);
				this.container.store(result);
			} else {
				final RecRefA result = new RecRefA(
						record.record,
						key.toString(),
						(byte) mode.ordinal(),
						pointer,
				/* target */value);
				this.container.store(result);
			}
			this.commitCounter--;
		}
	}

	@Override
	public void arsRecordDelete(final RecordDb4o record) throws Exception {

		// A record that was never stored has nothing to delete.
		if (record.record == null) {
			return;
		}

		this.container.delete(record.record);

		final boolean binary = record.guid.isBinary();
		// A binary record also owns a RecTail found through its parent field; that tail is deleted
		// along with the record.
		if (binary) {
			if (Db4oLocalS4.USE_QBE) {
				this.recTailQbe.parent = record.record;
				final ObjectSet<RecTail> result = this.container.queryByExample(this.recTailQbe);
				if (result.hasNext()) {
					if (result.size() > 1) {
						StorageImplS4.log(
								EventLevel.WARNING,
								"DB4O",
								"WARNING",
								"More than 1 (" + result.size() + ") records found for guid=" + record.guid.toName());
					}
					this.container.delete(result.next());
				}
			} else {
				final Query query = this.container.query();
				query.descend("parent").constrain(record.record);
				final ObjectSet<RecTail> result = Convert.Any.toAny(query.execute());
				if (result.hasNext()) {
					if (result.size() > 1) {
						StorageImplS4.log(
								EventLevel.WARNING,
								"DB4O",
								"WARNING",
								"More than 1 (" + result.size() + ") records found for guid=" + record.guid.toName());
					}
					this.container.delete(result.next());
				}
			}
		} else {
			if (record.guid.isCollection()) {
			}
		}
		// The whole deletion counts as one change, whether or not a tail was removed.
		this.commitCounter--;
	}

	@Override
	public void arsRecordUpsert(final RecordDb4o baseRecord) throws Exception {

		final RecItem rec;
		// The first upsert creates the RecItem and caches it in baseRecord, so later upserts store
		// the same object again instead of inserting a second one.
		if (baseRecord.record == null) {
			rec = new RecItem(
					baseRecord.guid.toBase64(),
					baseRecord.guid.hashCode(),
					baseRecord.scheduleBits);
			baseRecord.record = rec;
		} else {
			rec = baseRecord.record;
		}
		this.container.store(rec);
		this.commitCounter--;

		if (baseRecord.guid.isBinary()) {
			// Only RecTemplate instances carry an attachment; for binary records it is the
			// TransferCopier holding the content.
			final TransferCopier tail = baseRecord instanceof RecTemplate
					? (TransferCopier) ((RecTemplate<?>) baseRecord).getAttachment()
					: null;
			if (tail != null) {
				final RecTail tailObject = new RecTail();
				tailObject.parent = rec;
				tailObject.bytes = tail.nextDirectArray();
				this.container.store(tailObject);
				// A tail is weighted by its size: one unit plus one unit per 25 bytes. For
				// example, a 1000-byte tail costs 1 + 40 = 41 of the budget.
				this.commitCounter -= 1 + tailObject.bytes.length / 25;
			}
		} else {
			// For other records the attachment is the collection of child references to write.
			final Collection<ReferenceDb4o> tree = baseRecord instanceof RecTemplate
					? (Collection<ReferenceDb4o>) ((RecTemplate<?>) baseRecord).getAttachment()
					: null;
			if (tree != null) {
				for (final ReferenceDb4o impl : tree) {
					// Each reference points at the RecItem just stored, so later queries on the
					// source field find it. It is stored on its own because update depth is 1.
					impl.record.source = rec;
					this.container.store(impl.record);
					this.commitCounter--;
				}
			}
		}
	}

	@Override
	public void cancel() throws Exception {

	}

	/**
	 * A guid counts as referenced if at least one RecRefS with its usage flag set targets that
	 * guid string.
	 */
	private boolean checkReferenced(final Guid guid) {

		final Query query = this.container.query();
		query.constrain(RecRefS.class);
		query.descend("targetString").constrain(guid.toString());
		query.descend("usage").constrain(Boolean.TRUE);
		return !query.execute().isEmpty();
	}

	/**
	 * Nothing to do - changes are committed by {@link #commitLowLevel()} and
	 * {@link #commitHighLevel()}.
	 */
	@Override
	public void commit() throws Exception {

	}

	/**
	 * Commits the container if anything was changed since the last commit.
	 */
	@Override
	public void commitHighLevel() throws Exception {

		// Commits whenever anything changed since the last commit. A counter still equal to the
		// full budget means nothing changed, so no commit is made.
		if (this.commitCounter != Db4oLocalS4.COMMIT_FORCE_COUNT) {
			this.commitCounter = Db4oLocalS4.COMMIT_FORCE_COUNT;
			this.container.commit();
		}
	}

	/**
	 * Commits the container only when enough changes have accumulated.
	 */
	@Override
	public void commitLowLevel() throws Exception {

		// Commits only once the budget is used up, for example after 35000 single-object writes,
		// or sooner when large tails are stored.
		if (this.commitCounter <= 0) {
			this.commitCounter = Db4oLocalS4.COMMIT_FORCE_COUNT;
			this.container.commit();
		}
	}

	@Override
	public RepairChecker createCheckContext(final BaseObject properties) {

		// A checker with no work: next reports false on the first call.
		return new RepairChecker() {

			@Override
			public boolean next() {

				return false;
			}
		};
	}

	@Override
	public S4WorkerInterface<RecordDb4o, ReferenceDb4o, RecItem> createGlobalCommonTransaction() {

		// The same instance is returned here and by the two factory methods below, so all of them
		// share the container and the counter.
		return this;
	}

	@Override
	public S4WorkerTransaction<RecordDb4o, ReferenceDb4o, RecItem> createNewWorkerTransaction() {

		return this;
	}

	@Override
	public RecordDb4o createRecordTemplate() {

		return new RecordDb4oTemplate();
	}

	@Override
	public ReferenceDb4o createReferenceTemplate() {

		return new ReferenceDb4o();
	}

	@Override
	public S4TreeWorker<RecordDb4o, ReferenceDb4o, RecItem> createWorker() {

		return this;
	}

	@Override
	public String getKey() {

		return "db4o";
	}

	@Override
	public int readCheckReferenced(
			final BasicQueue<RecordDb4o> pendingRecords,
			final BasicQueue<RecordDb4o> targetReferenced,
			final BasicQueue<RecordDb4o> targetUnreferenced) throws Exception {

		int count = 0;
		RecordDb4o record;
		// Drains the pending queue until pollFirst returns null. Each record goes to exactly one
		// of the two target queues, and the return value is the number of records moved.
		while ((record = pendingRecords.pollFirst()) != null) {
			(Db4oLocalS4.this.checkReferenced(record.guid)
					? targetReferenced
					: targetUnreferenced).offerLast(record);
			count++;
		}
		return count;
	}

	@Override
	public int readContainerContentsRange(
			final Function<ReferenceDb4o, ?> target,
			final RecordDb4o container,
			final Guid keyStart,
			final Guid keyStop,
			final int limit,
			final boolean backwards) throws Exception {

		int left = limit;

		final Query query = this.container.query();
		query.constrain(RecRefA.class);
		query.descend("source").constrain(container.record);
		// Going backwards, the query keeps keys at or below keyStart and above keyStop, in
		// descending order. Going forwards, it keeps keys at or above keyStart and below keyStop,
		// in ascending order. So the start bound is inclusive and the stop bound exclusive either
		// way, and a null bound adds no constraint.
		if (backwards) {
			if (keyStart != null) {
				query.descend("key").constrain(keyStart.toString()).not().greater();
			}
			if (keyStop != null) {
				query.descend("key").constrain(keyStop.toString()).greater();
			}
			query.descend("key").orderDescending();
		} else {
			if (keyStart != null) {
				query.descend("key").constrain(keyStart.toString()).not().smaller();
			}
			if (keyStop != null) {
				query.descend("key").constrain(keyStop.toString()).smaller();
			}
			query.descend("key").orderAscending();
		}
		final ObjectSet<RecRefA> result = Convert.Any.toAny(query.execute());
		while (result.hasNext()) {
			target.apply(new ReferenceDb4o(result.next()));
			// The loop stops once limit results have been delivered or the results run out. For
			// example, with limit 10 and 4 matches, left ends at 6 and the method returns 4.
			if (--left == 0) {
				break;
			}
		}

		return limit - left;
	}

	@Override
	public ReferenceDb4o readContainerElement(final RecordDb4o record, final Guid key) throws Exception {

		// Returns the link under this record and key, or null if there is none; if there are
		// duplicates, only the first is returned.
		if (Db4oLocalS4.USE_QBE) {
			this.recTreeQbe.source = record.record;
			this.recTreeQbe.key = key.toString();
			final ObjectSet<RecRefA> result = this.container.queryByExample(this.recTreeQbe);
			if (result.hasNext()) {
				if (result.size() > 1) {
					StorageImplS4.log(
							EventLevel.WARNING,
							"DB4O",
							"WARNING",
							"More than 1 (" + result.size() + ") records found for key='" + key + "', guid=" + record.guid.toName());
				}
				return new ReferenceDb4o(result.next());
			}
		} else {
			final Query query = this.container.query();
			query.constrain(RecRefA.class);
			query.descend("source").constrain(record.record);
			query.descend("key").constrain(key.toString());
			final ObjectSet<RecRefA> result = Convert.Any.toAny(query.execute());
			if (result.hasNext()) {
				if (result.size() > 1) {
					StorageImplS4.log(
							EventLevel.WARNING,
							"DB4O",
							"WARNING",
							"More than 1 (" + result.size() + ") records found for key='" + key + "', guid=" + record.guid.toName());
				}
				return new ReferenceDb4o(result.next());
			}
		}

		return null;
	}

	@Override
	public RecordDb4o readRecord(final Guid guid) throws Exception {

		// Finds the RecItem whose guid field matches, wraps it as a RecordDb4o, and returns null
		// if none is found.
		if (Db4oLocalS4.USE_QBE) {
			this.recItemQbe.guid = guid.toString();
			final ObjectSet<RecItem> result = this.container.queryByExample(this.recItemQbe);
			if (result.hasNext()) {
				if (result.size() > 1) {
					StorageImplS4.log(
							EventLevel.WARNING,
							"DB4O",
							"WARNING",
							"More than 1 (" + result.size() + ") records found for guid=" + guid.toName());
				}
				return new RecordDb4o(result.next());
			}
		} else {
			final Query query = this.container.query();
			query.descend("guid").constrain(guid.toString());
			final ObjectSet<RecItem> result = Convert.Any.toAny(query.execute());
			if (result.hasNext()) {
				if (result.size() > 1) {
					StorageImplS4.log(
							EventLevel.WARNING,
							"DB4O",
							"WARNING",
							"More than 1 (" + result.size() + ") records found for guid=" + guid.toName());
				}
				return new RecordDb4o(result.next());
			}
		}

		return null;
	}

	@Override
	public byte[] readRecordTail(final RecordDb4o record) throws Exception {

		// Returns the stored bytes of the record's tail, or null if the record has none.
		if (Db4oLocalS4.USE_QBE) {
			this.recTailQbe.parent = record.record;
			final ObjectSet<RecTail> result = this.container.queryByExample(this.recTailQbe);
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
		} else {
			final Query query = this.container.query();
			query.descend("parent").constrain(record.record);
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
		}

		return null;
	}

	@Override
	public void reset() {

	}

	@Override
	public int searchBetween(
			final Function<RecItem, ?> target,
			final Guid key,
			final Guid value1,
			final Guid value2,
			final int limit) throws Exception {

		int left;

		final Query query = this.container.query();
		query.constrain(RecRefS.class);
		query.descend("key").constrain(key.toString());
		// Both bounds are inclusive, and only links with the search flag set and exactly this key
		// are matched.
		query.descend("targetString").constrain(value1.toString()).greater().equal();
		query.descend("targetString").constrain(value2.toString()).smaller().equal();
		query.descend("search").constrain(Boolean.TRUE);
		final ObjectSet<RecRefA> result = Convert.Any.toAny(query.execute());
		left = limit;
		// Delivers at most limit sources. With limit 3 and 5 matches it returns 3; with 2 matches
		// it returns 3 - 1 = 2.
		do {
			if (!result.hasNext()) {
				return limit - left;
			}
			// What is delivered is the source RecItem that holds the link, not the link itself.
			target.apply(result.next().source);
		} while (--left != 0);

		return limit;
	}

	@Override
	public int searchEquals(final Collection<RecItem> target, final Guid key, final Guid value, final int limit)
			throws Exception {

		int left;

		final Query query = this.container.query();
		query.constrain(RecRefS.class);
		query.descend("key").constrain(key.toString());
		query.descend("targetString").constrain(value.toString());
		query.descend("search").constrain(Boolean.TRUE);
		final ObjectSet<RecRefA> result = Convert.Any.toAny(query.execute());
		left = limit;
		do {
			if (!result.hasNext()) {
				return limit - left;
			}
			// Same counting as in searchBetween; each matching link adds its source RecItem to the
			// collection.
			target.add(result.next().source);
		} while (--left != 0);

		return limit;
	}

	@Override
	public void searchScheduled(final short schedule, final int limit, final BasicQueue<RecordDb4o> target)
			throws Exception {

		int left = limit;

		final Query query = this.container.query();
		query.constrain(RecItem.class);
		// Matches the whole scheduleBits value exactly, not single bits within it.
		query.descend("scheduleBits").constrain(Short.valueOf(schedule));
		final ObjectSet<RecItem> result = Convert.Any.toAny(query.execute());
		while (result.hasNext()) {
			target.offerLast(new RecordDb4o(result.next()));
			if (--left == 0) {
				break;
			}
		}
	}

	@Override
	public void setup(final S4StoreType type) {

		this.instanceType = type;
		// For a store type X, the file is PATH_PRIVATE/data/db4o-X/db4o.db.
		this.databaseFile = new File(
				new File(new File(Engine.PATH_PRIVATE, "data"), "db4o-" + type.toString()),
				"db4o.db");

	}

	@Override
	public void start() {

		// Creates the store-type directory so that both the defragmenter and openFile can create
		// files there.
		this.databaseFile.getParentFile().mkdirs();
		if (Db4oLocalS4.DEFRAGMENT && this.databaseFile.exists()) {
			try {
				final DefragmentConfig config = new DefragmentConfig(this.databaseFile.getAbsolutePath(), this.databaseFile.getAbsolutePath() + ".bak");
				config.forceBackupDelete(true);
				Defragment.defrag(config);
			} catch (final IOException e) {
				// A defragmentation failure aborts start, and the container stays unopened.
				throw new RuntimeException(e);
			}
		}

		final Configuration configuration = Db4o.newConfiguration();

		final FileStorage fileStorage = new FileStorage();

		final CachingStorage cachingStorage = new CachingStorage(fileStorage);

		configuration.storage(cachingStorage);
		configuration.allowVersionUpdates(true);
		// A block size of 8 raises the maximum file size db4o can address, at the cost of aligning
		// each slot to 8 bytes.
		configuration.blockSize(8);
		configuration.exceptionsOnNotStorable(true);
		// With update and activation depths of 1, only an object's own fields are written or
		// loaded. This is why the stores above write each RecItem, RecTail and reference
		// separately.
		configuration.updateDepth(1);
		configuration.activationDepth(1);
		configuration.callConstructors(/* @Optimized */false);
		configuration.weakReferences(true);
		configuration.internStrings(false);
		configuration.generateUUIDs(ConfigScope.DISABLED);
		configuration.readOnly(false);
		configuration.callbacks(/* @Optimized */false);

		// tune-up of the engine
		configuration.classActivationDepthConfigurable(/* @Optimized */false);

		// Free-space tracking uses db4o's B-tree system.
		configuration.freespace().useBTreeSystem();
		configuration.lockDatabaseFile(/* @Optimized */false);

		configuration.diagnostic().addListener(new DiagnosticToConsole());

		// Class-level indexes are turned off; only the named fields that queries constrain on get
		// indexes.
		configuration.objectClass(Guid.class).indexed(/* @Optimized */false);
		configuration.objectClass(Guid.class).callConstructor(/* @Optimized */false);

		configuration.objectClass(RecItem.class).indexed(/* @Optimized */false);
		configuration.objectClass(RecItem.class).callConstructor(/* @Optimized */false);
		configuration.objectClass(RecItem.class).objectField("guid").indexed(/* @Essential */true);
		configuration.objectClass(RecItem.class).objectField("azimuth").indexed(/* @Essential */true);
		configuration.objectClass(RecItem.class).objectField("scheduleBits").indexed(/* @Essential */true);

		configuration.objectClass(RecTail.class).indexed(/* @Optimized */false);
		configuration.objectClass(RecTail.class).callConstructor(/* @Optimized */false);
		configuration.objectClass(RecTail.class).objectField("parent").indexed(/* @Essential */true);

		configuration.objectClass(RefImpl.class).indexed(/* @Optimized */false);
		configuration.objectClass(RefImpl.class).objectField("key").indexed(/* @Essential */true);

		configuration.objectClass(RecRefA.class).indexed(/* @Optimized */false);
		configuration.objectClass(RecRefA.class).callConstructor(/* @Optimized */false);
		configuration.objectClass(RecRefA.class).objectField("source").indexed(/* @Essential */true);

		configuration.objectClass(RecRefS.class).indexed(/* @Optimized */false);
		configuration.objectClass(RecRefS.class).callConstructor(/* @Optimized */false);
		configuration.objectClass(RecRefS.class).objectField("targetString").indexed(/* @Essential */true);
		configuration.objectClass(RecRefS.class).objectField("search").indexed(/* @Essential */true);
		configuration.objectClass(RecRefS.class).objectField("usage").indexed(/* @Essential */true);

		final ObjectContainer container = Db4o.openFile(configuration, this.databaseFile.getAbsolutePath());
		this.container = container;
	}

	@Override
	public void stop() {

		// Setting the field to null makes a second call do nothing.
		if (this.container != null) {
			this.container.close();
			this.container = null;
		}
	}

	@Override
	public long storageCalculate() throws Exception {

		// Size of the database file on disk, or 0 if the file does not exist.
		return this.databaseFile.length();
	}

	@Override
	public void storageTruncate() throws Exception {

		// Store types that forbid truncation raise an error before anything is deleted.
		if (!this.instanceType.allowTruncate()) {
			throw new IllegalStateException("Storage type prohibits truncation of storage!");
		}
		this.databaseFile.delete();
	}

	@Override
	public String toString() {

		return "S4Local: DB4O" + (this.databaseFile == null
				? ""
				: ", data=" + this.databaseFile.getAbsolutePath());
	}
}
