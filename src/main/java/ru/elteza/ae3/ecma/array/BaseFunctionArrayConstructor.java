package ru.elteza.ae3.ecma.array;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;

/** Function Array(...items), or Array(length) */
public final class BaseFunctionArrayConstructor extends BaseFunctionAbstract implements ExecCallableBoth.NativeEX {
	/** Makes an array: of the length given, of undefined elements, when the only argument is a
	 * number; else of the arguments. */
	@Override
	public BaseObject callNEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		final BaseObject first = arguments.baseGet(0, BaseObject.UNDEFINED);
		if (arguments.length() == 1 && first.baseIsPrimitiveNumber()) {
			final int length = first.baseToJavaInteger();
			final BaseList<?> result = BaseObject.createArray(length);
			for (int i = 0; i < length; ++i) {
				result.baseDefaultPush(BaseObject.UNDEFINED);
			}
			return result;
		}
		return BaseObject.createArray(arguments);
	}

	@Override
	public String toString() {
		return "[Function built-in Array constructor]";
	}
}
