/*
 * Implements a tree entry whose data lives in a pluggable record storage. Each instance holds that
 * storage and a mutable reference, which is a link from a source record under a key to a target
 * record. Reads go through the reference's target record. Writes to the entry itself build a
 * record from the storage and swap in the reference returned by doLinkSet, doLinkRename,
 * doLinkMoveRename or doLinkDelete. Child reads and writes by key first make this entry a
 * container, and the readers first look for mounts on the root VFS storage. Unfinished future
 * links are wrapped in lazy values instead of being waited on, and VfsStatusProvider counters
 * record attempts, successes and reads.
 */
package ru.elteza.ae3.vfs;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFilterReplacePrototype;
import ru.elteza.ae3.base.BaseHostEmpty;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.FutureValue;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.common.ValueSimple;
import ru.elteza.ae3.common.WaitTimeoutException;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.reflect.Reflect;
import ru.elteza.ae3.reflect.ReflectionIgnore;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.report.ReportReceiver;
import ru.elteza.ae3.vfs.ars.ArsArray;
import ru.elteza.ae3.vfs.ars.ArsInterface;
import ru.elteza.ae3.vfs.ars.ArsRecord;
import ru.elteza.ae3.vfs.ars.ArsReference;

/**
 * Generic over the record, reference and array types of one ArsInterface, so one implementation
 * serves any storage. The object acts as every facet (binary, character, primitive, container,
 * mount) at once, which is why each to* method returns this.
 */
@ReflectionIgnore
abstract class EntryAbstract<O extends ArsRecord, R extends ArsReference<O>, A extends ArsArray<R>> extends
		BaseHostEmpty
		implements
		EntryBinary,
		EntryCharacter,
		EntryPrimitive,
		EntryContainer,
		EntryMount,
		Value<Entry> {

	/**
	 * Built once at class load from the reflected members of this class combined with
	 * Entry.PROTOTYPE through BaseFilterReplacePrototype, then shared by every instance through
	 * basePrototype.
	 */
	static final BaseObject PROTOTYPE = new BaseFilterReplacePrototype(Reflect.classToBasePrototype(EntryAbstract.class), Entry.PROTOTYPE);

	/**
	 * Running count of constructed instances, raised by one in each constructor call and never
	 * reset in this class.
	 */
	static long STS_CREATED = 0L;

	/**
	 * Storage that owns the records. It is handed to child entries made from this one and compared
	 * by identity before any move or hard link between two entries.
	 */
	final ArsInterface<O, R, A> storage;

	/**
	 * Not final because every mutation of this entry replaces it with the reference the storage
	 * returns, so later reads see the new target, key and time.
	 */
	private R reference;

	/**
	 * Both arguments are checked only when assertions are enabled.
	 */
	EntryAbstract(final ArsInterface<O, R, A> storage, final R reference) {

		assert storage != null : "Storage cannot be NULL!";
		assert reference != null : "Reference cannot be NULL!";

		this.storage = storage;
		this.reference = reference;

		EntryAbstract.STS_CREATED++;
	}

	/**
	 * Subclasses that do not override this share the single PROTOTYPE.
	 */
	@Override
	public BaseObject basePrototype() {

		return EntryAbstract.PROTOTYPE;
	}

	/**
	 * The entry is its own value, so this never waits, despite the declared exception.
	 */
	@Override
	public Entry baseValue() throws WaitTimeoutException {

		return this;
	}

	/**
	 * Makes a mounted view of this entry under a new key and mode. The storage builds a reference
	 * template from the current reference, and the assertions require the template to match the
	 * current reference's existence, to use the very same target object and to carry the requested
	 * mode. A null parent gives a root mount; otherwise the mount hangs under the given parent.
	 */
	@Override
	public final Entry clone(final Entry parent, final String key, final TreeLinkType mode) {

		final ArsInterface<O, R, A> storage = this.storage;
		final O keyObject = storage.createKeyForString(key);

		final R reference = storage.createReferenceTemplate(keyObject, mode, this.reference);
		assert reference != null : "NULL reference template, storage=" + storage + ", key=" + key;
		assert reference.isExist() == this.reference.isExist() : "Not equal: exist";
		// Identity comparison: the template must point at the same record object, not merely an
		// equal one.
		assert reference.getTarget() == this.reference.getTarget() : "Not equal: target, class=" + reference.getClass().getName();
		assert reference.getLinkageMode() == mode : "Not equal: mode, requested=" + mode + ", created=" + reference.getLinkageMode();

		return parent == null
			? new EntryRootMounted<>(this, storage, reference)
			: new EntryMounted<>(parent, this, storage, reference);
	}

	/**
	 * Moves this entry to the place named by another entry of the same storage. The destination's
	 * source record becomes the new source, and its key becomes the new key. Returns FALSE with
	 * nothing changed when this parent is missing, the destination is not an EntryAbstract, the
	 * destination uses another storage, or the destination's parent is missing. No containers are
	 * created on the way.
	 */
	@Override
	public final Value<Boolean> doMoveRename(final Entry to) {

		VfsStatusProvider.stDoRenameAttempts++;

		final Entry parent = this.getParent();
		assert parent != null : "Shouldn't try to rename root container";
		// A missing parent means there is no stored link to move.
		if (!parent.isExist()) {
			return BaseObject.FALSE;
		}

		final Entry entry = to;
		EntryAbstract<?, ?, ?> target;
		if (entry instanceof EntryAbstract && (target = (EntryAbstract<?, ?, ?>) entry) == (EntryAbstract<?, ?, ?>) entry) {
			if (target.storage != this.storage) {
				return BaseObject.FALSE;
			}
			final Entry parent2 = target.getParent();
			assert parent2 != null : "Shouldn't try to move/rename to a root container";
			if (!parent2.isExist()) {
				return BaseObject.FALSE;
			}
			final O source = this.reference.getSource();
			assert source != null : "Source shouldn't be NULL";
			// The unchecked cast relies on the identity check of the storages above, so both
			// references come from the same ArsInterface.
			final O newSource = (O) ((ArsReference<?>) target.reference).getSource();
			final String newKey = target.getKey();
			final O newKeyObject = this.storage.createKeyForString(newKey);
			// The old key, mode and target are passed with a fresh timestamp. baseValue waits for
			// the storage, and the returned reference replaces ours so getKey reports the new
			// name.
			this.reference = this.storage
					.doLinkMoveRename(this.reference, source, this.reference.getKey(), newSource, newKeyObject, this.reference.getLinkageMode(), System.currentTimeMillis(), this.reference
							.getTarget())
					.baseValue();
			assert this.reference != null : "Reference shouldn't be NULL";
			assert newKey.equals(this.reference.getKeyString()) : "Reference's key is not changed!";
			VfsStatusProvider.stDoRenameSuccess++;
			return BaseObject.TRUE;
		}
		return BaseObject.FALSE;
	}

	/**
	 * Renames within the same source record. Once the parent exists, it returns TRUE and never
	 * FALSE.
	 */
	@Override
	public final Value<Boolean> doRename(final String newKey) {

		VfsStatusProvider.stDoRenameAttempts++;

		final Entry parent = this.getParent();
		assert parent != null : "Shouldn't try to rename root container";
		if (!parent.isExist()) {
			return BaseObject.FALSE;
		}
		final O source = this.reference.getSource();
		assert source != null : "Source shouldn't be NULL";
		final O newKeyObject = this.storage.createKeyForString(newKey);
		this.reference = this.storage
				.doLinkRename(this.reference, source, this.reference.getKey(), newKeyObject, this.reference.getLinkageMode(), System.currentTimeMillis(), this.reference
						.getTarget())
				.baseValue();
		assert this.reference != null : "Reference shouldn't be NULL";
		assert newKey.equals(this.reference.getKeyString()) : "Reference's key is not changed!";
		VfsStatusProvider.stDoRenameSuccess++;
		return BaseObject.TRUE;
	}

	/**
	 * Replaces what this entry holds with binary content. An existing container is refused with
	 * IllegalStateException, and the assert fails first when assertions are on. An absent entry,
	 * or one that holds a primitive, text or binary, is overwritten.
	 */
	@Override
	public final Value<Boolean> doSetBinary(final TransferCopier binary) {

		VfsStatusProvider.stDoSetBinaryAttempts++;
		assert binary != null : "NULL argument";
		if (this.reference.isExist() && this.reference.getTarget().isContainer()) {
			assert false : "setBinary: Already exist and type is container, entry: " + this.getLocation();
			throw new IllegalStateException("Already exist and type is container, entry: " + this.getLocation());
		}
		// Missing ancestors are created first. doSetContainer on the parent recurses up through
		// its own parent, so writing a/b/c into an empty tree makes a, then a/b, and then links c.
		final Entry parent = this.getParent();
		if (parent != null && !this.getParent().isExist()) {
			parent.doSetContainer();
		}

		// The record is built before it is linked. The debug checks require its length to equal
		// the input, so a 10-byte copier must yield a 10-byte record.
		final O created = this.storage.createBinaryTemplate(binary);
		// These checks are asserts inside the if, so they run only when Report.MODE_DEBUG is set
		// and assertions are enabled.
		if (Report.MODE_DEBUG) {
			assert created != null : "Should never create NULL templates!";
			assert created.isBinary() : "Should be binary";
			assert created.getBinaryContentLength() == binary.length() : "Wrong length: " + created.getBinaryContentLength() + " vs " + binary.length();
			assert this.storage.getBinary(created) != null : "NULL content reference";
			assert this.storage.getBinary(created).baseValue() != null : "NULL content";
		}
		// The link keeps its source, key and mode; only the target and the timestamp change.
		this.reference = this.storage
				.doLinkSet(this.reference, this.reference.getSource(), this.reference.getKey(), this.reference.getLinkageMode(), System.currentTimeMillis(), created)
				.baseValue();
		if (Report.MODE_DEBUG) {
			assert this.reference != null : "Reference shouldn't be NULL";
			assert this.reference.getTarget() != null : "Reference target shouldn't be NULL";
			assert this.reference.getLinkageMode() != null : "Reference mode shouldn't be NULL";
			assert this.reference.isExist() : "Reference expected to exist after explicit creation, referenceClass=" + this.reference.getClass().getName();
		}
		VfsStatusProvider.stDoSetBinarySuccess++;
		return BaseObject.TRUE;
	}

	/**
	 * Idempotent for containers: an existing container returns TRUE at once, without counting an
	 * attempt. An existing target of another kind throws, so content is never silently turned into
	 * a directory. A reference that exists but has no target is treated as missing and gets a new
	 * container.
	 */
	@Override
	public final Value<Boolean> doSetContainer() {

		if (this.reference.isExist()) {
			final O target = this.reference.getTarget();
			if (target != null) {
				if (target.isContainer()) {
					return BaseObject.TRUE;
				}
				throw new IllegalStateException("setContainer: Already exist and type is not a container, entry: " + this.getLocation());
			}
		}

		VfsStatusProvider.stDoSetContainerAttempts++;
		final Entry parent = this.getParent();
		// Recursion stops at an entry whose parent exists, or at the root, whose getParent is
		// null.
		if (parent != null && !this.getParent().isExist()) {
			parent.doSetContainer();
		}

		final O created = this.storage.createContainerTemplate();
		assert created != null : "Should never create NULL templates!";
		this.reference = this.storage
				.doLinkSet(this.reference, this.reference.getSource(), this.reference.getKey(), this.reference.getLinkageMode(), System.currentTimeMillis(), created)
				.baseValue();
		if (Report.MODE_DEBUG) {
			assert this.reference != null : "Reference shouldn't be NULL";
			assert this.reference.getTarget() != null : "Reference target shouldn't be NULL";
			assert this.reference.getLinkageMode() != null : "Reference mode shouldn't be NULL";
			assert this.reference.isExist() : "Reference expected to exist after explicit creation, referenceClass=" + this.reference.getClass().getName();
		}
		VfsStatusProvider.stDoSetContainerSuccess++;
		return BaseObject.TRUE;
	}

	/**
	 * Re-links the current target with the caller's timestamp instead of the current time, so the
	 * content stays the same. Like the content setters, it first creates a missing parent
	 * container.
	 */
	@Override
	public final Value<Boolean> doSetLastModified(final long lastModified) {

		VfsStatusProvider.stDoSetModifiedAttempts++;

		final Entry parent = this.getParent();
		if (parent != null && !this.getParent().isExist()) {
			parent.doSetContainer();
		}
		this.reference = this.storage
				.doLinkSet(this.reference, this.reference.getSource(), this.reference.getKey(), this.reference.getLinkageMode(), lastModified, this.reference.getTarget())
				.baseValue();
		assert this.reference != null : "Reference shouldn't be NULL";
		assert this.reference.getTarget() != null : "Reference target shouldn't be NULL";
		assert this.reference.getLinkageMode() != null : "Reference mode shouldn't be NULL";
		assert this.reference.isExist() : "Reference expected to exist after explicit creation, referenceClass=" + this.reference.getClass().getName();
		VfsStatusProvider.stDoSetModifiedSuccess++;
		return BaseObject.TRUE;
	}

	/**
	 * Null, UNDEFINED and GUID_UNDEFINED all mean removal. They go to doUnlink and are counted as
	 * unlink attempts, not primitive ones.
	 */
	@Override
	public final Value<Boolean> doSetPrimitive(final Object primitive) {

		if (primitive == BaseObject.UNDEFINED || primitive == null || primitive == Guid.GUID_UNDEFINED) {
			return this.doUnlink();
		}

		VfsStatusProvider.stDoSetPrimitiveAttempts++;
		if (this.reference.isExist() && this.reference.getTarget().isContainer()) {
			assert false : "setPrimitive: Already exist and type is container, entry: " + this.getLocation();
			throw new IllegalStateException("Already exist and type is container, entry: " + this.getLocation());
		}
		final Entry parent = this.getParent();
		if (parent != null && !this.getParent().isExist()) {
			parent.doSetContainer();
		}

		// A value that is already a Guid is stored as it is. Anything else goes through
		// Guid.forUnknown, and a null result means the value has no inline form and is rejected.
		final Guid guidPrimitive = primitive instanceof Guid
			? (Guid) primitive
			: Guid.forUnknown(primitive);
		if (guidPrimitive == null) {
			throw new IllegalArgumentException("Not a primitive (cannot be stored inline)");
		}
		final O created = this.storage.createPrimitiveTemplate(guidPrimitive);
		assert created != null : "Should never create NULL templates!";
		this.reference = this.storage
				.doLinkSet(this.reference, this.reference.getSource(), this.reference.getKey(), this.reference.getLinkageMode(), System.currentTimeMillis(), created)
				.baseValue();
		assert this.reference != null : "Reference shouldn't be NULL";
		assert this.reference.getTarget() != null : "Reference target shouldn't be NULL";
		assert this.reference.getLinkageMode() != null : "Reference mode shouldn't be NULL";
		assert this.reference.isExist() : "Reference expected to exist after explicit creation, referenceClass=" + this.reference.getClass().getName();
		VfsStatusProvider.stDoSetPrimitiveSuccess++;
		return BaseObject.TRUE;
	}

	/**
	 * Follows the same steps as doSetBinary. The storage may keep text as a primitive, character
	 * or binary record, as the debug assertion allows, but getText on the new record must still
	 * yield content.
	 */
	@Override
	public final Value<Boolean> doSetText(final CharSequence text) {

		VfsStatusProvider.stDoSetTextAttempts++;
		assert text != null : "NULL argument";
		if (this.reference.isExist() && this.reference.getTarget().isContainer()) {
			assert false : "setText: Already exist and type is container, entry: " + this.getLocation();
			throw new IllegalStateException("Already exist and type is container, entry: " + this.getLocation());
		}
		final Entry parent = this.getParent();
		if (parent != null && !this.getParent().isExist()) {
			parent.doSetContainer();
		}

		final O created = this.storage.createTextTemplate(text);
		if (Report.MODE_DEBUG) {
			assert created != null : "Should never create NULL templates!";
			assert created.isPrimitive() || created.isCharacter() || created.isBinary() : "Should be binary at least (when text is not directly supported)";
			assert this.storage.getText(created) != null : "NULL content reference";
			assert this.storage.getText(created).baseValue() != null : "NULL content";
		}
		this.reference = this.storage
				.doLinkSet(this.reference, this.reference.getSource(), this.reference.getKey(), this.reference.getLinkageMode(), System.currentTimeMillis(), created)
				.baseValue();
		if (Report.MODE_DEBUG) {
			assert this.reference != null : "Reference shouldn't be NULL";
			assert this.reference.getTarget() != null : "Reference target shouldn't be NULL";
			assert this.reference.getLinkageMode() != null : "Reference mode shouldn't be NULL";
			assert this.reference.isExist() : "Reference expected to exist after explicit creation, referenceClass=" + this.reference.getClass().getName();
		}
		VfsStatusProvider.stDoSetTextSuccess++;
		return BaseObject.TRUE;
	}

	/**
	 * Removes this link from the parent's record. Deleting the root is refused with FALSE. A
	 * missing parent means there is nothing to delete, so TRUE is returned and counted as a
	 * success. Otherwise the result is TRUE only if the returned reference no longer exists.
	 */
	@Override
	public final Value<Boolean> doUnlink() {

		VfsStatusProvider.stDoUnlinkAttempts++;

		final Entry parent = this.getParent();
		if (parent == null) {
			assert false : "Shouldn't try do delete root container";
			return BaseObject.FALSE;
		}
		if (!this.getParent().isExist()) {
			VfsStatusProvider.stDoUnlinkSuccess++;
			return BaseObject.TRUE;
		}
		final O source = this.reference.getSource();
		assert source != null : "Source shouldn't be NULL";
		// The storage's result replaces the reference, so later calls on this entry see the
		// deleted state.
		this.reference = this.storage.doLinkDelete(this.reference, source, this.reference.getKey(), this.reference.getLinkageMode()).baseValue();
		assert this.reference != null : "Reference shouldn't be NULL";
		VfsStatusProvider.stDoUnlinkSuccess++;
		return this.reference.isExist()
			? BaseObject.FALSE
			: BaseObject.TRUE;
	}

	/**
	 * Returns this entry's target record and creates a container only when there is no target at
	 * all. An existing target of any kind is returned as it is. doSetContainer cannot throw here,
	 * because its non-container check needs a target. baseValue waits for the creation to finish
	 * before the new target is read.
	 */
	private O ensureThisContainerCreated() throws WaitTimeoutException {

		O target = this.reference.getTarget();
		if (target != null) {
			return target;
		}
		this.doSetContainer().baseValue();
		target = this.reference.getTarget();
		assert target != null : "ensureContainer, target is null (" + this.getLocation() + ", ref=" + this.reference + ", refClass=" + this.reference.getClass().getName() + ")!";
		return target;
	}

	/**
	 * Blocking form of getBinaryContent, which waits through baseValue. It needs an existing
	 * target, and that is checked only by the assertion.
	 */
	@Override
	public final TransferCopier getBinary() {

		VfsStatusProvider.stReadBinaryContent++;
		final O target = this.reference.getTarget();
		assert target != null : "getBinary, target is null (" + this.getLocation() + ", ref=" + this.reference + ", refClass=" + this.reference.getClass().getName() + ")!";
		return this.storage.getBinary(target).baseValue();
	}

	/**
	 * Hands back the storage value without waiting, so the caller decides when to block.
	 */
	@Override
	public final Value<? extends TransferCopier> getBinaryContent() {

		VfsStatusProvider.stReadBinaryContent++;
		final O target = this.reference.getTarget();
		assert target != null : "getBinaryContent, target is null (" + this.getLocation() + ", ref=" + this.reference + ", refClass=" + this.reference.getClass().getName() + ")!";
		return this.storage.getBinary(target);
	}

	/**
	 * Takes the length straight from the target record, with no storage read. The counter assert
	 * ANDs the old count with 0, which always gives 0, so it never fails: a count of 7 gives 7 & 0
	 * = 0.
	 */
	@Override
	public final long getBinaryContentLength() {

		// counted only when assertions are enabled
		assert (VfsStatusProvider.stGetBinaryContentLength++ & 0L) == 0L;
		final O target = this.reference.getTarget();
		assert target != null : "getBinaryLength, target is null (" + this.getLocation() + ", ref=" + this.reference + ", refClass=" + this.reference.getClass().getName() + ")!";
		return target.getBinaryContentLength();
	}

	/**
	 * Unlike the binary length, this loads the whole text through the storage and measures it. A
	 * missing target gives 0 instead of failing.
	 */
	@Override
	public final long getCharacterContentLength() {

		// counted only when assertions are enabled
		assert (VfsStatusProvider.stGetCharacterContentLength++ & 0L) == 0L;
		final O target = this.reference.getTarget();
		if (target == null) {
			return 0L;
		}
		VfsStatusProvider.stReadTextContent++;
		assert target != null : "getTextLength, target is null (" + this.getLocation() + ", ref=" + this.reference + ", refClass=" + this.reference.getClass().getName() + ")!";
		return this.storage.getText(target).baseValue().length();
	}

	/**
	 * Reads child key as bytes. A mount registered on the root storage for this entry and key
	 * wins. Otherwise the link is looked up in this target with a null default mode, so a missing
	 * child gives Base.forNull and nothing is created for it.
	 */
	public Value<? extends TransferCopier> getContentAsBinary(final String key) {

		// Requires Storage.ROOT to be an EntryVfsRootImpl; any other root type makes this cast
		// throw ClassCastException.
		final VfsStorage storage = ((EntryVfsRootImpl) Storage.ROOT).storage;
		final Entry entry = storage.getMountedByKey(this, key);
		if (entry != null) {
			return entry.toBinary().getBinaryContent();
		}
		// Reading a child of a missing entry creates this entry as an empty container as a side
		// effect.
		if (!this.reference.isExist()) {
			this.doSetContainer();
		}
		final O target = this.reference.getTarget();
		assert target != null : "contentAsBinary, target is null (" + this.getLocation() + ", ref=" + this.reference + ", refClass=" + this.reference.getClass().getName() + ")!";
		// Checked again after the creation attempt, so a reference that still reports missing
		// reads as null.
		if (!this.reference.isExist()) {
			return Base.forNull();
		}
		VfsStatusProvider.stReadContentValue++;
		final O keyObject = this.storage.createKeyForString(key);
		final Value<R> link = this.storage.getLink(target, keyObject, null);
		if (link == null) {
			return Base.forNull();
		}
		// An unfinished future is not awaited. The wrapper resolves and converts it later, which
		// keeps this call from blocking.
		if (link instanceof final FutureValue<R> future && !future.isDone()) {
			return new FutureLinkValueAsBinary<>(this.storage, future);
		}
		final R baseValue = link.baseValue();
		if (baseValue == null) {
			return Base.forNull();
		}
		// A link whose target record is gone is reported to the ae3.vfs receiver, if there is one,
		// and read as null.
		final O guid = baseValue.getTarget();
		if (guid == null) {
			final ReportReceiver receiver = Report.createReceiver("ae3.vfs");
			if (receiver != null) {
				receiver.event("EntryAbstract", "ERROR", "Dead target, key: " + key + ", this: " + this);
			}
			return Base.forNull();
		}
		// Conversion order: binary as it is; a primitive through String.valueOf as UTF-8, so 42
		// becomes the bytes of "42"; a character record through the storage text. Any other kind,
		// such as a container, throws.
		if (guid.isBinary()) {
			return this.storage.getBinary(guid);
		}
		if (guid.isPrimitive()) {
			return Transfer.createCopierUtf8(String.valueOf(guid.getPrimitiveValue()));
		}
		if (guid.isCharacter()) {
			return Transfer.createCopierUtf8(this.storage.getText(guid).toString());
		}
		throw new IllegalArgumentException("Don't know how to materialize, record: " + guid);
	}

	/**
	 * Text counterpart of getContentAsBinary. defaultValue is used only by the future wrapper; the
	 * synchronous paths return Base.forNull for a missing child.
	 */
	public Value<? extends CharSequence> getContentAsText(final String key, final CharSequence defaultValue) {

		final VfsStorage storage = ((EntryVfsRootImpl) Storage.ROOT).storage;
		final Entry entry = storage.getMountedByKey(this, key);
		if (entry != null) {
			return entry.toCharacter().getTextContent();
		}
		if (!this.reference.isExist()) {
			this.doSetContainer();
		}
		final O target = this.reference.getTarget();
		assert target != null : "contentAsText, target is null (" + this.getLocation() + ", ref=" + this.reference + ", refClass=" + this.reference.getClass().getName() + ")!";
		if (!this.reference.isExist()) {
			return Base.forNull();
		}
		VfsStatusProvider.stReadContentValue++;
		final O keyObject = this.storage.createKeyForString(key);
		final Value<R> link = this.storage.getLink(target, keyObject, null);
		if (link == null) {
			return Base.forNull();
		}
		if (link instanceof final FutureValue<R> future && !future.isDone()) {
			return new FutureLinkValueAsText<>(this.storage, future, defaultValue);
		}
		final R baseValue = link.baseValue();
		if (baseValue == null) {
			return Base.forNull();
		}
		final O guid = baseValue.getTarget();
		if (guid == null) {
			final ReportReceiver receiver = Report.createReceiver("ae3.vfs");
			if (receiver != null) {
				receiver.event("EntryAbstract", "ERROR", "Dead target, key: " + key + ", this: " + this);
			}
			return Base.forNull();
		}
		// The order of preference differs from the binary reader: character first, then a
		// primitive through its base string form, then binary decoded as UTF-8.
		if (guid.isCharacter()) {
			return this.storage.getText(guid);
		}
		if (guid.isPrimitive()) {
			return Base.forUnknown(guid.getPrimitiveValue()).baseToString();
		}
		if (guid.isBinary()) {
			return Base.forString(this.storage.getBinary(guid).baseValue().toStringUtf8());
		}
		throw new IllegalArgumentException("Don't know how to materialize, record: " + guid);
	}

	/**
	 * Lists children without creating anything: a missing entry or a target that is not a
	 * container gives Base.forNull. The storage's link array is wrapped in a CollectionList that
	 * also receives this entry.
	 */
	@Override
	public final Value<? extends BaseList<Entry>> getContentCollection(final TreeReadType type) {

		VfsStatusProvider.stReadContentCollection++;
		if (!this.reference.isExist()) {
			return Base.forNull();
		}
		final O target = this.reference.getTarget();
		assert target != null : "contentCollection, target is null (" + this.getLocation() + ", ref=" + this.reference + ", refClass=" + this.reference.getClass().getName() + ")!";
		if (!target.isContainer()) {
			return Base.forNull();
		}
		final Value<A> links = this.storage.getLinks(target, type);
		if (links == null) {
			return Base.forNull();
		}
		return new CollectionList<>(this, links);
	}

	/**
	 * Returns the child entry for key. With a null defaultMode, a missing entry or a missing link
	 * gives null. With a mode, a missing entry is first made a container, and the storage is asked
	 * with that mode, which, by the assertion below, must yield a non-null link.
	 */
	@Override
	public final Value<? extends Entry> getContentElement(final String key, final TreeLinkType defaultMode) {

		final VfsStorage storage = ((EntryVfsRootImpl) Storage.ROOT).storage;
		final Entry entry = storage.getMountedByKey(this, key);
		if (entry != null) {
			// Mounted entries that already implement Value are returned directly; the others are
			// wrapped in a ValueSimple.
			if (entry instanceof Value) {
				return (Value<Entry>) entry;
			}
			return new ValueSimple<>(entry);
		}
		if (!this.reference.isExist()) {
			if (defaultMode == null) {
				return Base.forNull();
			}
			this.doSetContainer();
		}
		final O target = this.reference.getTarget();
		assert target != null : "contentElement, target is null (" + this.getLocation() + ", ref=" + this.reference + ", refClass=" + this.reference.getClass().getName() + ")!";
		VfsStatusProvider.stReadContentElement++;
		final O keyObject = this.storage.createKeyForString(key);
		final Value<R> link = this.storage.getLink(target, keyObject, defaultMode);
		assert link != null || defaultMode == null : "Storage should never return NULL link on getLink() when default mode is not NULL";
		if (link == null) {
			return Base.forNull();
		}
		if (link instanceof final FutureValue<R> future && !future.isDone()) {
			return new FutureEntry<>(this, future, key);
		}
		final R reference = link.baseValue();
		if (reference == null) {
			return Base.forNull();
		}
		// A resolved link becomes an EntryNormal child that shares this storage.
		return new EntryNormal<>(this, this.storage, reference);
	}

	/**
	 * Returns the child's primitive value as a BaseObject. Every absent path gives defaultValue,
	 * or UNDEFINED when defaultValue is null; a pending future is wrapped together with
	 * defaultValue.
	 */
	public final BaseObject getContentPrimitive(final String key, final BaseObject defaultValue) {

		final VfsStorage storage = ((EntryVfsRootImpl) Storage.ROOT).storage;
		final Entry entry = storage.getMountedByKey(this, key);
		if (entry != null) {
			return Base.forUnknown(entry.toPrimitive().getPrimitiveValue());
		}
		if (!this.reference.isExist()) {
			this.doSetContainer();
		}
		final O target = this.reference.getTarget();
		assert target != null : "contentPrimitive, target is null (" + this.getLocation() + ", ref=" + this.reference + ", refClass=" + this.reference.getClass().getName() + ")!";
		if (!this.reference.isExist()) {
			return defaultValue == null
				? BaseObject.UNDEFINED
				: defaultValue;
		}
		VfsStatusProvider.stReadContentPrimitive++;
		final O keyObject = this.storage.createKeyForString(key);
		final Value<R> link = this.storage.getLink(target, keyObject, null);
		if (link == null) {
			return defaultValue == null
				? BaseObject.UNDEFINED
				: defaultValue;
		}
		if (link instanceof final FutureValue<R> future && !future.isDone()) {
			return new FutureLinkPrimitiveValue<>(future, defaultValue);
		}
		final R baseValue = link.baseValue();
		if (baseValue == null) {
			return defaultValue == null
				? BaseObject.UNDEFINED
				: defaultValue;
		}
		return Base.forUnknown(baseValue.getTarget().getPrimitiveValue());
	}

	/**
	 * Pages through children between optional bounds; a null keyStart or keyStop leaves that side
	 * open. Unlike getContentCollection, it creates this entry as a container when it is missing.
	 * limit and backwards go to the storage unchanged; isContainerEmpty uses the same call with a
	 * limit of 1.
	 */
	@Override
	public final Value<? extends BaseList<Entry>> getContentRange(
			final String keyStart,
			final String keyStop,
			final int limit,
			final boolean backwards,
			final TreeReadType type) {

		VfsStatusProvider.stReadContentCollection++;
		if (!this.reference.isExist()) {
			this.doSetContainer();
		}
		final O target = this.reference.getTarget();
		assert target != null : "contentRange, target is null (" + this.getLocation() + ", ref=" + this.reference + ", refClass=" + this.reference.getClass().getName() + ")!";
		final O keyStartObject = keyStart == null
			? null
			: this.storage.createKeyForString(keyStart);
		final O keyStopObject = keyStop == null
			? null
			: this.storage.createKeyForString(keyStop);
		final Value<A> links = this.storage.getLinksRange(target, keyStartObject, keyStopObject, limit, backwards, type);
		if (links == null) {
			return Base.forNull();
		}
		return new CollectionList<>(this, links);
	}

	/**
	 * Reads a child as a script value. A primitive becomes its value; character and binary records
	 * become the storage's value objects, wrapped by Base.forUnknown without waiting. A missing
	 * link, a missing entry or a dead target gives UNDEFINED.
	 */
	public final BaseObject getContentValue(final String key) {

		final VfsStorage storage = ((EntryVfsRootImpl) Storage.ROOT).storage;
		final Entry entry = storage.getMountedByKey(this, key);
		if (entry != null) {
			return Base.forUnknown(entry.getValue());
		}
		if (!this.reference.isExist()) {
			this.doSetContainer();
		}
		final O target = this.reference.getTarget();
		assert target != null : "contentValue, target is null (" + this.getLocation() + ", ref=" + this.reference + ", refClass=" + this.reference.getClass().getName() + ")!";
		if (!this.reference.isExist()) {
			return BaseObject.UNDEFINED;
		}
		VfsStatusProvider.stReadContentValue++;
		final O keyObject = this.storage.createKeyForString(key);
		final Value<R> link = this.storage.getLink(target, keyObject, null);
		if (link == null) {
			return BaseObject.UNDEFINED;
		}
		if (link instanceof final FutureValue<R> future && !future.isDone()) {
			return new FutureLinkValue<>(this.storage, future);
		}
		final R baseValue = link.baseValue();
		if (baseValue == null) {
			return BaseObject.UNDEFINED;
		}
		final O guid = baseValue.getTarget();
		if (guid == null) {
			final ReportReceiver receiver = Report.createReceiver("ae3.vfs");
			if (receiver != null) {
				receiver.event("EntryAbstract", "ERROR", "Dead target, key: " + key + ", this: " + this);
			}
			return BaseObject.UNDEFINED;
		}
		if (guid.isPrimitive()) {
			return Base.forUnknown(guid.getPrimitiveValue());
		}
		if (guid.isCharacter()) {
			return Base.forUnknown(this.storage.getText(guid));
		}
		if (guid.isBinary()) {
			return Base.forUnknown(this.storage.getBinary(guid));
		}
		throw new IllegalArgumentException("Don't know how to materialize, record: " + guid);
	}

	/**
	 * Handles a null reference even though the constructor asserts it is non-null.
	 */
	@Override
	public final String getKey() {

		if (this.reference == null) {
			return null;
		}
		return this.reference.getKeyString();
	}

	/**
	 * The time is read from the link, which is where doSetLastModified writes it.
	 */
	@Override
	public final long getLastModified() {

		// counted only when assertions are enabled
		assert (VfsStatusProvider.stGetLastModified++ & 0L) == 0L;
		return this.reference.getLastModified();
	}

	@Override
	public final TreeLinkType getMode() {

		return this.reference.getLinkageMode();
	}

	/**
	 * Plain entries are not mounts, and isMount agrees by returning false.
	 */
	@Override
	public Entry getMountTarget() {

		return null;
	}

	/**
	 * A null target, meaning nothing is stored, gives null rather than an undefined guid.
	 */
	@Override
	public final Guid getPrimitiveGuid() {

		final O target = this.reference.getTarget();
		return target == null
			? null
			: this.reference.getTarget().getPrimitiveGuid();
	}

	@Override
	public final Object getPrimitiveValue() {

		final O target = this.reference.getTarget();
		return target == null
			? null
			: this.reference.getTarget().getPrimitiveValue();
	}

	/**
	 * Script-side form that returns the target's base value, or null when nothing is stored.
	 */
	public final BaseObject getPrimitiveValue(final ExecProcess ctx) {

		final O target = this.reference.getTarget();
		return target == null
			? null
			: this.reference.getTarget().getPrimitiveBaseValue();
	}

	/**
	 * Blocking read of the target's text that waits through baseValue; null when nothing is
	 * stored.
	 */
	@Override
	public final CharSequence getText() {

		final O target = this.reference.getTarget();
		if (target == null) {
			return null;
		}
		VfsStatusProvider.stReadTextContent++;
		return this.storage.getText(target).baseValue();
	}

	/**
	 * Non-blocking form of getText; a missing target gives Base.forNull instead of null.
	 */
	@Override
	public final Value<? extends CharSequence> getTextContent() {

		final O target = this.reference.getTarget();
		if (target == null) {
			return Base.forNull();
		}
		VfsStatusProvider.stReadTextContent++;
		return this.storage.getText(target);
	}

	/**
	 * The kind tests read only the target record, so they make no storage call; a missing target
	 * answers false.
	 */
	@Override
	public final boolean isBinary() {

		final O target = this.reference.getTarget();
		if (target == null || !target.isBinary()) {
			return false;
		}
		return true;
	}

	@Override
	public final boolean isCharacter() {

		final O target = this.reference.getTarget();
		if (target == null || !target.isCharacter()) {
			return false;
		}
		return true;
	}

	@Override
	public final boolean isContainer() {

		final O target = this.reference.getTarget();
		if (target == null || !target.isContainer()) {
			return false;
		}
		return true;
	}

	/**
	 * Asks for at most one persistent link from the start of the range. A null or empty answer, or
	 * a missing target, counts as empty, so a container with 500 children still fetches only one.
	 */
	@Override
	public final boolean isContainerEmpty() {

		final O target = this.reference.getTarget();
		if (target == null) {
			return true;
		}
		VfsStatusProvider.stIsContainerEmpty++;
		final Value<A> links = this.storage.getLinksRange(target, null, null, 1, false, TreeReadType.PERSISTENT);
		if (links == null || links.baseValue().size() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isExist() {

		return this.reference.isExist();
	}

	/**
	 * Binary and primitive targets count as files; character and container targets do not.
	 */
	@Override
	public final boolean isFile() {

		final O target = this.reference.getTarget();
		if (target == null || !target.isBinary() && !target.isPrimitive()) {
			return false;
		}
		return true;
	}

	/**
	 * Hidden belongs to the link mode, not the target record, so two links to one record can
	 * differ.
	 */
	public final boolean isHidden() {

		return this.reference.getLinkageMode().isHidden();
	}

	@Override
	public boolean isMount() {

		return false;
	}

	@Override
	public final boolean isPrimitive() {

		final O target = this.reference.getTarget();
		if (target == null || target.isPrimitive()) {
			return true;
		}
		return false;
	}

	/**
	 * Writes a child directly by key, without building a child entry. It makes sure this entry has
	 * a target, builds a binary record and links it under that target. The Value from doLinkSet is
	 * returned without baseValue, which leaves any waiting to the caller.
	 */
	public final Value<?> setContentBinary(final String key, final TreeLinkType mode, final TransferCopier binary) {

		VfsStatusProvider.stDoSetBinaryAttempts++;
		final O target = this.ensureThisContainerCreated();
		final O keyObject = this.storage.createKeyForString(key);
		final O created = this.storage.createBinaryTemplate(binary);
		if (Report.MODE_DEBUG) {
			assert keyObject != null : "Should never create NULL keys!";
			assert created != null : "Should never create NULL templates!";
			assert created.isBinary() : "Should be binary";
			assert created.getBinaryContentLength() == binary.length() : "Wrong length: " + created.getBinaryContentLength() + " vs " + binary.length();
			assert this.storage.getBinary(created) != null : "NULL content reference";
			assert this.storage.getBinary(created).baseValue() != null : "NULL content";
		}
		// The null first argument is passed because no prior reference object for the child exists
		// here; doSetBinary passes its own reference instead.
		final Value<R> result = this.storage.doLinkSet(null, target, keyObject, mode, System.currentTimeMillis(), created);
		VfsStatusProvider.stDoSetBinarySuccess++;
		return result;
	}

	/**
	 * Builds a new container record and hands it to doLinkSet for key, without checking what the
	 * key holds now. The existing-type checks of doSetContainer do not apply here.
	 */
	public final Value<?> setContentContainer(final String key, final TreeLinkType mode) {

		VfsStatusProvider.stDoSetContainerAttempts++;
		final O target = this.ensureThisContainerCreated();
		final O keyObject = this.storage.createKeyForString(key);
		final O created = this.storage.createContainerTemplate();
		if (Report.MODE_DEBUG) {
			assert keyObject != null : "Should never create NULL keys!";
			assert created != null : "Should never create NULL templates!";
		}
		final Value<R> result = this.storage.doLinkSet(null, target, keyObject, mode, System.currentTimeMillis(), created);
		VfsStatusProvider.stDoSetContainerSuccess++;
		return result;
	}

	/**
	 * Links key to the very target record of another entry, so both names share one record. An
	 * entry from a different storage gives BaseObject.NULL. Because of the cast, any argument that
	 * is not an EntryAbstract throws ClassCastException.
	 */
	public final Value<?> setContentHardlink(final String key, final TreeLinkType mode, final Entry entry) {

		VfsStatusProvider.stDoSetHardlinkAttempts++;
		final O target = this.ensureThisContainerCreated();
		final O keyObject = this.storage.createKeyForString(key);
		assert keyObject != null : "Should never create NULL keys!";
		final EntryAbstract<?, ?, ?> realEntry = (EntryAbstract<?, ?, ?>) entry;
		if (realEntry.storage != this.storage) {
			return BaseObject.NULL;
		}
		// The unchecked cast rests on the storage identity check above.
		final O linked = (O) ((ArsReference<?>) realEntry.reference).getTarget();
		assert linked != null : "Can't link, target is null: target entry is " + entry;
		final Value<R> result = this.storage.doLinkSet(null, target, keyObject, mode, System.currentTimeMillis(), linked);
		VfsStatusProvider.stDoSetHardlinkSuccess++;
		return result;
	}

	/**
	 * Null-like values delete the key through setContentUndefined, the same way doSetPrimitive
	 * treats them; any other value must convert to a Guid or the call throws.
	 */
	public final Value<?> setContentPrimitive(final String key, final TreeLinkType mode, final Object primitive) {

		final O keyObject = this.storage.createKeyForString(key);
		assert keyObject != null : "Should never create NULL keys!";
		if (primitive == null || primitive == BaseObject.UNDEFINED || primitive == Guid.GUID_UNDEFINED) {
			return this.setContentUndefined(key);
		}
		VfsStatusProvider.stDoSetPrimitiveAttempts++;
		final O target = this.ensureThisContainerCreated();
		final Guid guidPrimitive = primitive instanceof Guid
			? (Guid) primitive
			: Guid.forUnknown(primitive);
		if (guidPrimitive == null) {
			throw new IllegalArgumentException("Not a primitive (cannot be stored inline)");
		}
		final O created = this.storage.createPrimitiveTemplate(guidPrimitive);
		assert created != null : "Should never create NULL templates!";
		final Value<R> result = this.storage.doLinkSet(null, target, keyObject, mode, System.currentTimeMillis(), created);
		VfsStatusProvider.stDoSetPrimitiveSuccess++;
		return result;
	}

	/**
	 * A null text deletes the key; an empty sequence goes on to createTextTemplate like any other
	 * text.
	 */
	public final Value<?> setContentText(final String key, final TreeLinkType mode, final CharSequence text) {

		final O keyObject = this.storage.createKeyForString(key);
		assert keyObject != null : "Should never create NULL keys!";
		if (text == null) {
			return this.setContentUndefined(key);
		}
		VfsStatusProvider.stDoSetTextAttempts++;
		final O target = this.ensureThisContainerCreated();
		final O created = this.storage.createTextTemplate(text);
		if (Report.MODE_DEBUG) {
			assert created != null : "Should never create NULL templates!";
			assert created.isPrimitive() || created.isCharacter() || created.isBinary() : "Should be binary at least (when text is not directly supported)";
			assert this.storage.getText(created) != null : "NULL content reference";
			assert this.storage.getText(created).baseValue() != null : "NULL content";
		}
		final Value<R> result = this.storage.doLinkSet(null, target, keyObject, mode, System.currentTimeMillis(), created);
		VfsStatusProvider.stDoSetTextSuccess++;
		return result;
	}

	/**
	 * Deletes key under this target, giving this entry a container first if it has no target. The
	 * mode passed is this entry's own linkage mode, not one chosen by the caller.
	 */
	public final Value<?> setContentUndefined(final String key) {

		VfsStatusProvider.stDoUnlinkAttempts++;
		final O target = this.ensureThisContainerCreated();
		final Value<R> result = this.storage.doLinkDelete(null, target, this.storage.createKeyForString(key), this.reference.getLinkageMode());
		VfsStatusProvider.stDoUnlinkSuccess++;
		return result;
	}

	/**
	 * Every view is this object itself, with no conversion or check.
	 */
	@Override
	public final EntryBinary toBinary() {

		return this;
	}

	@Override
	public final EntryCharacter toCharacter() {

		return this;
	}

	@Override
	public final EntryContainer toContainer() {

		return this;
	}

	@Override
	public final EntryMount toMount() {

		return this;
	}

	@Override
	public final EntryPrimitive toPrimitive() {

		return this;
	}

	/**
	 * Script-style description built from the simple class name and the location, for example
	 * "[object EntryNormal(" + location + ")]" for an EntryNormal.
	 */
	@Override
	public final String toString() {

		return "[object " + this.getClass().getSimpleName() + "(" + this.getLocation() + ")]";
	}
}
