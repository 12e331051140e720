/*
 * Makes the built-in encodeURIComponent function, which shares encodeURI's encoder but escapes
 * more characters.
 */
package ru.elteza.ae3.ecma.global;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;

/** Function encodeURIComponent(component) */
public final class BaseFunctionGlobalEncodeURIComponent extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {
	@Override
	public BaseObject callNJ1(final BaseObject instance, final BaseObject component) {
		// Only "-_.!~*'()" are kept here, so "a/b c" becomes "a%2Fb%20c", where encodeURI would
		// keep the slash.
		return Base.forString(BaseFunctionGlobalEncodeURI.encode(component.baseToJavaString(), "-_.!~*'()"));
	}

	@Override
	public String toString() {
		return "[Function built-in global encodeURIComponent(component)]";
	}
}
