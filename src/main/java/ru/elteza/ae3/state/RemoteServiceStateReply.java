/*
 * Holds an ordered list of reply items and converts it to and from bytes and a semicolon-separated
 * text form, handing each item to RemoteServiceStateReplyItem. Byte parsing keeps reading items
 * while the buffer has anything left, so a single trailing byte makes the code read in the item
 * parser throw instead of being dropped.
 */
package ru.elteza.ae3.state;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * A list of reply items, works as a buffer as well.
 */
public interface RemoteServiceStateReply extends Iterable<RemoteServiceStateReplyItem> {

	/** @return RemoteServiceStateReply */
	public static RemoteServiceStateReply parseReplyFromBuffer(final ByteBuffer buffer) {

		final ReplyEditable request = new ReplyEditable();
		while (buffer.hasRemaining()) {
			request.add( RemoteServiceStateReplyItem.parseReplyItemFromBuffer( buffer ) );
		}
		return request;
	}

	/** @return RemoteServiceStateReply */
	public static RemoteServiceStateReply parseReplyFromString(final String description) {

		if (description == null) {
			throw new NullPointerException( "Description is NULL!" );
		}
		final ReplyEditable request = new ReplyEditable();
		// Empty tokens are skipped by StringTokenizer, so doubled or trailing semicolons add no
		// items.
		final StringTokenizer st = new StringTokenizer( description, ";" );
		while (st.hasMoreTokens()) {
			request.add( RemoteServiceStateReplyItem.parseReplyItemFromString( st.nextToken() ) );
		}
		return request;
	}

	/** @return String */
	public default String formatAsTextString() {

		return this.formatToStringBuilder( new StringBuilder() ).toString();
	}

	/** @return int length consumed */
	public default int formatToBuffer(final byte[] buffer, final int offset, final int maxLimit) {
		
		int length = 0;
		for (final RemoteServiceStateReplyItem i : this) {
			// Each item is written at offset plus the running total, and the sum of item lengths
			// is returned, not the end position.
			length += i.formatToBuffer( buffer, length + offset, maxLimit );
		}
		return length;
	}

	/** @return StringBuilder */
	public default StringBuilder formatToStringBuilder(final StringBuilder string) {
		
		for (final RemoteServiceStateReplyItem i : this) {
			// Checking the builder's length means text already in a passed-in builder is followed
			// by ';' before the first item.
			if (string.length() > 0) {
				string.append( ';' );
			}
			i.formatToStringBuilder( string );
		}
		return string;
	}

	/** @return Iterator&lt;RemoteServiceStateReplyItem&gt; */
	@Override
	public abstract Iterator<RemoteServiceStateReplyItem> iterator();
	
	static class ReplyEditable extends ArrayList<RemoteServiceStateReplyItem> implements RemoteServiceStateReply {
		
		private static final long serialVersionUID = 2769313059176979644L;

		@Override
		public Iterator<RemoteServiceStateReplyItem> iterator() {
			
			return super.iterator();
		}
	}
}
