package ru.elteza.ae3.transfer.nio;

import java.nio.channels.SelectionKey;
import java.util.Comparator;

/** Orders selected keys by the priority of their sockets, the highest first. */
final class ComparatorSelectionPriority implements Comparator<SelectionKey> {

	@Override
	public final int compare(final SelectionKey o1, final SelectionKey o2) {

		return Integer.compare(((NioSocket) o2.attachment()).currentPriority, ((NioSocket) o1.attachment()).currentPriority);
	}
}
