package ru.elteza.ae3.base;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/** A Date object: 'new Date(time)'. */
public class BaseDate extends Date implements BaseObject {
	/** Date.prototype */
	public static final BaseObject PROTOTYPE = new BaseNativeObject(BaseObject.PROTOTYPE);

	private static final long serialVersionUID = 1L;

	/** Creates a date of now */
	public BaseDate() {
		super();
	}

	/** @param time milliseconds since the epoch */
	public BaseDate(final long time) {
		super(time);
	}

	@Override
	public String baseClass() {
		return "Date";
	}

	@Override
	public BaseObject basePrototype() {
		return BaseDate.PROTOTYPE;
	}

	@Override
	public BasePrimitiveNumber baseToNumber() {
		return Base.forLong(this.getTime());
	}

	@Override
	public BasePrimitive<?> baseToPrimitive(final ToPrimitiveHint hint) {
		return hint == ToPrimitiveHint.NUMBER
			? this.baseToNumber()
			: Base.forString(this.toString());
	}

	@Override
	public Date baseValue() {
		return this;
	}

	/** @return the date in ISO-8601 form, in UTC */
	public String toISOString() {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(this.toInstant());
	}
}
