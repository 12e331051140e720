/*
 * Implements Object.values. The single argument is passed straight to Base.objectValuesArray and
 * the resulting dynamic array is returned, with no type check here. The function runs in the
 * global scope and reports BaseArray as its Java result type. It is marked non-constant because
 * its result depends on the object's current values.
 */
package ru.elteza.ae3.ecma.object;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseArrayDynamic;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.reflect.ReflectionDisable;

@ReflectionDisable
public final class BaseFunctionObjectValues extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {

    @Override
    public BaseArrayDynamic<?> callNJ1(final BaseObject instance, final BaseObject argument) {

        return Base.objectValuesArray(argument);
    }

    @Override
    public boolean execIsConstant() {

        return false;
    }

    @Override
    public Class<? extends BaseArray> execResultClassJava() {

        return BaseArray.class;
    }

    @Override
    public BaseObject execScope() {

        return ExecProcess.GLOBAL;
    }

    @Override
    public String toString() {

        return "[Function built-in Object.values(object)]";
    }
}
