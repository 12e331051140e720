package ru.elteza.ae3.know;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.reflect.Reflect;

/** A key of stored values: a primitive value held inline (undefined, null, a boolean, a number, a
 * string), or the identity of a stored binary or collection. Its bytes are its form in storage:
 * the first byte tells the kind, the rest is the value. */
public final class Guid extends BaseAbstract {
	private static final byte TYPE_UNDEFINED = 0;

	private static final byte TYPE_NULL = 1;

	private static final byte TYPE_FALSE = 2;

	private static final byte TYPE_TRUE = 3;

	private static final byte TYPE_NUMBER = 4;

	private static final byte TYPE_STRING = 5;

	private static final byte TYPE_BINARY = 6;

	private static final byte TYPE_COLLECTION = 7;

	/** The guid of undefined: no value */
	public static final Guid GUID_UNDEFINED = new Guid(new byte[]{
			Guid.TYPE_UNDEFINED
	});

	/** @param value any value: a script or Java primitive, or a guid
	 * @return the guid holding it inline, null when it can't be held inline */
	public static Guid forUnknown(final Object value) {
		if (value instanceof Guid) {
			return (Guid) value;
		}
		if (value == null || value == BaseObject.UNDEFINED) {
			return Guid.GUID_UNDEFINED;
		}
		if (value == BaseObject.NULL) {
			return new Guid(new byte[]{
					Guid.TYPE_NULL
			});
		}
		final Object java = value instanceof BasePrimitive<?>
			? ((BasePrimitive<?>) value).baseValue()
			: value;
		if (java instanceof Boolean) {
			return new Guid(new byte[]{
					((Boolean) java).booleanValue()
						? Guid.TYPE_TRUE
						: Guid.TYPE_FALSE
			});
		}
		if (java instanceof Number) {
			return new Guid(ByteBuffer.allocate(9).put(Guid.TYPE_NUMBER).putDouble(((Number) java).doubleValue()).array());
		}
		if (java instanceof CharSequence) {
			final byte[] text = java.toString().getBytes(StandardCharsets.UTF_8);
			return new Guid(ByteBuffer.allocate(text.length + 1).put(Guid.TYPE_STRING).put(text).array());
		}
		return null;
	}

	/** @param base64 the guid as {@link #toBase64()} gives it
	 * @return the guid */
	public static Guid fromBase64(final String base64) {
		return new Guid(Base64.getUrlDecoder().decode(base64));
	}

	/** @param bytes the guid as {@link #toBytes()} gives it
	 * @return the guid */
	public static Guid readGuid(final byte[] bytes) {
		return new Guid(bytes.clone());
	}

	/** @param guid a guid
	 * @return the number of bytes it takes in storage */
	public static int writeGuidByteCount(final Guid guid) {
		return guid.bytes.length;
	}

	private final byte[] bytes;

	private Guid(final byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public BaseObject basePrototype() {
		return Reflect.classToBasePrototype(Guid.class);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj == this || obj instanceof Guid && Arrays.equals(((Guid) obj).bytes, this.bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.bytes);
	}

	/** @return true when it is the identity of a stored binary */
	public boolean isBinary() {
		return this.bytes[0] == Guid.TYPE_BINARY;
	}

	/** @return true when it is the identity of a stored collection */
	public boolean isCollection() {
		return this.bytes[0] == Guid.TYPE_COLLECTION;
	}

	/** @return true when it holds its value inline */
	public boolean isInline() {
		return this.bytes[0] < Guid.TYPE_BINARY;
	}

	/** @return the guid as URL-safe base64 text, the same as {@link #toString()} */
	public String toBase64() {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(this.bytes);
	}

	/** @return the guid as bytes, its form in storage */
	public byte[] toBytes() {
		return this.bytes.clone();
	}

	/** @return a name for people to read: the value held inline, as ECMAScript source */
	public String toName() {
		switch (this.bytes[0]) {
			case TYPE_UNDEFINED :
				return "undefined";
			case TYPE_NULL :
				return "null";
			case TYPE_FALSE :
				return "false";
			case TYPE_TRUE :
				return "true";
			case TYPE_NUMBER :
				return Base.toString(ByteBuffer.wrap(this.bytes, 1, 8).getDouble());
			case TYPE_STRING :
				return Format.Ecma.string(new String(this.bytes, 1, this.bytes.length - 1, StandardCharsets.UTF_8));
			default :
				return (this.isBinary()
					? "binary:"
					: "collection:") + this.toBase64();
		}
	}

	@Override
	public String toString() {
		return this.toBase64();
	}
}
