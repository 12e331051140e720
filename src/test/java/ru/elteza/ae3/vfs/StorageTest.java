/*
 * Exercises the virtual file system through Storage.ROOT, using a process whose root, focus and
 * share all point at it. Each test makes its own folder named by a fresh GUID. The tests store
 * entries of four kinds, list with ranges, directions and limits, and rename, move and delete.
 * Results are read back either by path through getRelative or by key through getContentElement.
 */
package ru.elteza.ae3.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecProcess;

public class StorageTest {
	/**
	 * Process used for path lookups; boot sets it once and all tests share it.
	 */
	private static ExecProcess ctx;

	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use; the shell's process sees the root
		Engine.createGuid();
		StorageTest.ctx = Exec.createProcess(Exec.getRootProcess(), "test");
		StorageTest.ctx.fldVfsRoot = Storage.ROOT;
		StorageTest.ctx.fldVfsFocus = StorageTest.ctx.fldVfsShare = Storage.ROOT.toContainer();
	}

	private static EntryContainer folder() {
		// Passing a link type lets the path name an entry that does not exist yet, which
		// doSetContainer then makes; lookups that pass null get null for a missing entry.
		final Entry folder = Storage.getRelative(StorageTest.ctx, "/test-" + Engine.createGuid(), TreeLinkType.PUBLIC);
		assertTrue(folder.doSetContainer().baseValue().booleanValue());
		return folder.toContainer();
	}

	private static List<String> keys(final BaseList<Entry> entries) {
		final List<String> keys = new ArrayList<>();
		for (final Entry entry : entries) {
			keys.add(entry.getKey());
		}
		return keys;
	}

	@Test
	public void entriesOfEachKindAreStoredAndReadBack() {
		final EntryContainer folder = StorageTest.folder();
		// The folder's path relative to the root, used as the prefix of the paths below.
		final String base = Storage.getRelativePath(Storage.ROOT.toContainer(), folder);
		Storage.getRelative(StorageTest.ctx, base + "/sub", TreeLinkType.PUBLIC).doSetContainer();
		Storage.getRelative(StorageTest.ctx, base + "/bin", TreeLinkType.PUBLIC).doSetBinary(Transfer.createCopier(new byte[]{
				1, 2, 3
		}));
		final String text = "x".repeat(1000);
		Storage.getRelative(StorageTest.ctx, base + "/text", TreeLinkType.PUBLIC).doSetText(text);
		Storage.getRelative(StorageTest.ctx, base + "/number", TreeLinkType.PUBLIC).doSetPrimitive(Integer.valueOf(42));

		assertTrue(Storage.getRelative(StorageTest.ctx, base + "/sub", null).isContainer());
		assertEquals(3, Storage.getRelative(StorageTest.ctx, base + "/bin", null).toBinary().getBinary().length());
		assertEquals(text, Storage.getRelative(StorageTest.ctx, base + "/text", null).toCharacter().getText().toString());
		assertEquals(42, ((Number) Storage.getRelative(StorageTest.ctx, base + "/number", null).toPrimitive().getPrimitiveValue()).intValue());
		// bin holds bytes, not a container, so a child path below it resolves to null, just like a
		// missing key.
		assertNull("a path through a file leads nowhere", Storage.getRelative(StorageTest.ctx, base + "/bin/x", null));
		assertNull(Storage.getRelative(StorageTest.ctx, base + "/missing", null));

		final Entry entry = Storage.getRelative(StorageTest.ctx, base + "/bin", null);
		// The modification time is set explicitly and then read through a fresh lookup, so the
		// stored value is checked rather than the one held by this entry object.
		assertTrue(entry.doSetLastModified(1000000L).baseValue().booleanValue());
		assertEquals(1000000L, Storage.getRelative(StorageTest.ctx, base + "/bin", null).getLastModified());
	}

	@Test
	public void listingsTakeRangesDirectionsAndHideHiddenEntries() {
		final EntryContainer folder = StorageTest.folder();
		for (final String key : new String[]{
				"a", "b", "c", "d"
		}) {
			folder.getContentElement(key, TreeLinkType.PUBLIC).baseValue().doSetText(key);
		}
		// The HIDDEN entry e shows up only when listing with TreeReadType.ANY, not with ITERABLE.
		folder.getContentElement("e", TreeLinkType.HIDDEN).baseValue().doSetText("hidden");
		assertEquals("[a, b, c, d]", StorageTest.keys(folder.getContentCollection(TreeReadType.ITERABLE).baseValue()).toString());
		assertEquals("[a, b, c, d, e]", StorageTest.keys(folder.getContentCollection(TreeReadType.ANY).baseValue()).toString());
		// From b to d ascending leaves out d, giving [b, c]; from c to a descending gives [c, b],
		// also without a; no bounds with a limit of 2 gives the first two, [a, b].
		assertEquals("[b, c]", StorageTest.keys(folder.getContentRange("b", "d", 0, false, TreeReadType.ITERABLE).baseValue()).toString());
		assertEquals("[c, b]", StorageTest.keys(folder.getContentRange("c", "a", 0, true, TreeReadType.ITERABLE).baseValue()).toString());
		assertEquals("[a, b]", StorageTest.keys(folder.getContentRange(null, null, 2, false, TreeReadType.ITERABLE).baseValue()).toString());
	}

	@Test
	public void renameMoveAndDelete() {
		final EntryContainer folder = StorageTest.folder();
		final Entry one = folder.getContentElement("one", TreeLinkType.PUBLIC).baseValue();
		one.doSetText("first");
		folder.getContentElement("two", TreeLinkType.PUBLIC).baseValue().doSetText("second");
		// Renaming one onto the existing two replaces it: two then reads "first" and one is gone.
		assertTrue(folder.getContentElement("one", null).baseValue().doRename("two").baseValue().booleanValue());
		assertEquals("rename onto an existing key replaces it", "first", folder.getContentElement("two", null).baseValue().toCharacter().getText().toString());
		assertNull(folder.getContentElement("one", null).baseValue());

		final Entry sub = folder.getContentElement("sub", TreeLinkType.PUBLIC).baseValue();
		sub.doSetContainer();
		final Entry target = sub.toContainer().getContentElement("moved", TreeLinkType.PUBLIC).baseValue();
		// doMoveRename takes a target entry in another container, and afterwards the source key no
		// longer exists.
		assertTrue(folder.getContentElement("two", null).baseValue().doMoveRename(target).baseValue().booleanValue());
		assertEquals("first", sub.toContainer().getContentElement("moved", null).baseValue().toCharacter().getText().toString());
		assertNull(folder.getContentElement("two", null).baseValue());

		assertFalse(sub.toContainer().isContainerEmpty());
		// unlinkRecursive empties the container but leaves the entry itself, which doUnlink then
		// removes, so the test folder ends up empty.
		assertTrue(sub.toContainer().unlinkRecursive());
		assertTrue(sub.toContainer().isContainerEmpty());
		assertTrue(sub.doUnlink().baseValue().booleanValue());
		assertTrue(folder.isContainerEmpty());
	}
}
