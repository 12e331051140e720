/*
 * Declares a setter function that can be read and replaced, together with a native write of a
 * named value onto an object.
 */
package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecProcess;

interface ReflectSetter {
	ReflectFunction getSetter();
	
	boolean reflectWriteNative(final ExecProcess context, final BaseObject object, final CharSequence name, final BaseObject value);
	
	void setSetter(final ReflectFunction setter);
}
