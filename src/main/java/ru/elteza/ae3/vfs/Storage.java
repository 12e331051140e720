package ru.elteza.ae3.vfs;

import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.status.StatusRegistry;
import ru.elteza.ae3.vfs.s4.StorageImplS4;

/** The virtual file system: its root and the paths of processes. */
public final class Storage {

	/** The root, over the S4 store of the driver named by the setting
	 * ru.elteza.ae3.properties.storage.driver (jdbc-h2 by default) */
	public static final EntryVfsRoot ROOT = Storage.createRoot();

	private static EntryVfsRoot createRoot() {

		StatusRegistry.ROOT_REGISTRY.register(new VfsStatusProvider());
		final StorageImplS4<?, ?, ?> store = StorageImplS4.createStorage(System.getProperty("ru.elteza.ae3.properties.storage.driver", "jdbc-h2"));
		return new EntryVfsRootImpl(store, store.getRootReference());
	}

	/** @param ctx a process, or NULL
	 * @param path a path: from the process's '/' when it starts with '/', from its current
	 *            folder otherwise; '.' and '..' are understood
	 * @param mode NULL to get NULL for a missing entry, otherwise the mode of the entry that is
	 *            created by its first change (missing folders on the way are created)
	 * @return the entry, NULL when there is none or the path goes through a non-container */
	public static Entry getRelative(final ExecProcess ctx, final String path, final TreeLinkType mode) {

		final EntryContainer share = ctx == null || ctx.fldVfsShare == null
			? Storage.ROOT.toContainer()
			: ctx.fldVfsShare;
		Entry entry = path.startsWith("/") || ctx == null || ctx.fldVfsFocus == null
			? share
			: ctx.fldVfsFocus;
		for (final String key : path.split("/")) {
			if (key.isEmpty() || ".".equals(key)) {
				continue;
			}
			if ("..".equals(key)) {
				if (entry != share && entry.getParent() != null) {
					entry = entry.getParent();
				}
				continue;
			}
			if (entry.isExist() && !entry.isContainer()) {
				return null;
			}
			entry = entry.toContainer().getContentElement(key, mode).baseValue();
			if (entry == null) {
				return null;
			}
		}
		return entry;
	}

	/** @param base a container
	 * @param entry an entry
	 * @return the path of the entry with the base as '/'; its location when it isn't under it */
	public static String getRelativePath(final EntryContainer base, final Entry entry) {

		final String prefix = base.getLocation();
		final String location = entry.getLocation();
		if ("/".equals(prefix)) {
			return location;
		}
		if (location.equals(prefix)) {
			return "/";
		}
		if (location.startsWith(prefix + '/')) {
			return location.substring(prefix.length());
		}
		return location;
	}

	/** @param ctx a process
	 * @param path a path, as for {@link #getRelative(ExecProcess, String, TreeLinkType)}
	 * @return the entry of a file, to be created by its first change when there is none */
	public static Entry getRelativeTreeFile(final ExecProcess ctx, final String path) {

		return Storage.getRelative(ctx, path, TreeLinkType.PUBLIC);
	}

	/** @param ctx a process
	 * @param path a path, as for {@link #getRelative(ExecProcess, String, TreeLinkType)}
	 * @return the entry of a folder, to be created by its first change when there is none */
	public static Entry getRelativeTreeFolder(final ExecProcess ctx, final String path) {

		return Storage.getRelative(ctx, path, TreeLinkType.PUBLIC);
	}

	/** @param ctx a process, or NULL
	 * @return the root container of the process, of {@link #ROOT} when NULL */
	public static EntryContainer getRoot(final ExecProcess ctx) {

		return ctx == null || ctx.fldVfsRoot == null
			? Storage.ROOT.toContainer()
			: ctx.fldVfsRoot.toContainer();
	}

	private Storage() {

		// static
	}
}
