/*
 * Installs seven error functions on a given global object: Error, EvalError, RangeError,
 * ReferenceError, SyntaxError, TypeError and URIError. Each block first creates the function, then
 * sets its "prototype" property to the matching shared PROTOTYPE, and last binds the function on
 * GLOBAL under its name. Assertions check each step: the prototype reads back as the same object,
 * and the global name is unset before the bind and set after it. These checks run only when the
 * JVM has assertions enabled.
 */
package ru.elteza.ae3.ecma.error;

import ru.elteza.ae3.base.BaseError;
import ru.elteza.ae3.base.BaseNativeErrorTypeError;
import ru.elteza.ae3.base.BaseNativeEvalError;
import ru.elteza.ae3.base.BaseNativeRangeError;
import ru.elteza.ae3.base.BaseNativeReferenceError;
import ru.elteza.ae3.base.BaseNativeSyntaxError;
import ru.elteza.ae3.base.BaseNativeURIError;
import ru.elteza.ae3.base.BaseObject;

public class ImplBaseGlobalError {

    /**
     * Expected to run once per global object. With assertions on, a second call on the same GLOBAL
     * fails at the first "Must be UNDEFINED!" check, before anything more is defined.
     */
    public static final void initialize(final BaseObject GLOBAL) {

        {
            // Each braced block keeps its own ERROR_FUNCTION local, so the same name is reused
            // safely across the seven blocks.
            final BaseObject ERROR_FUNCTION = new BaseFunctionErrorFunction();
            // The prototype is attached before the function is bound on GLOBAL, so the function is
            // already complete when it first becomes reachable by name. Both defines pass the same
            // attribute value 0.
            ERROR_FUNCTION.baseDefine("prototype", BaseError.PROTOTYPE, (short) 0);
            // Identity comparison: the property must hold the very shared PROTOTYPE object, not an
            // equal copy.
            assert ERROR_FUNCTION.baseGet("prototype",
                    BaseObject.UNDEFINED) == BaseError.PROTOTYPE : "Error.prototype is broken!";
            // Guards against binding Error twice on the same global object.
            assert GLOBAL.baseGet("Error", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
            GLOBAL.baseDefine("Error", ERROR_FUNCTION, (short) 0);
            // Confirms that the new binding is visible through the same lookup that was used
            // before it.
            assert GLOBAL.baseGet("Error", BaseObject.UNDEFINED) != BaseObject.UNDEFINED : "Must be DEFINED!";
        }

        {
            final BaseObject ERROR_FUNCTION = new BaseFunctionEvalErrorFunction();
            ERROR_FUNCTION.baseDefine("prototype", BaseNativeEvalError.PROTOTYPE, (short) 0);
            assert ERROR_FUNCTION.baseGet("prototype",
                    BaseObject.UNDEFINED) == BaseNativeEvalError.PROTOTYPE : "EvalError.prototype is broken!";
            assert GLOBAL.baseGet("EvalError", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
            GLOBAL.baseDefine("EvalError", ERROR_FUNCTION, (short) 0);
            assert GLOBAL.baseGet("EvalError", BaseObject.UNDEFINED) != BaseObject.UNDEFINED : "Must be DEFINED!";
        }

        {
            final BaseObject ERROR_FUNCTION = new BaseFunctionRangeErrorFunction();
            ERROR_FUNCTION.baseDefine("prototype", BaseNativeRangeError.PROTOTYPE, (short) 0);
            assert ERROR_FUNCTION.baseGet("prototype",
                    BaseObject.UNDEFINED) == BaseNativeRangeError.PROTOTYPE : "RangeError.prototype is broken!";
            assert GLOBAL.baseGet("RangeError", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
            GLOBAL.baseDefine("RangeError", ERROR_FUNCTION, (short) 0);
            assert GLOBAL.baseGet("RangeError", BaseObject.UNDEFINED) != BaseObject.UNDEFINED : "Must be DEFINED!";
        }

        {
            final BaseObject ERROR_FUNCTION = new BaseFunctionReferenceErrorFunction();
            ERROR_FUNCTION.baseDefine("prototype", BaseNativeReferenceError.PROTOTYPE, (short) 0);
            assert ERROR_FUNCTION.baseGet("prototype",
                    BaseObject.UNDEFINED) == BaseNativeReferenceError.PROTOTYPE : "ReferenceError.prototype is broken!";
            assert GLOBAL.baseGet("ReferenceError", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
            GLOBAL.baseDefine("ReferenceError", ERROR_FUNCTION, (short) 0);
            assert GLOBAL.baseGet("ReferenceError", BaseObject.UNDEFINED) != BaseObject.UNDEFINED : "Must be DEFINED!";
        }

        {
            final BaseObject ERROR_FUNCTION = new BaseFunctionSyntaxErrorFunction();
            ERROR_FUNCTION.baseDefine("prototype", BaseNativeSyntaxError.PROTOTYPE, (short) 0);
            assert ERROR_FUNCTION.baseGet("prototype",
                    BaseObject.UNDEFINED) == BaseNativeSyntaxError.PROTOTYPE : "SyntaxError.prototype is broken!";
            assert GLOBAL.baseGet("SyntaxError", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
            GLOBAL.baseDefine("SyntaxError", ERROR_FUNCTION, (short) 0);
            assert GLOBAL.baseGet("SyntaxError", BaseObject.UNDEFINED) != BaseObject.UNDEFINED : "Must be DEFINED!";
        }

        {
            final BaseObject ERROR_FUNCTION = new BaseFunctionTypeErrorFunction();
            // TypeError is paired with BaseNativeErrorTypeError.PROTOTYPE, the class that
            // BaseFunctionTypeErrorConstructor instantiates, rather than a name following the
            // BaseNative prefix pattern of its siblings.
            ERROR_FUNCTION.baseDefine("prototype", BaseNativeErrorTypeError.PROTOTYPE, (short) 0);
            assert ERROR_FUNCTION.baseGet("prototype",
                    BaseObject.UNDEFINED) == BaseNativeErrorTypeError.PROTOTYPE : "TypeError.prototype is broken!";
            assert GLOBAL.baseGet("TypeError", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
            GLOBAL.baseDefine("TypeError", ERROR_FUNCTION, (short) 0);
            assert GLOBAL.baseGet("TypeError", BaseObject.UNDEFINED) != BaseObject.UNDEFINED : "Must be DEFINED!";
        }

        {
            // URIError is defined last. The block order only sets the order of definitions on
            // GLOBAL, because no block reads what another block defined.
            final BaseObject ERROR_FUNCTION = new BaseFunctionURIErrorFunction();
            ERROR_FUNCTION.baseDefine("prototype", BaseNativeURIError.PROTOTYPE, (short) 0);
            assert ERROR_FUNCTION.baseGet("prototype",
                    BaseObject.UNDEFINED) == BaseNativeURIError.PROTOTYPE : "URIError.prototype is broken!";
            assert GLOBAL.baseGet("URIError", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
            GLOBAL.baseDefine("URIError", ERROR_FUNCTION, (short) 0);
            assert GLOBAL.baseGet("URIError", BaseObject.UNDEFINED) != BaseObject.UNDEFINED : "Must be DEFINED!";
        }
    }

    /**
     * Private constructor: the class only holds the static initialize method.
     */
    private ImplBaseGlobalError() {
    }
}
