package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Converts values of one Java type to script values and back.
 *
 * @param <J> the Java type
 * @param <N> the type of the script values it gives back for script values */
public interface ControlType<J, N> {
	/** @param object any Java value
	 * @return the value as the Java type
	 * @throws IllegalArgumentException when it can't be converted */
	J convertAnyJavaToJava(Object object);

	/** @param object any script value, not null
	 * @return the value as the Java type
	 * @throws IllegalArgumentException when it can't be converted */
	J convertAnyNativeToJava(BaseObject object);

	/** @param object any script value, not null
	 * @return the script value that the Java type would give back */
	N convertAnyNativeToNative(BaseObject object);

	/** @param object a value of the Java type, may be null
	 * @return the script value */
	BaseObject convertJavaToAnyNative(J object);

	/** @param ctx the process
	 * @param object a value of the Java type, may be null
	 * @param store where the script value goes
	 * @return the state code of the handler */
	ExecStateCode convertJavaToCtxResult(ExecProcess ctx, J object, ResultHandler store);

	/** @return the Java type */
	Class<J> getJavaClass();

	/** @param object any script value, not null
	 * @return true when it is of the Java type as it is */
	boolean isAnyNativeToJavaPerfect(BaseObject object);

	/** @param object any script value, not null
	 * @return true when it can be converted to the Java type */
	boolean isAnyNativeToJavaPossible(BaseObject object);
}
