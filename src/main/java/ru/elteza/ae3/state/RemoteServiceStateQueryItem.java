/*
 * Parses a single query item from bytes or from text, choosing the payload kind from the query
 * format that RemoteServiceStateItemType assigns to the top four bits of the code. The result is a
 * plain holder of code, number and text; payload fields the format does not use keep -1 or null.
 */
package ru.elteza.ae3.state;

import java.nio.ByteBuffer;

import ru.elteza.io.ZeroEndUTF8;

public interface RemoteServiceStateQueryItem extends RemoteServiceStateItem {

	/** @return RemoteServiceStateQueryItem */
	public static RemoteServiceStateQueryItem parseQueryItemFromBuffer(final ByteBuffer buffer) {

		if (buffer == null) {
			throw new NullPointerException( "Input is NULL!" );
		}
		if (!buffer.hasRemaining()) {
			throw new NullPointerException( "Input is empty!" );
		}
		// The left get() runs first, so the first byte is the high one: 0x40, 0x05 give 0x4005,
		// whose top nibble 4 selects a flag query with no payload.
		final int f = ((buffer.get() & 0xFF) << 8) + (buffer.get() & 0xFF);
		switch (RemoteServiceStateItemType.itemTypeForCode( f ).getQueryFormat()) {
			case IF_00_2 : {
				return new QueryItemEditable( f );
			}
			case IF_01_22 : {
				int s = ((buffer.get() & 0xFF) << 8) + (buffer.get() & 0xFF);
				return new QueryItemEditable( f, s );
			}
			case IF_02_2T : {
				String t = ZeroEndUTF8.decode( buffer );
				return new QueryItemEditable( f, t );
			}
			default :
				throw new IllegalArgumentException( "Unknown RRST query type format!" );
		}
	}

	/** @return RemoteServiceStateQueryItem */
	public static RemoteServiceStateQueryItem parseQueryItemFromString(final String descr) {

		if (descr == null) {
			throw new NullPointerException( "Description is NULL!" );
		}
		// Length 4 means a bare code, accepted only for flag queries; "4005" parses to 0x4005,
		// type 4, flag format. Shorter strings are rejected before any parsing.
		switch (descr.length()) {
			case 0 :
			case 1 :
			case 2 :
			case 3 :
				throw new IllegalArgumentException( "Invalid (incomplete?) descritpion: " + descr );
			case 4 : {
				final int f = Integer.parseInt( descr, 16 );
				if (RemoteServiceStateItemType.itemTypeForCode( f ).getQueryFormat() != RemoteServiceStateItemFormat.IF_00_2) {
					throw new IllegalArgumentException( "Incomplete descritpion: " + descr );
				}
				return new QueryItemEditable( f );
			}
			default : {
				if (descr.charAt( 4 ) != ':') {
					throw new IllegalArgumentException( "Invalid descritpion (colon or semicolon expected): " + descr );
				}
				// Hex parsing throws NumberFormatException on non-hex characters; for a flag code
				// any text after the colon is ignored.
				final int f = Integer.parseInt( descr.substring( 0, 4 ), 16 );
				switch (RemoteServiceStateItemType.itemTypeForCode( f ).getQueryFormat()) {
					case IF_00_2 : {
						return new QueryItemEditable( f );
					}
					case IF_01_22 : {
						final int s = Integer.parseInt( descr.substring( 5 ), 16 );
						return new QueryItemEditable( f, s );
					}
					case IF_02_2T : {
						// Everything after the colon is kept as is, including further colons;
						// "1001:a:b" gives code 0x1001 (type 1, text query) with text "a:b".
						final String s = descr.substring( 5 );
						return new QueryItemEditable( f, s );
					}
					default :
						throw new IllegalArgumentException( "Invalid descritpion format: " + descr );
				}
			}
		}
	}

	/** @return RemoteServiceStateItemFormat */
	@Override
	public default RemoteServiceStateItemFormat getItemFormat() {

		return RemoteServiceStateItemType.itemTypeForCode( this.getItemCode() ).getQueryFormat();
	}
	
	/**
	 * Mutable holder filled by the parsers; -1 and null mark unused payload fields.
	 */
	static class QueryItemEditable implements RemoteServiceStateQueryItem {
		
		int code;

		int uint16;

		String text;

		QueryItemEditable(final int code) {

			this.code = code;
			this.uint16 = -1;
			this.text = null;
		}

		QueryItemEditable(final int code, final int uint16) {

			this.code = code;
			this.uint16 = uint16;
			this.text = null;
		}

		QueryItemEditable(final int code, final String text) {

			this.code = code;
			this.uint16 = -1;
			this.text = text;
		}

		@Override
		public int getItemCode() {

			return this.code;
		}

		@Override
		public String getItemText() {

			return this.text;
		}

		@Override
		public int getItemUint() {

			return this.uint16;
		}
	}
}
