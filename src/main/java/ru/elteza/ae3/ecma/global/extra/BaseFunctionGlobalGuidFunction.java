/*
 * Implements the global Guid converter. A call with one argument turns any value into a Guid
 * through Guid.forUnknown. A call with two arguments reads the first as a serialization type,
 * which must be "base64" or "b64", and decodes the trimmed second argument with Guid.fromBase64.
 * An unknown type is reported through ctx.vmRaise and is not thrown. The result goes to the caller
 * through the given ResultHandler.
 */
package ru.elteza.ae3.ecma.global.extra;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;
import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.reflect.Reflect;

/**
 * Guid(primitiveObject)
 * 
 * @see Guid
 * 
 * @category Function
 * 
 * @category DefaultPrototype: Function
 * 
 */
public final class BaseFunctionGlobalGuidFunction extends BaseFunctionAbstract implements ExecCallableBoth.ExecStore2 {
	public BaseFunctionGlobalGuidFunction() {

		// The superclass receives a new native object created from the prototype that Reflect
		// derives for Guid.
		super( new BaseNativeObject( Reflect.classToBasePrototype( Guid.class ) ) );
	}

	@Override
	@Deprecated
	public final int execArgumentsMinimal() {

		return 1;
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx,
			final BaseObject instance,
			final ResultHandler store,
			final boolean inline,
			final BaseObject x,
			final BaseObject xtra) {

		// An undefined second argument selects the one-argument form, in which x itself is the
		// value to convert.
		if (xtra == BaseObject.UNDEFINED) {

			return store.execReturn( ctx, Guid.forUnknown( x ) );
		}
		final String type = x.baseToJavaString();
		// The type is case-sensitive, so "Base64" is rejected. The raise returns its state code to
		// the caller and does not throw.
		if (!"base64".equals( type ) && !"b64".equals( type )) {

			return ctx.vmRaise( "[Guid] Unknown serialization type: " + type );
		}
		// The text is trimmed first, so whitespace around the encoded string does not reach the
		// decoder.
		final String base64 = xtra.baseToJavaString().trim();
		return store.execReturn( ctx, Guid.fromBase64( base64 ) );
	}

	@Override
	public final boolean execIsConstant() {

		return true;
	}

	@Override
	public Class<? extends Guid> execResultClassJava() {

		return Guid.class;
	}

	@Override
	public String toString() {

		return "[Function built-in global extra Guid(primitiveObject)/Guid('base64', base64String) convertor function]";
	}
}
