package ru.elteza.ae3.state;

/**
 * Each name gives the type number, then the query format, then the reply format. 2 is a bare code,
 * 22 is code plus uint16, 2T is code plus text.
 */
public enum RemoteServiceStateItemType {
	/** Text query, flag reply, public. */
	QI_1_2T_2_PUBLIC {
		
		@Override
		public RemoteServiceStateItemFormat getQueryFormat() {

			return RemoteServiceStateItemFormat.IF_02_2T;
		}

		@Override
		public RemoteServiceStateItemFormat getReplyFormat() {

			return RemoteServiceStateItemFormat.IF_00_2;
		}
	},
	/** Flag query, numeric uint16 reply, public. */
	QI_2_2_22_PUBLIC {
		
		@Override
		public RemoteServiceStateItemFormat getQueryFormat() {

			return RemoteServiceStateItemFormat.IF_00_2;
		}

		@Override
		public RemoteServiceStateItemFormat getReplyFormat() {

			return RemoteServiceStateItemFormat.IF_01_22;
		}
	},
	/** Flag query, numeric uint16 reply, private. */
	QI_3_2_22_PRIVATE {
		
		@Override
		public RemoteServiceStateItemFormat getQueryFormat() {

			return RemoteServiceStateItemFormat.IF_00_2;
		}

		@Override
		public RemoteServiceStateItemFormat getReplyFormat() {

			return RemoteServiceStateItemFormat.IF_01_22;
		}
	},
	/** Flag query, text reply, public. */
	QI_4_2_2T_PUBLIC {
		
		@Override
		public RemoteServiceStateItemFormat getQueryFormat() {

			return RemoteServiceStateItemFormat.IF_00_2;
		}

		@Override
		public RemoteServiceStateItemFormat getReplyFormat() {

			return RemoteServiceStateItemFormat.IF_02_2T;
		}
	},
	/** Flag query, text reply, private. */
	QI_5_2_2T_PRIVATE {
		
		@Override
		public RemoteServiceStateItemFormat getQueryFormat() {

			return RemoteServiceStateItemFormat.IF_00_2;
		}

		@Override
		public RemoteServiceStateItemFormat getReplyFormat() {

			return RemoteServiceStateItemFormat.IF_02_2T;
		}
	};

	/**
	 * The item type is taken from the highest 4 bits of the 16-bit item code.
	 *
	 * @param itemCode
	 * @return item type
	 * @throws IllegalArgumentException
	 */
	public static final RemoteServiceStateItemType itemTypeForCode(final int itemCode) throws IllegalArgumentException {

		// Takes the top four bits of the 16-bit code, so 0x4005 gives 4. Only 1..5 are valid; 0
		// and 6..F throw.
		final int itemTypeCode = (itemCode & 0xF000) >> 12;
		switch (itemTypeCode) {
			// Nibbles 1..5 are mapped explicitly because the ordinals run 0..4. Do not replace
			// this switch with values()[n].
			case 0x01 :
				return RemoteServiceStateItemType.QI_1_2T_2_PUBLIC;
			case 0x02 :
				return RemoteServiceStateItemType.QI_2_2_22_PUBLIC;
			case 0x03 :
				return RemoteServiceStateItemType.QI_3_2_22_PRIVATE;
			case 0x04 :
				return RemoteServiceStateItemType.QI_4_2_2T_PUBLIC;
			case 0x05 :
				return RemoteServiceStateItemType.QI_5_2_2T_PRIVATE;
			default :
				throw new IllegalArgumentException(
						"Invalid item type: type=0x" + Integer.toString( itemTypeCode, 16 ) + ", code=" + RemoteServiceStateItem.formatItemUintAsString( itemCode ));
		}
	}
	
	/** @return query item format */
	public abstract RemoteServiceStateItemFormat getQueryFormat();
	
	/** @return reply item format */
	public abstract RemoteServiceStateItemFormat getReplyFormat();
}
