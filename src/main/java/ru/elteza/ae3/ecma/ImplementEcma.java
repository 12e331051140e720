/*
 * Supplies the engine's ECMAScript runtime: a one-time warm-up, filling an empty global object
 * with the standard constructors and JSON, and two serializers that turn a BaseObject into
 * ECMAScript source text. toEcmaSource writes an indented form with CRLF line breaks and a nesting
 * limit, and it follows wrapped Java values. toEcmaSourceCompact writes one line with no limit.
 * Both send array elements and map values back through the static Ecma helpers, so nested values
 * are printed by whatever those helpers call.
 */
package ru.elteza.ae3.ecma;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Iterator;

import ru.elteza.ae3.AbstractSAPI;
import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.ecma.array.ImplBaseGlobalArray;
import ru.elteza.ae3.ecma.boolean_.ImplBaseGlobalBoolean;
import ru.elteza.ae3.ecma.date.ImplBaseGlobalDate;
import ru.elteza.ae3.ecma.error.ImplBaseGlobalError;
import ru.elteza.ae3.ecma.function.ImplBaseGlobalFunction;
import ru.elteza.ae3.ecma.global.ImplBaseGlobalGlobal;
import ru.elteza.ae3.ecma.math.ImplBaseGlobalMath;
import ru.elteza.ae3.ecma.number.ImplBaseGlobalNumber;
import ru.elteza.ae3.ecma.object.ImplBaseGlobalObject;
import ru.elteza.ae3.ecma.regexp.ImplBaseGlobalRegExp;
import ru.elteza.ae3.ecma.string.ImplBaseGlobalString;
import ru.elteza.ae3.ecma.url.ImplBaseGlobalUrl;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.help.InlineEvalExpression;
import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.reflect.ImplementReflect;
import ru.elteza.ae3.reflect.Reflect;
import ru.elteza.sapi.JsonSAPI;
import ru.elteza.util.Base64;

/** ECMA implementation. */
public class ImplementEcma extends AbstractEcmaImpl {
	
	/** Starts ECMA implementation. */
	public static void implementStart() {
		
		// An expression inside assert runs only when assertions are enabled, so these debug
		// messages, and the checks below, happen only then.
		assert AbstractSAPI.logDebug( "Ecma, starting..." );
		
		/* this initializes strings and classes used */
		Reflect.getClassString( Engine.class );
		Base.createStringObject( "" );
		
		assert AbstractSAPI.logDebug( "Ecma, starting: active phase completed." );
	}
	
	/** Fills the empty global object with the standard global objects.
	 * 
	 * @param global */
	@Override
	public void setupGlobalObject(final BaseObject global) {
		
		assert AbstractSAPI.logDebug( "Ecma, setting up global (id=" + System.identityHashCode( global ) + ") object..." );
		
		// Checks that the global object does not yet hold any of the names filled in below.
		assert global.baseGet( "Object", BaseObject.UNDEFINED ) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		assert global.baseGet( "Array", BaseObject.UNDEFINED ) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		assert global.baseGet( "Math", BaseObject.UNDEFINED ) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		assert global.baseGet( "JSON", BaseObject.UNDEFINED ) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		
		{
			ImplBaseGlobalGlobal.initialize( global );
			
			assert ImplementReflect.basePrototypeForJavaClass( JsonSAPI.class, true ) != null : "Reflector is not available";
			assert Reflect.classToBasePrototype( JsonSAPI.class ) != null : "Reflector is not available";
			ImplBaseGlobalObject.initialize( global );
			
			ImplBaseGlobalBoolean.initialize( global );
			ImplBaseGlobalNumber.initialize( global );
			ImplBaseGlobalString.initialize( global );
			ImplBaseGlobalMath.initialize( global );
			ImplBaseGlobalArray.initialize( global );
			ImplBaseGlobalFunction.initialize( global );
			ImplBaseGlobalDate.initialize( global );
			ImplBaseGlobalRegExp.initialize( global );
			ImplBaseGlobalError.initialize( global );
			
			// The two reflector calls above sit inside asserts and do not run without assertions
			// enabled; this unconditional call makes the JsonSAPI prototype lookup happen either
			// way before the wrapper is created.
			ImplementReflect.basePrototypeForJavaClass( JsonSAPI.class, true );
			// JSON is a wrapped Java object made here, not built by an initializer like the other
			// globals.
			global.baseDefine( "JSON", Base.forUnknown( new JsonSAPI() ), (short) 0 );
			
			// null is the default here, so a missing key makes the lookup return null and the
			// assertion fail.
			assert global.baseGet( "JSON", null ) != null : "Must be DEFINED!";
			ImplBaseGlobalUrl.initialize( global );
		}
		
		assert AbstractSAPI.logDebug( "Ecma, setting up global object: completed." );
	}
	
	@SuppressWarnings("null")
	@Override
	public StringBuilder toEcmaSource(final StringBuilder result, final BaseObject script, final int level, int limit) {
		
		// script must not be null; the checks go from specific to general, and the first matching
		// branch writes the output.
		assert script != null : "NULL java value";
		
		// CharSequence is tested before primitiveness, so a string-like object is quoted even if
		// it is also primitive; an InlineEvalExpression writes its own expression text instead of
		// a quoted string.
		if (script instanceof CharSequence) {
			if (script instanceof InlineEvalExpression) {
				final InlineEvalExpression object = (InlineEvalExpression) script;
				try {
					object.toEvalExpression( result );
					return result;
				} catch (final IOException e) {
					// toEvalExpression declares IOException, which this method does not declare,
					// so it is rethrown unchecked.
					throw new RuntimeException( e );
				}
			}
			return Format.Ecma.string( result, ((CharSequence) script) );
		}
		if (script.baseIsPrimitive()) {
			if (script instanceof CharSequence) {
				return Format.Ecma.string( result, ((CharSequence) script) );
			}
			// Other primitives print baseToJavaString() without quotes.
			return result.append( script.baseToJavaString() );
		}
		if (script instanceof Date) {
			result.append( "Date('" );
			result.append( Format.Ecma.date( (Date) script ) );
			result.append( "')" );
			return result;
		}
		if (script instanceof Guid) {
			return result.append( script.toString() );
		}
		// baseValue() may return the object itself or null; javaScript keeps only a distinct
		// wrapped value, so an object whose baseValue() is a Date prints as Date('...') through
		// the branch below.
		final Object is = script.baseValue();
		final Object javaScript = is != script //
				&& is != null //
				? is
				: null;
		if (javaScript != null) {
			if (javaScript instanceof CharSequence) {
				if (javaScript instanceof InlineEvalExpression) {
					final InlineEvalExpression object = (InlineEvalExpression) javaScript;
					try {
						object.toEvalExpression( result );
						return result;
					} catch (final IOException e) {
						throw new RuntimeException( e );
					}
				}
				return Format.Ecma.string( result, (CharSequence) javaScript );
			}
			/* the wrapped value is a base object itself */
			if (javaScript instanceof BaseObject) {
				// The recursion keeps the same level and limit, since unwrapping adds no nesting.
				return toEcmaSource( result, (BaseObject) javaScript, level, limit );
			}
			if (javaScript instanceof Date) {
				result.append( "Date('" );
				result.append( Format.Ecma.date( (Date) javaScript ) );
				result.append( "')" );
				return result;
			}
		}
		{
			BaseArray basicArray;
			// An array that also has own keys skips this form and falls through to the object form
			// below.
			if ((basicArray = script.baseArray()) != null && !script.baseHasKeysOwn()) {
				result.append( '[' );
				// limit counts the nesting levels left: each child gets limit - 1, and a container
				// reached with 0 prints as "[ ... ]". With limit 1, [[5]] prints the outer
				// brackets with the inner array as "[ ... ]". A negative limit only goes down and
				// never reaches 0, so depth is then not cut.
				if (limit == 0) {
					result.append( " ... ]" );
					return result;
				}
				final int count;
				// An empty array prints as "[]" with no line break; otherwise each element sits on
				// its own CRLF line one level deeper, and the closing bracket returns to level.
				if ((count = basicArray.length()) > 0) {
					result.append( '\r' );
					result.append( '\n' );
					Ecma.ident( result, level + 1 );
					// Holes are read as UNDEFINED and printed, unlike UNDEFINED map values, which
					// are skipped.
					Ecma.toEcmaSource( result, basicArray.baseGet( 0, BaseObject.UNDEFINED ), level + 1, limit - 1 );
					for (int i = 1; i < count; ++i) {
						result.append( ',' );
						result.append( '\r' );
						result.append( '\n' );
						Ecma.ident( result, level + 1 );
						Ecma.toEcmaSource( result, basicArray.baseGet( i, BaseObject.UNDEFINED ), level + 1, limit - 1 );
					}
					result.append( '\r' );
					result.append( '\n' );
					Ecma.ident( result, level );
				}
				result.append( ']' );
				return result;
			}
		}
		// Any BaseMap takes this form even with no keys; other objects need Base.hasKeys to be
		// true.
		if (script instanceof BaseMap || Base.hasKeys( script )) {
			result.append( '{' );
			if (limit == 0) {
				result.append( " ... }" );
				return result;
			}
			// Keys whose value is UNDEFINED are skipped, as JSON does; when no key is left the
			// object prints as "{}".
			boolean first = true;
			for (final Iterator<String> iterator = Base.keys( script ); iterator.hasNext();) {
				final String key = iterator.next();
				final BaseObject value = script.baseGet( key, BaseObject.UNDEFINED );
				if (value == BaseObject.UNDEFINED) {
					continue;
				}
				if (!first) {
					result.append( ',' );
				}
				first = false;
				result.append( '\r' );
				result.append( '\n' );
				Ecma.ident( result, level + 1 );
				// Each key is written as a quoted string through Format.Ecma.string, whatever its
				// text.
				result.append( Format.Ecma.string( key ) ).append( ':' );
				Ecma.toEcmaSource( result, value, level + 1, limit - 1 );
			}
			if (!first) {
				result.append( '\r' );
				result.append( '\n' );
				Ecma.ident( result, level );
			}
			result.append( '}' );
			return result;
		}
		if (script.baseCall() != null) {
			Format.Ecma.string( result.append( "/* " ), script + "" ).append( " */" );
		} else
			if (is instanceof TransferCopier) {
				result.append( "Binary('b64','" );
				result.append( Base64.encode( ((TransferCopier) is).nextDirectArray(), false ) );
				result.append( "')" );
			} else
				if (is instanceof SocketAddress) {
					// The address text is placed between double quotes as it is, with no escaping.
					result.append( '"' );
					result.append( is.toString() );
					result.append( '"' );
				} else {
					// Anything else becomes a quoted "unknown type: ..." string naming the class
					// and, when a distinct wrapped value exists, that value's class.
					Format.Ecma.string(
							result,
							"unknown type: "
									+ script.getClass()
									+ (javaScript == null || javaScript == script
											? ""
											: ", value=" + javaScript.getClass()));
				}
		return result;
	}
	
	/**
	 * One-line variant with no whitespace, no nesting limit and a different check order:
	 * primitives come first, and only primitive strings are quoted. The unwrapping of toEcmaSource
	 * is absent, so a wrapper around a Date or a nested BaseObject is not followed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public StringBuilder toEcmaSourceCompact(final StringBuilder result, BaseObject script) {
		
		assert script != null : "NULL java value";
		
		if (script.baseIsPrimitive()) {
			if (script.baseIsPrimitiveString()) {
				return Format.Ecma.string( result, script.baseToJavaString() );
			}
			return result.append( script.baseToJavaString() );
		}
		
		// Non-primitive string-like objects are handled as in toEcmaSource.
		if (script instanceof CharSequence) {
			if (script instanceof InlineEvalExpression) {
				try {
					((InlineEvalExpression) script).toEvalExpression( result );
					return result;
				} catch (final IOException e) {
					throw new RuntimeException( e );
				}
			} else {
				return Format.Ecma.string( result, ((CharSequence) script) );
			}
		}
		
		{
			BaseArray basicArray;
			// Same array rule as the indented form: own keys send the value to the object branch,
			// and elements are joined by bare commas, giving [1,2] for two numbers.
			if ((basicArray = script.baseArray()) != null && !script.baseHasKeysOwn()) {
				result.append( '[' );
				final int count;
				if ((count = basicArray.length()) > 0) {
					Ecma.toEcmaSourceCompact( result, basicArray.baseGet( 0, BaseObject.UNDEFINED ) );
					for (int i = 1; i < count; ++i) {
						result.append( ',' );
						Ecma.toEcmaSourceCompact( result, basicArray.baseGet( i, BaseObject.UNDEFINED ) );
					}
				}
				result.append( ']' );
				return result;
			}
		}
		
		// Same key and UNDEFINED rules as the indented form, without line breaks or indentation.
		if (script instanceof BaseMap || Base.hasKeys( script )) {
			result.append( '{' );
			// Keys whose value is UNDEFINED are skipped here too.
			boolean first = true;
			for (final Iterator<String> iterator = Base.keys( script ); iterator.hasNext();) {
				final String key = iterator.next();
				final BaseObject value = script.baseGet( key, BaseObject.UNDEFINED );
				if (value == BaseObject.UNDEFINED) {
					continue;
				}
				if (!first) {
					result.append( ',' );
				}
				first = false;
				result.append( Format.Ecma.string( key ) ).append( ':' );
				Ecma.toEcmaSourceCompact( result, value );
			}
			result.append( '}' );
			return result;
		}
		
		if (script.baseCall() != null) {
			Format.Ecma.string( result.append( "/* " ), script + "" ).append( " */" );
		} else
			if (script instanceof Date) {
				result.append( "Date('" );
				result.append( Format.Ecma.date( (Date) script ) );
				result.append( "')" );
			} else
				if (script instanceof Guid) {
					result.append( script.toString() );
				} else {
					final Object javaScript;
					{
						// baseValue() is read only here, for the Binary form; any value that
						// matches no branch prints as "{}".
						final Object javaValue = script.baseValue();
						javaScript = javaValue;
					}
					if (javaScript instanceof TransferCopier) {
						result.append( "Binary('b64','" );
						result.append( Base64.encode( ((TransferCopier) javaScript).nextDirectArray(), false ) );
						result.append( "')" );
					} else {
						result.append( "{}" );
					}
				}
		return result;
	}
	
}
