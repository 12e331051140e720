package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.BaseProperty;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Something made by reflection of Java code: the prototype of a Java class, or one of its
 * members, which reads and writes its value for an instance. */
public interface Reflected extends BaseObject {
	/** The key the constructor of a reflected class is kept under */
	String KEY_CONSTRUCTOR_JAVA = "constructor";

	/** The same key, as a primitive string */
	BasePrimitiveString KEY_CONSTRUCTOR_BASE = Base.forString(Reflected.KEY_CONSTRUCTOR_JAVA);

	/** The constructor of classes that have none: it raises an error */
	BaseFunction CONSTRUCTOR_UNDEFINED = new BaseFunctionAbstract() {
		@Override
		public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
			return ctx.vmRaiseType("No constructor!");
		}
	};

	/** @param name property name
	 * @return the property, own or of a prototype, or null */
	default BaseProperty baseFindProperty(final CharSequence name) {
		return this.baseFindProperty(name.toString());
	}

	/** @param name property name
	 * @return own property or null */
	default BaseProperty baseGetOwnProperty(final CharSequence name) {
		return this.baseGetOwnProperty(name.toString());
	}

	@Override
	default BaseObject basePrototype() {
		return BaseObject.PROTOTYPE;
	}

	/** @return a unique identifier, null when there is none */
	String getGuid();

	/** @param ctx the process
	 * @param instance the object the property is read on
	 * @param name property name
	 * @param store where the value goes
	 * @return the state code of the handler */
	ExecStateCode propertyGetCtxResult(ExecProcess ctx, BaseObject instance, BasePrimitive<?> name, ResultHandler store);

	/** @param ctx the process, may be null
	 * @param instance the object the property is read on
	 * @param name property name
	 * @return the value */
	BaseObject reflectReadNative(ExecProcess ctx, BaseObject instance, String name);

	/** @param ctx the process, may be null
	 * @param instance the object the property is set on
	 * @param name property name
	 * @param value the new value
	 * @return false when the value was not set: by default it is read-only */
	default boolean reflectWriteNative(final ExecProcess ctx, final BaseObject instance, final CharSequence name, final BaseObject value) {
		return false;
	}
}
