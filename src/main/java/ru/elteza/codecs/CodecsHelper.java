/*
 * Builds the script-visible object that bundles the archive functions. getBaseAPI creates a fresh
 * object on each call and defines mapToZip, unzipToMap, untarToMap and untargzToMap on it, each as
 * a new function instance.
 */
package ru.elteza.codecs;

import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.base.BaseObject;

public class CodecsHelper {
    /**
     * @return object with the archive codec functions
     */
    public static BaseObject getBaseAPI() {

        final BaseMap extra = BaseObject.createObject(null);
        extra.baseDefine("mapToZip", new BaseFunctionMapToZip(), (short) 0);
        extra.baseDefine("unzipToMap", new BaseFunctionUnzipToMap(), (short) 0);
        extra.baseDefine("untarToMap", new BaseFunctionUntarToMap(), (short) 0);
        extra.baseDefine("untargzToMap", new BaseFunctionUntargzToMap(), (short) 0);
        return extra;
    }
}
