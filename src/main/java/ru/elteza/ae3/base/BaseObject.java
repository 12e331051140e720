package ru.elteza.ae3.base;

import java.util.Iterator;

import ru.elteza.ae3.common.Describable;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Any value of the script object model. An object without own properties needs only
 * {@link #basePrototype()}; objects that keep properties override the own-property methods.
 *
 * Property attributes are bit flags: 1 - writable, 2 - enumerable, 4 - configurable. */
public interface BaseObject extends Describable {
	/** Object.prototype. The constants here are made here, and before anything that needs them: a
	 * class that implements this interface is initialised after it. */
	BaseObject PROTOTYPE = new BaseNativeObject(null);

	/** The undefined value */
	BaseObject UNDEFINED = new PrimitiveUndefined();

	/** The null value */
	BasePrimitive<?> NULL = new PrimitiveNull();

	/** The true value */
	BasePrimitiveBoolean TRUE = new BasePrimitiveBoolean(true);

	/** The false value */
	BasePrimitiveBoolean FALSE = new BasePrimitiveBoolean(false);

	/** No keys */
	Iterator<String> ITERATOR_EMPTY = java.util.Collections.emptyIterator();

	/** No keys */
	Iterator<? extends BasePrimitive<?>> ITERATOR_EMPTY_PRIMITIVE = java.util.Collections.emptyIterator();

	/** @return new empty array */
	static <T> BaseList<T> createArray() {
		return new BaseNativeArray<>();
	}

	/** @param copy the elements to copy
	 * @return new array with the elements given */
	static <T> BaseList<T> createArray(final BaseArray copy) {
		final BaseNativeArray<T> result = new BaseNativeArray<>(copy.length());
		for (final Iterator<BaseObject> i = copy.baseIterator(); i.hasNext();) {
			result.baseDefaultPush(i.next());
		}
		return result;
	}

	/** @param capacity the expected length
	 * @return new empty array */
	static <T> BaseList<T> createArray(final int capacity) {
		return new BaseNativeArray<>(capacity);
	}

	/** @return new empty object with Object.prototype */
	static BaseNativeObject createObject() {
		return new BaseNativeObject();
	}

	/** @param prototype the prototype, may be null
	 * @return new empty object */
	static BaseNativeObject createObject(final BaseObject prototype) {
		return new BaseNativeObject(prototype);
	}

	/** @return this as an array, null when it is not one */
	default BaseArray baseArray() {
		return null;
	}

	/** @return this as a function, null when it is not callable */
	default BaseFunction baseCall() {
		return null;
	}

	/** @return the class name, as [object Class] */
	default String baseClass() {
		return "Object";
	}

	/** removes all own properties */
	default void baseClear() {
		for (final Iterator<String> i = this.baseKeysOwn(); i.hasNext();) {
			this.baseDelete(i.next());
		}
	}

	/** @return the constructor to use with 'new', null when there is none */
	default BaseFunction baseConstruct() {
		return null;
	}

	/** @param name property name
	 * @param value the value
	 * @param attributes property attributes
	 * @return false when the property was not defined */
	default boolean baseDefine(final BasePrimitiveString name, final BaseObject value, final short attributes) {
		return this.baseDefine(name.toString(), value, attributes);
	}

	/** @param name property name
	 * @param value value
	 * @return the same as baseDefine(name, value, 7) */
	default boolean baseDefine(final String name, final BaseObject value) {
		return this.baseDefine(name, value, (short) 7);
	}

	/** @param name property name
	 * @param value the value
	 * @param attributes property attributes
	 * @return false when the property was not defined */
	default boolean baseDefine(final String name, final BaseObject value, final short attributes) {
		return false;
	}

	/** @param name property name
	 * @param value Java value: a number, a boolean, a string
	 * @param attributes property attributes
	 * @return false when the property was not defined */
	default boolean baseDefine(final String name, final double value, final short attributes) {
		return this.baseDefine(name, Base.forDouble(value), attributes);
	}

	/** @param name property name
	 * @param value value
	 * @param attributes property attributes
	 * @return false when the property was not defined */
	default boolean baseDefine(final String name, final long value, final short attributes) {
		return this.baseDefine(name, Base.forLong(value), attributes);
	}

	/** @param name property name
	 * @param value value
	 * @return the same as baseDefine(name, value, 7) */
	default boolean baseDefine(final String name, final String value) {
		return this.baseDefine(name, Base.forString(value), (short) 7);
	}

	/** @param name property name
	 * @param value value
	 * @param attributes property attributes
	 * @return false when the property was not defined */
	default boolean baseDefine(final String name, final String value, final short attributes) {
		return this.baseDefine(name, Base.forString(value), attributes);
	}

	/** @param name property name
	 * @param value value
	 * @param attributes property attributes
	 * @return false when the property was not defined */
	default boolean baseDefine(final String name, final boolean value, final short attributes) {
		return this.baseDefine(name, value
			? BaseObject.TRUE
			: BaseObject.FALSE, attributes);
	}

	/** @param name property name
	 * @param value value
	 * @param attributes property attributes
	 * @return false when the property was not defined */
	default boolean baseDefine(final String name, final java.util.Date value, final short attributes) {
		return this.baseDefine(name, value == null
			? BaseObject.NULL
			: new BaseDate(value.getTime()), attributes);
	}

	/** Defines all own enumerable properties of the source on this object.
	 * @param source where from */
	default void baseDefineImportOwnEnumerable(final BaseObject source) {
		for (final Iterator<String> i = source.baseKeysOwn(); i.hasNext();) {
			final String key = i.next();
			this.baseDefine(key, source.baseGet(key, BaseObject.UNDEFINED));
		}
	}

	/** Defines all enumerable properties of the source and its prototypes on this object.
	 * @param source where from */
	default void baseDefineImportAllEnumerable(final BaseObject source) {
		for (final Iterator<String> i = Base.keys(source); i.hasNext();) {
			final String key = i.next();
			this.baseDefine(key, source.baseGet(key, BaseObject.UNDEFINED));
		}
	}

	/** @param name property name
	 * @return false when the property was there and could not be deleted */
	default boolean baseDelete(final String name) {
		return this.baseGetOwnProperty(name) == null;
	}

	/** @return null: described by what it holds */
	@Override
	default Object baseDescribe() {
		return null;
	}

	/** @param name property name
	 * @return the property, own or of a prototype, or null */
	default BaseProperty baseFindProperty(final BasePrimitiveString name) {
		for (BaseObject object = this; object != null; object = object.basePrototype()) {
			final BaseProperty property = object.baseGetOwnProperty(name);
			if (property != null) {
				return property;
			}
		}
		return null;
	}

	/** @param name property name
	 * @param stop the prototype where the search stops, not looked into
	 * @return the property, own or of a prototype before 'stop', or null */
	default BaseProperty baseFindProperty(final BasePrimitiveString name, final BaseObject stop) {
		for (BaseObject object = this; object != null && object != stop; object = object.basePrototype()) {
			final BaseProperty property = object.baseGetOwnProperty(name);
			if (property != null) {
				return property;
			}
		}
		return null;
	}

	/** @param name property name
	 * @return the property, own or of a prototype, or null */
	default BaseProperty baseFindProperty(final String name) {
		for (BaseObject object = this; object != null; object = object.basePrototype()) {
			final BaseProperty property = object.baseGetOwnProperty(name);
			if (property != null) {
				return property;
			}
		}
		return null;
	}

	/** @param name property name
	 * @return the property, own or of a prototype, or null */
	default BaseProperty baseFindProperty(final CharSequence name) {
		return this.baseFindProperty(name.toString());
	}

	/** @param name property name
	 * @param stop the prototype where the search stops, not looked into
	 * @return the property, own or of a prototype before 'stop', or null */
	default BaseProperty baseFindProperty(final String name, final BaseObject stop) {
		for (BaseObject object = this; object != null && object != stop; object = object.basePrototype()) {
			final BaseProperty property = object.baseGetOwnProperty(name);
			if (property != null) {
				return property;
			}
		}
		return null;
	}

	/** @param name property name
	 * @param defaultValue returned when there is no such property
	 * @return the value */
	default BaseObject baseGet(final BasePrimitiveString name, final BaseObject defaultValue) {
		final BaseProperty property = this.baseFindProperty(name);
		return property == null
			? defaultValue
			: property.propertyGet(this, name);
	}

	/** @param name property name
	 * @param defaultValue returned when there is no such property
	 * @return the value */
	default BaseObject baseGet(final String name, final BaseObject defaultValue) {
		final BaseProperty property = this.baseFindProperty(name);
		return property == null
			? defaultValue
			: property.propertyGet(this, name);
	}

	/** @param name property name
	 * @return own property or null */
	default BaseProperty baseGetOwnProperty(final BasePrimitiveString name) {
		return this.baseGetOwnProperty(name.toString());
	}

	/** @param name property name
	 * @return own property or null */
	default BaseProperty baseGetOwnProperty(final CharSequence name) {
		return this.baseGetOwnProperty(name.toString());
	}

	/** @param name property name
	 * @return own property or null */
	default BaseProperty baseGetOwnProperty(final String name) {
		return null;
	}

	/** @return true when there is at least one own enumerable property */
	default boolean baseHasKeysOwn() {
		return this.baseKeysOwn().hasNext();
	}

	/** @return true when properties can be added */
	default boolean baseIsExtensible() {
		return false;
	}

	/** @return true for undefined, null, booleans, numbers and strings */
	default boolean baseIsPrimitive() {
		return false;
	}

	/** @return true for a primitive boolean */
	default boolean baseIsPrimitiveBoolean() {
		return false;
	}

	/** @return true for a primitive number that is an integer */
	default boolean baseIsPrimitiveInteger() {
		return false;
	}

	/** @return true for a primitive number */
	default boolean baseIsPrimitiveNumber() {
		return false;
	}

	/** @return true for a primitive string */
	default boolean baseIsPrimitiveString() {
		return false;
	}

	/** @return own enumerable property names */
	default Iterator<String> baseKeysOwn() {
		return BaseObject.ITERATOR_EMPTY;
	}

	/** @return own property names, the enumerable and the others */
	default Iterator<? extends CharSequence> baseKeysOwnAll() {
		return this.baseKeysOwn();
	}

	/** @return own enumerable property names as primitives */
	default Iterator<? extends BasePrimitive<?>> baseKeysOwnPrimitive() {
		return Base.iteratorPrimitiveSafe(this.baseKeysOwn());
	}

	/** @return the prototype, null for none */
	BaseObject basePrototype();

	/** @return ToBoolean */
	default BasePrimitiveBoolean baseToBoolean() {
		return BaseObject.TRUE;
	}

	/** @return ToInt32 */
	default BasePrimitiveNumber baseToInt32() {
		return this.baseToNumber().baseToInt32();
	}

	/** @return ToInteger */
	default BasePrimitiveNumber baseToInteger() {
		return this.baseToNumber().baseToInteger();
	}

	/** @return the boolean value */
	default boolean baseToJavaBoolean() {
		return this.baseToBoolean().booleanValue();
	}

	/** @return the string value as a char sequence */
	default CharSequence baseToJavaCharSequence() {
		return this.baseToJavaString();
	}

	/** @return ToInt32 as a Java int */
	default int baseToJavaInteger() {
		return this.baseToNumber().baseToJavaInteger();
	}

	/** @return the number value as a Java long */
	default long baseToJavaLong() {
		return this.baseToNumber().baseToJavaLong();
	}

	/** @return ToString as a Java string */
	default String baseToJavaString() {
		return this.baseToString().baseValue();
	}

	/** @return ToNumber */
	default BasePrimitiveNumber baseToNumber() {
		return this.baseToPrimitive(ToPrimitiveHint.NUMBER).baseToNumber();
	}

	/** ToPrimitive: calls 'valueOf' and 'toString' in the order the hint asks for.
	 *
	 * @param hint the preferred type, null for the default
	 * @return the primitive value */
	default BasePrimitive<?> baseToPrimitive(final ToPrimitiveHint hint) {
		final String[] order = hint == ToPrimitiveHint.STRING
			? new String[]{
					"toString", "valueOf"
			}
			: new String[]{
					"valueOf", "toString"
			};
		for (final String name : order) {
			final BaseFunction function = this.baseGet(name, BaseObject.UNDEFINED).baseCall();
			if (function != null) {
				final BaseObject result = function.callNJ0(this);
				if (result instanceof BasePrimitive<?>) {
					return (BasePrimitive<?>) result;
				}
			}
		}
		return Base.forString("[object " + this.baseClass() + "]");
	}

	/** @return ToString */
	default BasePrimitiveString baseToString() {
		return this.baseToPrimitive(ToPrimitiveHint.STRING).baseToString();
	}

	/** @return the Java value: itself for objects */
	default Object baseValue() {
		return this;
	}

	/** Reads a property in a running process and hands the value to the handler.
	 *
	 * @param ctx the process
	 * @param name property name
	 * @param original the object the read started at
	 * @param store where the result goes
	 * @return the state code of the handler */
	default ExecStateCode vmPropertyRead(final ExecProcess ctx, final BasePrimitiveString name, final BaseObject original, final ResultHandler store) {
		final BaseProperty property = this.baseFindProperty(name);
		return property == null
			? store.execReturnUndefined(ctx)
			: property.propertyGetCtxResult(ctx, original, name, store);
	}

	/** Reads a property in a running process and hands the value to the handler.
	 *
	 * @param ctx the process
	 * @param name property name
	 * @param original the object the read started at
	 * @param store where the result goes
	 * @return the state code of the handler */
	default ExecStateCode vmPropertyRead(final ExecProcess ctx, final String name, final BaseObject original, final ResultHandler store) {
		return this.vmPropertyRead(ctx, Base.forString(name), original, store);
	}
}
