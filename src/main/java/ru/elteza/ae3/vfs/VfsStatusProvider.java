/*
 * Reports counters of VFS entry operations through the status registry, which Storage registers
 * once while building its root. The counters are package-visible static fields, so code in the
 * package can update them without a provider instance. statusFill copies their current values into
 * the status data under readable labels, together with the created-entries count kept by
 * EntryAbstract. Every other method returns a constant.
 */
package ru.elteza.ae3.vfs;

import ru.elteza.ae3.status.StatusInfo;
import ru.elteza.ae3.status.StatusProvider;

/** Counts the operations on entries and tells the counts as the status of the VFS. */
final class VfsStatusProvider implements StatusProvider {

	/**
	 * Counters start at zero and are plain static longs. statusFill reads each one separately, so
	 * the reported set is not one consistent snapshot while entries are being changed.
	 */
	static long stDoRenameAttempts = 0L;

	static long stDoRenameSuccess = 0L;

	static long stDoSetBinaryAttempts = 0L;

	static long stDoSetBinarySuccess = 0L;

	static long stDoSetContainerAttempts = 0L;

	static long stDoSetContainerSuccess = 0L;

	/**
	 * The hardlink pair is reported in the same way as the operation pairs beside it, as attempts
	 * and successes.
	 */
	static long stDoSetHardlinkAttempts = 0L;

	static long stDoSetHardlinkSuccess = 0L;

	static long stDoSetModifiedAttempts = 0L;

	static long stDoSetModifiedSuccess = 0L;

	static long stDoSetPrimitiveAttempts = 0L;

	static long stDoSetPrimitiveSuccess = 0L;

	static long stDoSetTextAttempts = 0L;

	static long stDoSetTextSuccess = 0L;

	static long stDoUnlinkAttempts = 0L;

	static long stDoUnlinkSuccess = 0L;

	/**
	 * From here on each operation has a single counter instead of an attempts and success pair.
	 */
	static long stGetBinaryContentLength = 0L;

	static long stGetCharacterContentLength = 0L;

	static long stGetLastModified = 0L;

	static long stIsContainerEmpty = 0L;

	static long stReadBinaryContent = 0L;

	static long stReadContentCollection = 0L;

	static long stReadContentElement = 0L;

	static long stReadContentPrimitive = 0L;

	static long stReadContentValue = 0L;

	static long stReadTextContent = 0L;

	/**
	 * NULL: this provider has no nested providers.
	 */
	@Override
	public StatusProvider[] childProviders() {

		return null;
	}

	@Override
	public String statusDescription() {

		return "Virtual file system";
	}

	/**
	 * Each put pairs a fixed label with the field's value at that moment. Adding a counter needs
	 * both a field above and a put here, or it is never reported.
	 */
	@Override
	public void statusFill(final StatusInfo data) {

		// The only figure here that isn't a field of this class; it comes from EntryAbstract.
		data.put("Entries created", EntryAbstract.STS_CREATED);
		data.put("Rename attempts", VfsStatusProvider.stDoRenameAttempts);
		data.put("Rename success", VfsStatusProvider.stDoRenameSuccess);
		data.put("Set binary attempts", VfsStatusProvider.stDoSetBinaryAttempts);
		data.put("Set binary success", VfsStatusProvider.stDoSetBinarySuccess);
		data.put("Set container attempts", VfsStatusProvider.stDoSetContainerAttempts);
		data.put("Set container success", VfsStatusProvider.stDoSetContainerSuccess);
		data.put("Set hardlink attempts", VfsStatusProvider.stDoSetHardlinkAttempts);
		data.put("Set hardlink success", VfsStatusProvider.stDoSetHardlinkSuccess);
		data.put("Set modified attempts", VfsStatusProvider.stDoSetModifiedAttempts);
		data.put("Set modified success", VfsStatusProvider.stDoSetModifiedSuccess);
		data.put("Set primitive attempts", VfsStatusProvider.stDoSetPrimitiveAttempts);
		data.put("Set primitive success", VfsStatusProvider.stDoSetPrimitiveSuccess);
		data.put("Set text attempts", VfsStatusProvider.stDoSetTextAttempts);
		data.put("Set text success", VfsStatusProvider.stDoSetTextSuccess);
		data.put("Unlink attempts", VfsStatusProvider.stDoUnlinkAttempts);
		data.put("Unlink success", VfsStatusProvider.stDoUnlinkSuccess);
		// The three labels marked "(-ea)" are copied the same way as the rest; only their label
		// text differs.
		data.put("Binary length reads (-ea)", VfsStatusProvider.stGetBinaryContentLength);
		data.put("Text length reads (-ea)", VfsStatusProvider.stGetCharacterContentLength);
		data.put("Modified time reads (-ea)", VfsStatusProvider.stGetLastModified);
		data.put("Empty container checks", VfsStatusProvider.stIsContainerEmpty);
		data.put("Binary content reads", VfsStatusProvider.stReadBinaryContent);
		data.put("Collection reads", VfsStatusProvider.stReadContentCollection);
		data.put("Element reads", VfsStatusProvider.stReadContentElement);
		data.put("Primitive reads", VfsStatusProvider.stReadContentPrimitive);
		data.put("Value reads", VfsStatusProvider.stReadContentValue);
		data.put("Text content reads", VfsStatusProvider.stReadTextContent);
	}

	/**
	 * The short name the registry lists this provider under, next to the description "Virtual file
	 * system".
	 */
	@Override
	public String statusName() {

		return "vfs";
	}
}
