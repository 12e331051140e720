/*
 * Checks that two storage drivers, db4o and jodb, keep a virtual file tree across a stop and a
 * reopen. storeListRenameDeleteReopen creates a uniquely named folder holding four text entries.
 * It lists a key range, renames one entry and unlinks another, then stops the store. It then opens
 * a fresh store of the same driver and reads the changes back.
 */
package ru.elteza.ae3.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.vfs.s4.StorageImplS4;

public class DriversTest {
	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use
		Engine.createGuid();
	}

	private static void storeListRenameDeleteReopen(final String driver) throws Exception {
		// The GUID suffix keeps each run's folder apart from anything already in the persistent
		// store.
		final String name = "test-" + Engine.createGuid();
		StorageImplS4<?, ?, ?> store = StorageImplS4.createStorage(driver);
		EntryContainer root = new EntryVfsRootImpl(store, store.getRootReference()).toContainer();
		final EntryContainer folder = root.getContentElement(name, TreeLinkType.PUBLIC).baseValue().toContainer();
		folder.doSetContainer();
		for (final String key : new String[]{
				"a", "b", "c", "d"
		}) {
			folder.getContentElement(key, TreeLinkType.PUBLIC).baseValue().doSetText("text " + key);
		}
		final List<String> keys = new ArrayList<>();
		// The range from b to d leaves out d, so of a, b, c and d it yields [b, c].
		for (final Entry entry : folder.getContentRange("b", "d", 0, false, TreeReadType.ITERABLE).baseValue()) {
			keys.add(entry.getKey());
		}
		assertEquals(driver, "[b, c]", keys.toString());
		folder.getContentElement("a", null).baseValue().doRename("z");
		folder.getContentElement("b", null).baseValue().doUnlink();
		store.stop();

		// A new storage of the same driver must show what the first one kept before stop.
		store = StorageImplS4.createStorage(driver);
		root = new EntryVfsRootImpl(store, store.getRootReference()).toContainer();
		final EntryContainer reopened = root.getContentElement(name, null).baseValue().toContainer();
		assertEquals(driver, "text a", reopened.getContentElement("z", null).baseValue().toCharacter().getText().toString());
		// Entry b was unlinked before the stop, so looking it up without a link type must give
		// null.
		assertNull(driver, reopened.getContentElement("b", null).baseValue());
		assertEquals(driver, "text c", reopened.getContentElement("c", null).baseValue().toCharacter().getText().toString());
		store.stop();
	}

	@Test
	public void db4oStoresAndKeepsAcrossAReopen() throws Exception {
		DriversTest.storeListRenameDeleteReopen("db4o");
	}

	@Test
	public void jodbStoresAndKeepsAcrossAReopen() throws Exception {
		DriversTest.storeListRenameDeleteReopen("jodb");
	}
}
