/*
 * Holds an ordered list of query items and converts it to and from bytes and to and from a
 * semicolon-separated text form, handing each item to RemoteServiceStateQueryItem. Parsing loops
 * until the buffer is drained or the text has no tokens left; formatting walks the list in
 * insertion order.
 */
package ru.elteza.ae3.state;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * A list of query items, works as a buffer as well.
 */
public interface RemoteServiceStateQuery extends Iterable<RemoteServiceStateQueryItem> {

	/** @return RemoteServiceStateQuery */
	public static RemoteServiceStateQuery parseQueryFromBuffer(final ByteBuffer buffer) {

		final QueryEditable request = new QueryEditable();
		while (buffer.hasRemaining()) {
			request.add( RemoteServiceStateQueryItem.parseQueryItemFromBuffer( buffer ) );
		}
		return request;
	}

	/** @return RemoteServiceStateQuery */
	public static RemoteServiceStateQuery parseQueryFromString(final String description) {

		if (description == null) {
			throw new NullPointerException( "Description is NULL!" );
		}
		final QueryEditable request = new QueryEditable();
		// StringTokenizer skips empty tokens, so "4005;;4005" gives two items and an empty string
		// gives an empty query.
		final StringTokenizer st = new StringTokenizer( description, ";" );
		while (st.hasMoreTokens()) {
			request.add( RemoteServiceStateQueryItem.parseQueryItemFromString( st.nextToken() ) );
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
		for (final RemoteServiceStateQueryItem i : this) {
			// Items are packed back to back: each starts at offset plus the bytes already written,
			// while maxLimit stays an absolute index into buffer.
			length += i.formatToBuffer( buffer, length + offset, maxLimit );
		}
		return length;
	}

	/** @return StringBuilder */
	public default StringBuilder formatToStringBuilder(final StringBuilder string) {
		
		for (final RemoteServiceStateQueryItem i : this) {
			// The separator depends on the builder's length, so a non-empty builder passed in also
			// gets a ';' before the first item.
			if (string.length() > 0) {
				string.append( ';' );
			}
			i.formatToStringBuilder( string );
		}
		return string;
	}

	/** @return Iterator&lt;RemoteServiceStateQueryItem&gt; */
	@Override
	public abstract Iterator<RemoteServiceStateQueryItem> iterator();
	
	static class QueryEditable extends ArrayList<RemoteServiceStateQueryItem> implements RemoteServiceStateQuery {
		
		private static final long serialVersionUID = -2135587818053459943L;

		@Override
		public Iterator<RemoteServiceStateQueryItem> iterator() {
			
			return super.iterator();
		}
	}
}
