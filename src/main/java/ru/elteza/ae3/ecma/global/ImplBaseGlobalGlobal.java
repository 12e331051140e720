/*
 * Fills a script global object with its standard bindings. These are the constants NaN, Infinity
 * and undefined; built-in functions such as eval, parseInt and setTimeout; host and engine
 * information read from Engine; the console object and the Binary and Guid functions; a set of
 * ___ECMA_IMPL...___ identification properties; and ArrayBuffer. initialize expects a
 * non-primitive global object, and the private constructor leaves that static method as the only
 * entry point.
 */
package ru.elteza.ae3.ecma.global;

import java.nio.charset.StandardCharsets;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.base.reflected.BaseReflectedArrayJavaByte;
import ru.elteza.ae3.ecma.global.extra.BaseFunctionGlobalBinaryFunction;
import ru.elteza.ae3.ecma.global.extra.BaseFunctionGlobalGuidFunction;
import ru.elteza.ae3.ecma.global.extra.BaseObjectConsole;
import ru.elteza.ae3.reflect.Reflect;
import ru.elteza.ae3.report.Report;

public class ImplBaseGlobalGlobal {

    public static final void initialize(final BaseObject GLOBAL) {
        
        // These asserts fire only when the JVM runs with assertions enabled; without them, a null
        // GLOBAL fails with a NullPointerException at the first baseDefine call.
        assert GLOBAL != null : "Global object is NULL!";
        assert !GLOBAL.baseIsPrimitive() : "Global object is primitive!";
        
        GLOBAL.baseDefine("NaN", BasePrimitiveNumber.NAN, (short) 0);
        GLOBAL.baseDefine("Infinity", BasePrimitiveNumber.PINF, (short) 0);
        GLOBAL.baseDefine("undefined", BaseObject.UNDEFINED, (short) 0);
        // Each call to initialize creates fresh function instances, so two global objects set up
        // by separate calls do not share these function objects.
        GLOBAL.baseDefine("encodeURI", new BaseFunctionGlobalEncodeURI(), (short) 0);
        GLOBAL.baseDefine("encodeURIComponent", new BaseFunctionGlobalEncodeURIComponent(), (short) 0);
        GLOBAL.baseDefine("eval", new BaseFunctionGlobalEval(), (short) 0);
        GLOBAL.baseDefine("isFinite", new BaseFunctionGlobalIsFinite(), (short) 0);
        GLOBAL.baseDefine("isNaN", new BaseFunctionGlobalIsNaN(), (short) 0);
        GLOBAL.baseDefine("parseFloat", new BaseFunctionGlobalParseFloat(), (short) 0);
        GLOBAL.baseDefine("parseInt", new BaseFunctionGlobalParseInt(), (short) 0);
        GLOBAL.baseDefine(
                "setTimeout", //
                new BaseFunctionGlobalSetTimeout(),
                (short) 0);
        // HOST_NAME and STARTED are the only entries defined with flag 2 instead of 0. The same
        // Engine.HOST_NAME value is defined again below as ___ECMA_IMPL_HOST_NAME___ with flag 0.
        GLOBAL.baseDefine("HOST_NAME", Engine.HOST_NAME, (short) 2);
        GLOBAL.baseDefine("STARTED", Engine.STARTED, (short) 2);
        // Stores the charset name as a string taken from StandardCharsets, not a Charset object.
        GLOBAL.baseDefine("UTF8", StandardCharsets.UTF_8.name(), (short) 0);
        GLOBAL.baseDefine("console", new BaseObjectConsole(), (short) 0);
        GLOBAL.baseDefine("Binary", new BaseFunctionGlobalBinaryFunction(), (short) 0);
        GLOBAL.baseDefine("Guid", new BaseFunctionGlobalGuidFunction(), (short) 0);
        
        GLOBAL.baseDefine("___ECMA_IMPL___", "ae3", (short) 0);
        // Reads the property back right after defining it, so with assertions enabled, a global
        // object whose baseDefine does not keep string values stops initialization here.
        assert ("ae3".equals(GLOBAL.baseGet("___ECMA_IMPL___", BaseObject.UNDEFINED).toString())) : "Must be defined!";
        GLOBAL.baseDefine("___ECMA_IMPL_VERSION_NUMBER___", Engine.VERSION_NUMBER, (short) 0);
        GLOBAL.baseDefine("___ECMA_IMPL_VERSION_STRING___", Engine.VERSION_STRING, (short) 0);
        GLOBAL.baseDefine("___ECMA_IMPL_HOST_NAME___", Engine.HOST_NAME, (short) 0);
        // Report.MODE_DEBUG is read once, while initialize runs, and the property stores the
        // matching BaseObject.TRUE or BaseObject.FALSE from that moment.
        GLOBAL.baseDefine(
                "___ECMA_IMPL_DEBUG___", //
                Report.MODE_DEBUG
                ? BaseObject.TRUE
                : BaseObject.FALSE,
                (short) 0);
        
        /** ArrayBuffer */
        GLOBAL.baseDefine("ArrayBuffer", Reflect.classToBasePrototype(BaseReflectedArrayJavaByte.class), (short) 0);
    }

    private ImplBaseGlobalGlobal() {

        // empty
    }

}
