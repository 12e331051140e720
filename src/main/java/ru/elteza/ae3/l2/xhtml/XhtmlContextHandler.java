/*
 * Handler type for XHTML layouts, fixing the target to XhtmlDomTargetContext and the values to
 * BaseObject, with no members of its own.
 */
package ru.elteza.ae3.l2.xhtml;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.l2.ContextHandler;

interface XhtmlContextHandler
		extends
			ContextHandler<XhtmlDomTargetContext, BaseObject> {

}
