package ru.elteza.ae3.vfs;

/** An entry that shows another entry. */
public interface EntryMount extends Entry {
	/** @return the entry shown, NULL when this isn't a mount */
	Entry getMountTarget();
}
