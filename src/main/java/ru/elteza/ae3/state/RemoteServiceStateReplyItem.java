/*
 * Parses one reply item from bytes or text; the payload kind is the reply format that
 * RemoteServiceStateItemType derives from the top four bits of the code, which can differ from the
 * query format for the same code. For example, a code with top nibble 2 is a bare flag in a query
 * but carries a 16-bit number in a reply.
 */
package ru.elteza.ae3.state;

import java.nio.ByteBuffer;

import ru.elteza.io.ZeroEndUTF8;

public interface RemoteServiceStateReplyItem extends RemoteServiceStateItem {

	/** @return RemoteServiceStateReplyItem */
	public static RemoteServiceStateReplyItem parseReplyItemFromBuffer(final ByteBuffer buffer) {

		if (buffer == null) {
			throw new NullPointerException( "Input is NULL!" );
		}
		if (!buffer.hasRemaining()) {
			throw new NullPointerException( "Input is empty!" );
		}
		// The left get() runs first, so the first byte is the high one; bytes 0x20, 0x01 give
		// 0x2001, type 2, so two more bytes are read as the number.
		final int f = ((buffer.get() & 0xFF) << 8) + (buffer.get() & 0xFF);
		switch (RemoteServiceStateItemType.itemTypeForCode( f ).getReplyFormat()) {
			case IF_00_2 : {
				return new ReplyItemEditable( f );
			}
			case IF_01_22 : {
				int s = ((buffer.get() & 0xFF) << 8) + (buffer.get() & 0xFF);
				return new ReplyItemEditable( f, s );
			}
			case IF_02_2T : {
				String t = ZeroEndUTF8.decode( buffer );
				return new ReplyItemEditable( f, t );
			}
			default :
				throw new IllegalArgumentException( "Unknown RSST reply type format!" );
		}
	}

	/** @return RemoteServiceStateReplyItem */
	public static RemoteServiceStateReplyItem parseReplyItemFromString(final String descr) {

		if (descr == null) {
			throw new NullPointerException( "Description is NULL!" );
		}
		// Fewer than four characters cannot hold the hex code; exactly four is a bare code,
		// allowed only when the reply format is a flag.
		switch (descr.length()) {
			case 0 :
			case 1 :
			case 2 :
			case 3 :
				throw new IllegalArgumentException( "Invalid (incomplete?) descritpion: " + descr );
			case 4 : {
				final int f = Integer.parseInt( descr, 16 );
				if (RemoteServiceStateItemType.itemTypeForCode( f ).getReplyFormat() != RemoteServiceStateItemFormat.IF_00_2) {
					throw new IllegalArgumentException( "Incomplete descritpion: " + descr );
				}
				return new ReplyItemEditable( f );
			}
			default : {
				if (descr.charAt( 4 ) != ':') {
					throw new IllegalArgumentException( "Invalid descritpion (colon or semicolon expected): " + descr );
				}
				// Codes whose top nibble is 0 or above 5 make itemTypeForCode throw
				// IllegalArgumentException.
				final int f = Integer.parseInt( descr.substring( 0, 4 ), 16 );
				switch (RemoteServiceStateItemType.itemTypeForCode( f ).getReplyFormat()) {
					case IF_00_2 : {
						return new ReplyItemEditable( f );
					}
					case IF_01_22 : {
						// "2001:00ff" yields code 0x2001 and number 0xFF; a non-hex payload throws
						// NumberFormatException.
						final int s = Integer.parseInt( descr.substring( 5 ), 16 );
						return new ReplyItemEditable( f, s );
					}
					case IF_02_2T : {
						final String s = descr.substring( 5 );
						return new ReplyItemEditable( f, s );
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

		return RemoteServiceStateItemType.itemTypeForCode( this.getItemCode() ).getReplyFormat();
	}
	
	/**
	 * Mutable holder built by the parsers; fields are package-private, and unused payload fields
	 * stay -1 or null.
	 */
	static class ReplyItemEditable implements RemoteServiceStateReplyItem {
		
		int code;

		int uint16;

		String text;

		ReplyItemEditable(final int code) {

			this.code = code;
			this.uint16 = -1;
			this.text = null;
		}

		ReplyItemEditable(final int code, final int uint16) {

			this.code = code;
			this.uint16 = uint16;
			this.text = null;
		}

		ReplyItemEditable(final int code, final String text) {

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
