package ru.elteza.ae3.vfs.s4;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.common.ValueSimple;
import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.report.EventLevel;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.vfs.TreeLinkType;
import ru.elteza.ae3.vfs.TreeReadType;
import ru.elteza.ae3.vfs.ars.ArsArray;
import ru.elteza.ae3.vfs.ars.ArsInterface;
import ru.elteza.ae3.vfs.ars.ArsRecord;
import ru.elteza.ae3.vfs.ars.ArsReference;
import ru.elteza.ae3.vfs.s4.common.RecImpl;
import ru.elteza.ae3.vfs.s4.common.RecTemplate;
import ru.elteza.ae3.vfs.s4.common.RefImpl;
import ru.elteza.ae3.vfs.s4.common.S4StoreType;
import ru.elteza.ae3.vfs.s4.impl.S4TreeDriver;
import ru.elteza.ae3.vfs.s4.impl.S4TreeWorker;
import ru.elteza.ae3.vfs.s4.lcl.db4o.Db4oLocalS4;
import ru.elteza.ae3.vfs.s4.lcl.jdbc_h2.JdbcH2LocalS4;
import ru.elteza.ae3.vfs.s4.lcl.jodb.JodbLocalS4;
import ru.elteza.util.BasicQueue;
import ru.elteza.util.FifoQueueBuffered;

/**
 * The S4 store: records linked into a tree, kept by an S4 driver.
 * <p>
 * Keys and primitives are inline guids and are never stored as records. Containers and binaries
 * get new guids and are stored when first linked. A record that no link keeps any more is deleted,
 * with the records that only it kept. Key ranges are read from the start key (inclusive) to the
 * stop key (exclusive) in either direction: backwards, the start key is the highest.
 *
 * @param <O>
 *            the record type of the driver
 * @param <R>
 *            the reference type of the driver
 * @param <L>
 *            the type of the driver's search results
 */
public final class StorageImplS4<O extends RecImpl, R extends RefImpl<O>, L> implements ArsInterface<StorageImplS4.RecordS4, StorageImplS4.ReferenceS4, StorageImplS4.ArrayS4> {
	
	/**
	 * Links of a container, in key order.
	 */
	public static final class ArrayS4 extends ArrayList<ReferenceS4> implements ArsArray<ReferenceS4> {
		
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * A record: a container, a binary, or an inline primitive (also used for keys).
	 */
	public static final class RecordS4 implements ArsRecord {
		
		final Guid guid;
		
		/**
		 * the driver's record once stored or read, NULL before
		 */
		RecImpl record;
		
		/**
		 * the content of a new binary, NULL for others
		 */
		final TransferCopier binary;
		
		RecordS4(final Guid guid, final TransferCopier binary) {
			
			this.guid = guid;
			this.binary = binary;
		}
		
		@Override
		public long getBinaryContentLength() {
			
			return this.guid.isBinary()
					? ByteBuffer.wrap(this.guid.toBytes(), 1, 8).getLong()
					: 0L;
		}
		
		@Override
		public BaseObject getPrimitiveBaseValue() {
			
			return Base.forUnknown(this.getPrimitiveValue());
		}
		
		@Override
		public Guid getPrimitiveGuid() {
			
			return this.guid;
		}
		
		/**
		 * @return the value of an inline guid, the guid itself for a container or a binary
		 */
		@Override
		public Object getPrimitiveValue() {
			
			final byte[] bytes = this.guid.toBytes();
			switch (bytes[0]) {
				case 0 :
					return BaseObject.UNDEFINED;
				case 1 :
					return BaseObject.NULL;
				case 2 :
					return Boolean.FALSE;
				case 3 :
					return Boolean.TRUE;
				case 4 :
					return Double.valueOf(ByteBuffer.wrap(bytes, 1, 8).getDouble());
				case 5 :
					return new String(bytes, 1, bytes.length - 1, StandardCharsets.UTF_8);
				default :
					return this.guid;
			}
		}
		
		@Override
		public boolean isBinary() {
			
			return this.guid.isBinary();
		}
		
		@Override
		public boolean isCharacter() {
			
			return false;
		}
		
		@Override
		public boolean isContainer() {
			
			return this.guid.isCollection();
		}
		
		@Override
		public boolean isPrimitive() {
			
			return this.guid.isInline();
		}
		
		@Override
		public String toString() {
			
			return this.guid.toName();
		}
	}
	
	/**
	 * A link from a container under a key to a target.
	 */
	public static final class ReferenceS4 implements ArsReference<RecordS4> {
		
		private final RecordS4 source;
		
		private final RecordS4 key;
		
		private final TreeLinkType mode;
		
		private final long modified;
		
		private final RecordS4 target;
		
		ReferenceS4(final RecordS4 source, final RecordS4 key, final TreeLinkType mode, final long modified, final RecordS4 target) {
			
			this.source = source;
			this.key = key;
			this.mode = mode;
			this.modified = modified;
			this.target = target;
		}
		
		@Override
		public RecordS4 getKey() {
			
			return this.key;
		}
		
		@Override
		public String getKeyString() {
			
			return String.valueOf(this.key.getPrimitiveValue());
		}
		
		@Override
		public long getLastModified() {
			
			return this.modified;
		}
		
		@Override
		public TreeLinkType getLinkageMode() {
			
			return this.mode;
		}
		
		@Override
		public RecordS4 getSource() {
			
			return this.source;
		}
		
		@Override
		public RecordS4 getTarget() {
			
			return this.target;
		}
		
		@Override
		public boolean isExist() {
			
			return this.target != null;
		}
		
		@Override
		public String toString() {
			
			return "key=" + this.getKeyString() + "&mode=" + this.mode + "&modified=" + this.modified + "&target=" + this.target;
		}
	}
	
	/**
	 * The first byte of a guid of a binary, as {@link Guid} keeps it
	 */
	private static final byte GUID_KIND_BINARY = 6;
	
	/**
	 * The first byte of a guid of a collection, as {@link Guid} keeps it
	 */
	private static final byte GUID_KIND_COLLECTION = 7;
	
	/**
	 * The guid of the root container: no created guid is this short
	 */
	private static final Guid GUID_ROOT = Guid.readGuid(new byte[]{
			StorageImplS4.GUID_KIND_COLLECTION
	});
	
	/**
	 * Texts up to this length are kept inline, longer ones as binaries
	 */
	private static final int TEXT_INLINE_LIMIT = 256;
	
	/**
	 * Starts the driver named by the key for the main store and opens the store over it.
	 *
	 * @param key
	 *            the driver, as the setting ru.elteza.ae3.properties.storage.driver names it:
	 *            "jdbc-h2", "db4o" or "jodb"
	 * @return the store
	 */
	public static StorageImplS4<?, ?, ?> createStorage(final String key) {
		
		final S4TreeDriver<?, ?, ?> driver;
		switch (key) {
			case "jdbc-h2" :
				driver = new JdbcH2LocalS4();
				break;
			case "db4o" :
				driver = new Db4oLocalS4();
				break;
			case "jodb" :
				driver = new JodbLocalS4();
				break;
			default :
				throw new IllegalArgumentException("Unknown storage driver: " + key);
		}
		try {
			driver.setup(S4StoreType.MAIN);
			driver.start();
			return new StorageImplS4<>(driver);
		} catch (final Exception e) {
			throw new IllegalStateException("Storage driver failed to start: " + key, e);
		}
	}
	
	/**
	 * A new guid: the kind, the length of the content (0 for a container), a unique id.
	 */
	private static Guid createGuid(final byte kind, final long length) {
		
		final byte[] id = Engine.createGuid().getBytes(StandardCharsets.UTF_8);
		return Guid.readGuid(ByteBuffer.allocate(9 + id.length).put(kind).putLong(length).put(id).array());
	}
	
	private static boolean listed(final TreeReadType type, final TreeLinkType mode) {
		
		switch (type) {
			case ITERABLE :
				return !mode.isHidden();
			case PERSISTENT :
				return mode.blocksGarbageCollection();
			default :
				return true;
		}
	}
	
	/**
	 * Sends an event to the log when its level is not below the level set.
	 *
	 * @param level
	 * @param owner
	 *            who reports
	 * @param type
	 *            what about
	 * @param message
	 */
	public static void log(final EventLevel level, final String owner, final String type, final String message) {
		
		if (level.ordinal() >= EventLevel.valueOf(Report.LEVEL_NAME).ordinal()) {
			Report.createReceiver(null).event(owner, type, message);
		}
	}
	
	private final S4TreeDriver<O, R, L> driver;
	
	private final S4TreeWorker<O, R, L> worker;
	
	private final ReferenceS4 root;
	
	private StorageImplS4(final S4TreeDriver<O, R, L> driver) throws Exception {
		
		this.driver = driver;
		this.worker = driver.createWorker();
		final RecordS4 root = new RecordS4(StorageImplS4.GUID_ROOT, null);
		this.store(root);
		this.worker.commitHighLevel();
		this.root = new ReferenceS4(null, this.createKeyForString(""), TreeLinkType.PUBLIC, 0L, root);
	}
	
	/**
	 * Deletes the records of the guids that no link keeps, and the records that only they kept.
	 */
	private void collect(final Guid guid) throws Exception {
		
		final Set<Guid> guids = new HashSet<>();
		guids.add(guid);
		while (!guids.isEmpty()) {
			final BasicQueue<O> pending = new FifoQueueBuffered<>();
			for (final Guid pendingGuid : guids) {
				final O record = pendingGuid.isInline()
						? null
						: this.worker.readRecord(pendingGuid);
				if (record != null) {
					pending.offerLast(record);
				}
			}
			guids.clear();
			final BasicQueue<O> unreferenced = new FifoQueueBuffered<>();
			this.worker.readCheckReferenced(pending, new FifoQueueBuffered<>(), unreferenced);
			for (O record; (record = unreferenced.pollFirst()) != null;) {
				if (record.guid.isCollection()) {
					final List<R> links = new ArrayList<>();
					this.worker.readContainerContentsRange(links::add, record, null, null, 0, false);
					for (final R link : links) {
						this.worker.arsLinkDelete(record, link.key, link.mode, link.modified);
						guids.add(link.value);
					}
				}
				this.worker.arsRecordDelete(record);
				this.worker.commitLowLevel();
			}
		}
	}
	
	@Override
	public RecordS4 createBinaryTemplate(final TransferCopier binary) {
		
		return new RecordS4(StorageImplS4.createGuid(StorageImplS4.GUID_KIND_BINARY, binary.length()), binary);
	}
	
	@Override
	public RecordS4 createContainerTemplate() {
		
		return new RecordS4(StorageImplS4.createGuid(StorageImplS4.GUID_KIND_COLLECTION, 0L), null);
	}
	
	/**
	 * Stores the record of a container or binary when it isn't stored yet.
	 */
	private void store(final RecordS4 record) throws Exception {
		
		record.record = null;
		if (this.stored(record) != null) {
			return;
		}
		final O created = this.worker.createRecordTemplate();
		created.guid = record.guid;
		if (record.binary != null) {
			@SuppressWarnings("unchecked")
			final RecTemplate<Object> template = (RecTemplate<Object>) created;
			template.setAttachment(record.binary);
		}
		this.worker.arsRecordUpsert(created);
		this.worker.commitLowLevel();
		record.record = created;
	}
	
	@Override
	public RecordS4 createKeyForString(final String key) {
		
		return new RecordS4(Guid.forUnknown(key), null);
	}
	
	@Override
	public RecordS4 createPrimitiveTemplate(final Guid guid) {
		
		return new RecordS4(guid, null);
	}
	
	@Override
	public ReferenceS4 createReferenceTemplate(final RecordS4 key, final TreeLinkType mode, final ReferenceS4 original) {
		
		return original == null
				? new ReferenceS4(null, key, mode, 0L, null)
				: new ReferenceS4(original.source, key, mode, original.modified, original.target);
	}
	
	@Override
	public RecordS4 createTextTemplate(final CharSequence text) {
		
		return text.length() <= StorageImplS4.TEXT_INLINE_LIMIT
				? this.createPrimitiveTemplate(Guid.forUnknown(text.toString()))
				: this.createBinaryTemplate(Transfer.createCopierUtf8(text));
	}
	
	@Override
	public synchronized Value<ReferenceS4> doLinkDelete(final ReferenceS4 reference, final RecordS4 source, final RecordS4 key, final TreeLinkType mode) {
		
		try {
			final O container = this.stored(source);
			final R old = container == null
					? null
					: this.worker.readContainerElement(container, key.guid);
			if (old != null) {
				this.worker.arsLinkDelete(container, key.guid, old.mode, old.modified);
				this.worker.commitLowLevel();
				this.collect(old.value);
				this.worker.commitHighLevel();
			}
			return new ValueSimple<>(new ReferenceS4(source, key, mode, 0L, null));
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * The link keeps the mode and modification time it has: the drivers move links unchanged.
	 */
	@Override
	public synchronized Value<ReferenceS4> doLinkMoveRename(final ReferenceS4 reference, final RecordS4 source, final RecordS4 key, final RecordS4 newSource, final RecordS4 newKey, final TreeLinkType mode, final long modified, final RecordS4 target) {
		
		try {
			final O container = this.stored(source);
			final R moved = container == null
					? null
					: this.worker.readContainerElement(container, key.guid);
			if (moved == null) {
				return new ValueSimple<>(new ReferenceS4(newSource, newKey, mode, 0L, null));
			}
			if (source.guid.equals(newSource.guid) && key.guid.equals(newKey.guid)) {
				return new ValueSimple<>(new ReferenceS4(source, key, moved.mode, moved.modified, target));
			}
			final O newContainer = this.stored(newSource);
			final R replaced = this.worker.readContainerElement(newContainer, newKey.guid);
			if (replaced != null) {
				this.worker.arsLinkDelete(newContainer, newKey.guid, replaced.mode, replaced.modified);
				this.worker.commitLowLevel();
			}
			this.worker.arsLinkUpdate(container, newContainer, key.guid, newKey.guid, moved.mode, moved.modified, moved.value);
			this.worker.commitLowLevel();
			if (replaced != null) {
				this.collect(replaced.value);
			}
			this.worker.commitHighLevel();
			return new ValueSimple<>(new ReferenceS4(newSource, newKey, moved.mode, moved.modified, target));
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * The link keeps the mode and modification time it has: the drivers move links unchanged.
	 */
	@Override
	public Value<ReferenceS4> doLinkRename(final ReferenceS4 reference, final RecordS4 source, final RecordS4 key, final RecordS4 newKey, final TreeLinkType mode, final long modified, final RecordS4 target) {
		
		return this.doLinkMoveRename(reference, source, key, source, newKey, mode, modified, target);
	}
	
	@Override
	public synchronized Value<ReferenceS4> doLinkSet(final ReferenceS4 reference, final RecordS4 source, final RecordS4 key, final TreeLinkType mode, final long modified, final RecordS4 target) {
		
		try {
			final O container = this.stored(source);
			final R old = this.worker.readContainerElement(container, key.guid);
			if (target != null && !target.guid.isInline()) {
				this.store(target);
			}
			this.worker.arsLinkUpsert(container, key.guid, mode, modified, target == null
					? null
					: target.guid);
			this.worker.commitLowLevel();
			if (old != null && (target == null || !old.value.equals(target.guid))) {
				this.collect(old.value);
			}
			this.worker.commitHighLevel();
			return new ValueSimple<>(new ReferenceS4(source, key, mode, modified, target));
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public synchronized Value<? extends TransferCopier> getBinary(final RecordS4 record) {
		
		if (record.binary != null) {
			return record.binary;
		}
		try {
			final O stored = this.stored(record);
			return Transfer.wrapCopier(stored == null
					? null
					: this.worker.readRecordTail(stored));
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public synchronized Value<ReferenceS4> getLink(final RecordS4 container, final RecordS4 key, final TreeLinkType defaultMode) {
		
		try {
			final O stored = this.stored(container);
			final R found = stored == null
					? null
					: this.worker.readContainerElement(stored, key.guid);
			if (found == null) {
				return defaultMode == null
						? null
						: new ValueSimple<>(new ReferenceS4(container, key, defaultMode, 0L, null));
			}
			return new ValueSimple<>(new ReferenceS4(container, key, found.mode, found.modified, new RecordS4(found.value, null)));
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public Value<ArrayS4> getLinks(final RecordS4 container, final TreeReadType type) {
		
		return this.getLinksRange(container, null, null, 0, false, type);
	}
	
	/**
	 * Hidden or weak links are left out after reading, so for such a type the driver reads all
	 * links in the range.
	 */
	@Override
	public synchronized Value<ArrayS4> getLinksRange(final RecordS4 container, final RecordS4 keyStart, final RecordS4 keyStop, final int limit, final boolean backwards, final TreeReadType type) {
		
		try {
			final ArrayS4 result = new ArrayS4();
			final O stored = this.stored(container);
			if (stored != null) {
				this.worker.readContainerContentsRange(found -> {
					if ((limit == 0 || result.size() < limit) && StorageImplS4.listed(type, found.mode)) {
						result.add(new ReferenceS4(container, new RecordS4(found.key, null), found.mode, found.modified, new RecordS4(found.value, null)));
					}
					return null;
				}, stored, keyStart == null
						? null
						: keyStart.guid, keyStop == null
								? null
								: keyStop.guid, type == TreeReadType.ANY
										? limit
										: 0, backwards);
			}
			return new ValueSimple<>(result);
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * @return the link to the root container
	 */
	public ReferenceS4 getRootReference() {
		
		return this.root;
	}
	
	@Override
	public Value<? extends CharSequence> getText(final RecordS4 record) {
		
		return Base.forString(record.guid.isInline()
				? String.valueOf(record.getPrimitiveValue())
				: this.getBinary(record).baseValue().toStringUtf8());
	}
	
	/**
	 * Commits what is left and stops the driver.
	 *
	 * @throws Exception
	 */
	public synchronized void stop() throws Exception {
		
		this.worker.commitHighLevel();
		this.driver.stop();
	}
	
	/**
	 * The record of a container or binary as stored, NULL when it isn't.
	 */
	@SuppressWarnings("unchecked")
	private O stored(final RecordS4 record) throws Exception {
		
		if (record.record == null) {
			record.record = this.worker.readRecord(record.guid);
		}
		// a record only ever holds a record of this store's driver
		return (O) record.record;
	}
	
	@Override
	public String toString() {
		
		return "S4: " + this.driver;
	}
}
