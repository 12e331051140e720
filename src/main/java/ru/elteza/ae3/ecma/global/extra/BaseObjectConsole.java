/*
 * Builds the script-visible console object. A static block creates a single prototype map when the
 * class loads and defines twelve console functions on it, from readPassword through groupEnd.
 * Every BaseObjectConsole returns that same map from basePrototype, so method lookups on any
 * instance resolve there. baseValue holds no Console itself: on each call it asks
 * Exec.currentProcess() for its console, so one console object serves whichever process is current
 * at call time.
 */
package ru.elteza.ae3.ecma.global.extra;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseObjectNoOwnProperties;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.ecma.global.extra.console.BaseFunctionConsoleDebug;
import ru.elteza.ae3.ecma.global.extra.console.BaseFunctionConsoleError;
import ru.elteza.ae3.ecma.global.extra.console.BaseFunctionConsoleFail;
import ru.elteza.ae3.ecma.global.extra.console.BaseFunctionConsoleGroup;
import ru.elteza.ae3.ecma.global.extra.console.BaseFunctionConsoleGroupEnd;
import ru.elteza.ae3.ecma.global.extra.console.BaseFunctionConsoleInfo;
import ru.elteza.ae3.ecma.global.extra.console.BaseFunctionConsoleLog;
import ru.elteza.ae3.ecma.global.extra.console.BaseFunctionConsoleReadPassword;
import ru.elteza.ae3.ecma.global.extra.console.BaseFunctionConsoleReadString;
import ru.elteza.ae3.ecma.global.extra.console.BaseFunctionConsoleSendMessage;
import ru.elteza.ae3.ecma.global.extra.console.BaseFunctionConsoleSendProgress;
import ru.elteza.ae3.ecma.global.extra.console.BaseFunctionConsoleWarn;
import ru.elteza.ae3.exec.Exec;

public class BaseObjectConsole extends BaseAbstract implements Value<Console>, BaseObjectNoOwnProperties {
    
    /**
     * Shared by all instances; it is filled once in the static block below and never reassigned.
     */
    private static final BaseMap PROTOTYPE;

    static {
        PROTOTYPE = new BaseNativeObject();
        // This local alias only shortens the definitions that follow; it refers to the same map as
        // PROTOTYPE.
        final BaseMap p = BaseObjectConsole.PROTOTYPE;
        p.baseDefine("readPassword", new BaseFunctionConsoleReadPassword(), (short) 0);
        p.baseDefine("readString", new BaseFunctionConsoleReadString(), (short) 0);
        p.baseDefine("sendMessage", new BaseFunctionConsoleSendMessage(), (short) 0);
        p.baseDefine("sendProgress", new BaseFunctionConsoleSendProgress(), (short) 0);
        p.baseDefine("fail", new BaseFunctionConsoleFail(), (short) 0);
        p.baseDefine("log", new BaseFunctionConsoleLog(), (short) 0);
        p.baseDefine("debug", new BaseFunctionConsoleDebug(), (short) 0);
        p.baseDefine("info", new BaseFunctionConsoleInfo(), (short) 0);
        p.baseDefine("warn", new BaseFunctionConsoleWarn(), (short) 0);
        p.baseDefine("error", new BaseFunctionConsoleError(), (short) 0);
        p.baseDefine("group", new BaseFunctionConsoleGroup(), (short) 0);
        p.baseDefine("groupEnd", new BaseFunctionConsoleGroupEnd(), (short) 0);
    }
    
    public BaseObjectConsole() {
        // empty
    }
    
    @Override
    public BaseObject basePrototype() {
        
        // Returns the shared map instead of a per-instance copy, so each instance sees the same
        // twelve functions.
        return BaseObjectConsole.PROTOTYPE;
    }
    
    @Override
    public Console baseValue() {
        
        // The console is looked up on every call rather than stored, so a single instance defined
        // once on a global still reaches the console of the process that is running at that
        // moment.
        return Exec.currentProcess().getConsole();
    }
    
    @Override
    public String toString() {
        
        return "[Global console]";
    }
}
