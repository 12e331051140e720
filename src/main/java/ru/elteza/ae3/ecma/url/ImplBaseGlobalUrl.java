/*
 * Installs URL support on a global object. First it touches the object and URL prototypes and
 * registers reflected prototypes for URL, BaseObject and BaseURL. It then defines the constructor
 * as global "URL", attaches parse and links prototype and constructor both ways. Last, it copies
 * BaseURL's reflected methods onto the prototype.
 */
package ru.elteza.ae3.ecma.url;

import java.net.URL;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseURL;
import ru.elteza.ae3.base.ImplementBase;
import ru.elteza.ae3.reflect.ImplementReflect;

/** Defines the global URL constructor, URL.parse and the URL prototype bindings. */
public class ImplBaseGlobalUrl {

    /** @param GLOBAL */
    public static final void initialize(final BaseObject GLOBAL) {

        BaseObject.PROTOTYPE.baseCall();
        BaseURL.PROTOTYPE.baseCall();

        ImplementReflect.basePrototypeForJavaClass(URL.class, true);
        ImplementReflect.basePrototypeForJavaClass(BaseObject.class, true);
        ImplementReflect.basePrototypeForJavaClass(BaseURL.class, true);

        /** global/URL */
        {
            // The constructor gets its "prototype" property before it is published on GLOBAL.
            final BaseObject URL_CONSTRUCTOR = new BaseFunctionUrlConstructor();

            URL_CONSTRUCTOR.baseDefine("prototype", BaseURL.PROTOTYPE, (short) 0);
            assert (URL_CONSTRUCTOR.baseGet("prototype", BaseObject.UNDEFINED) == BaseURL.PROTOTYPE) : "URL.prototype is broken!";

            // With assertions on, a second initialize on the same GLOBAL fails here because "URL"
            // is already defined.
            assert (GLOBAL.baseGet("URL", BaseObject.UNDEFINED) == BaseObject.UNDEFINED) : "Must be UNDEFINED!";
            GLOBAL.baseDefine("URL", URL_CONSTRUCTOR, (short) 0);

            assert (GLOBAL.baseGet("=-obJeCtt%%", BaseObject.UNDEFINED) == BaseObject.UNDEFINED) : "Must be UNDEFINED!";
            assert (GLOBAL.baseGet("URL", BaseObject.UNDEFINED) != BaseObject.UNDEFINED) : "Must be DEFINED!";

            // parse is attached to the constructor object, so it is reached as URL.parse, not
            // through instances.
            assert (URL_CONSTRUCTOR.baseGet("parse", BaseObject.UNDEFINED) == BaseObject.UNDEFINED) : "Must be UNDEFINED!";
            URL_CONSTRUCTOR.baseDefine("parse", new BaseFunctionUrlParse(), (short) 0);
            assert (URL_CONSTRUCTOR.baseGet("parse", BaseObject.UNDEFINED) != BaseObject.UNDEFINED) : "Must be DEFINED!";

            // Back-link so URL instances can reach their constructor through the prototype.
            BaseURL.PROTOTYPE.baseDefine("constructor", URL_CONSTRUCTOR, (short) 0);
        }

        // Runs after the bindings, filling BaseURL.PROTOTYPE with the reflected BaseURL methods.
        ImplementBase.setupReflectedMethods(BaseURL.class, BaseURL.PROTOTYPE);
    }

    /**
     * Private constructor: the class only offers the static initialize.
     */
    private ImplBaseGlobalUrl() {

        // Hidden
    }

}
