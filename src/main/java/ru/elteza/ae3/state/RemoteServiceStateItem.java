/*
 * Shared encoding for one state item: a 16-bit code plus a payload whose kind comes from
 * getItemFormat, which is nothing, a 16-bit unsigned number, or text. The same item can be written
 * as bytes (big-endian code, then payload) or as text ("code", "code:hhhh" or "code:text"). The
 * query and reply item types supply the format for a given code.
 */
package ru.elteza.ae3.state;

import ru.elteza.io.ZeroEndUTF8;

public interface RemoteServiceStateItem {

	public static String formatItemUintAsString(final int f) {

		// Adding 0x10000 forces a fifth hex digit that substring(1) then drops, giving four
		// lowercase zero-padded digits for values 0..0xFFFF; for example 0xA becomes "1000a", then
		// "000a".
		return Integer.toString( 0x10000 + f, 16 ).substring( 1 );
	}

	/** @return String */
	public default String formatAsTextString() {

		return this.formatToStringBuilder( new StringBuilder() ).toString();
	}
	
	/** @return int length consumed */
	public default int formatToBuffer(final byte[] buffer, final int offset, final int maxLimit) {
		
		int pos = offset;
		// Throws unless at least two bytes remain before maxLimit, so a write may end exactly at
		// the limit.
		if (pos + 2 > maxLimit) {
			throw new IllegalStateException( "Buffer overflow" );
		}
		final int f = this.getItemCode();
		// The code is written high byte first, so 0x4005 becomes bytes 0x40, 0x05.
		buffer[pos++] = (byte) ((f & 0xFF00) >> 8);
		buffer[pos++] = (byte) (f & 0xFF);
		switch (this.getItemFormat()) {
			case IF_00_2 : {
				return 2;
			}
			case IF_01_22 : {
				if (pos + 2 > maxLimit) {
					throw new IllegalStateException( "Buffer overflow" );
				}
				final int s = this.getItemUint();
				buffer[pos++] = (byte) ((s & 0xFF00) >> 8);
				buffer[pos++] = (byte) (s & 0xFF);
				// Returned counts are bytes written by this item, measured from offset, not an
				// absolute position in the buffer.
				return 4;
			}
			case IF_02_2T : {
				final int written = ZeroEndUTF8.encode( this.getItemText(), pos, maxLimit, buffer );
				// The two code bytes are added to whatever count the text encoder reports for its
				// own part.
				return 2 + written;
			}
			default :
				throw new IllegalArgumentException( "Invalid item format: code=" + f );
		}
	}
	
	/** @return StringBuilder */
	public default StringBuilder formatToStringBuilder(final StringBuilder string) {
		
		final int f = this.getItemCode();
		string.append( RemoteServiceStateItem.formatItemUintAsString( f ) );
		switch (this.getItemFormat()) {
			case IF_00_2 : {
				return string;
			}
			case IF_01_22 : {
				string.append( ':' );
				final int s = this.getItemUint();
				string.append( RemoteServiceStateItem.formatItemUintAsString( s ) );
				return string;
			}
			case IF_02_2T : {
				string.append( ':' );
				string.append( this.getItemText() );
				return string;
			}
			default :
				throw new IllegalArgumentException( "Invalid item format: code=" + f );
		}
	}

	/** @return int */
	public int getItemCode();

	/** @return String */
	public default String getItemCodeString() {

		return RemoteServiceStateItem.formatItemUintAsString( this.getItemCode() );
	}

	/** @return RemoteServiceStateItemFormat */
	public RemoteServiceStateItemFormat getItemFormat();

	/** @return String */
	public String getItemText();

	/** @return int */
	public int getItemUint();
	
	/** @return String */
	public default String getItemValueString() {

		switch (this.getItemFormat()) {
			case IF_00_2 :
				// A flag item has no payload, so its presence alone reads as "true".
				return "true";
			case IF_01_22 :
				return RemoteServiceStateItem.formatItemUintAsString( this.getItemUint() );
			case IF_02_2T :
				return this.getItemText();
			default :
				throw new IllegalArgumentException( "Invalid item format: code=" + this.getItemCode() );
		}
	}
}
