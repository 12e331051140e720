/*
 * Keeps the members of a reflected type: a constructor under a reserved key plus named members,
 * with lookup overloads for several name types. Each implementation converts the incoming name to
 * its own key type before touching its storage. `EmptyProperties` answers nothing and drops
 * writes. `FieldMapBaseIdentity` keys by the identity of `BasePrimitiveString` objects, and
 * `FieldMapJavaString` keys by Java `String` equality. `WaitInitProperties` blocks until a
 * `ValueReflectionImpl` publishes its `fields` map and then forwards every call to it.
 */
package ru.elteza.ae3.reflect;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.BaseProperties;

interface PropertyMap {

/**
 * The put and remove methods return the previous entry or null, as the backing map returns it;
 * `EmptyProperties` returns null for all of them.
 */
ReflectReference<?> putConstructor(ReflectReference<?> constructor);

/** @param name
 * @return */
ReflectReference<?> getMember(final String name);

/** @param name
 * @return */
ReflectReference<?> removeMember(String name);

/** @param name
 * @param member
 * @return */
ReflectReference<?> putMember(String name, ReflectReference<?> member);

/** @param name
 * @return */
ReflectReference<?> getMember(CharSequence name);

/** @param name
 * @return */
ReflectReference<?> getMember(BasePrimitive<?> name);

/** @param name
 * @return */
ReflectReference<?> getMember(BasePrimitiveString name);

/** @param name
 * @param member
 * @return */
ReflectReference<?> putMember(BasePrimitiveString name, ReflectReference<?> member);

/** @return ReflectReference<?> */
ReflectReference<?> getConstructor();

/** @return Iterator */
Iterator<? extends CharSequence> baseKeysOwnAll();

/** Indicates if containing any entry.
 * 
 * @return boolean */
boolean isEmpty();

/** @return int */
int size();

/** Always empty map that ignores writes. */
class EmptyProperties implements PropertyMap {

	
	/**
	 * Holds no state, so one shared instance serves every caller, including `WaitInitProperties`
	 * after an interrupted wait.
	 */
	static final PropertyMap.EmptyProperties INSTANCE = new EmptyProperties();

	private EmptyProperties() {
		//Empty constructor
	}
	@Override
	public Iterator<? extends CharSequence> baseKeysOwnAll() {
		// Hands out the shared empty iterator rather than creating one on each call.
		return BaseProperties.ITERATOR_EMPTY_PRIMITIVE_STRING;
	}
	
	@Override
	public ReflectReference<?> getConstructor() {
		return null;
	}
	
	@Override
	public ReflectReference<?> getMember(final BasePrimitive<?> name) {
		return null;
	}
	
	@Override
	public ReflectReference<?> getMember(final BasePrimitiveString name) {
		return null;
	}
	
	@Override
	public ReflectReference<?> getMember(final CharSequence name) {
		return null;
	}
	
	@Override
	public ReflectReference<?> getMember(final String name) {
		return null;
	}
	
	@Override
	public boolean isEmpty() {
		return true;
	}
	
	@Override
	public ReflectReference<?> putConstructor(final ReflectReference<?> constructor) {
		// The constructor is discarded; null reports that no earlier value was replaced.
		return null;
	}

	@Override
	public ReflectReference<?> putMember(final BasePrimitiveString name, final ReflectReference<?> m) {
		return null;
	}

	@Override
	public ReflectReference<?> putMember(final String name, final ReflectReference<?> m) {
		return null;
	}

	@Override
	public ReflectReference<?> removeMember(final String name) {
		return null;
	}

	@Override
	public int size() {
		return 0;
	}

}

/** Map keyed by identity of base string keys. */
class FieldMapBaseIdentity extends IdentityHashMap<BasePrimitiveString, ReflectReference<?>> implements PropertyMap {

	
	private static final long serialVersionUID = -55123808264987264L;

	FieldMapBaseIdentity() {
		// Because this is an `IdentityHashMap`, a lookup hits only with the very same
		// `BasePrimitiveString` object that was stored; equal text in a different object misses.
		super(16); 
	}
	
	@Override
	public Iterator<? extends CharSequence> baseKeysOwnAll() {
		return keySet().iterator();
	}
	
	@Override
	public ReflectReference<?> getConstructor() {
		assert Reflected.KEY_CONSTRUCTOR_BASE != null : "key is null!";
		// The constructor lives under `Reflected.KEY_CONSTRUCTOR_BASE`, so it must be read and
		// written through that exact key object.
		return get( Reflected.KEY_CONSTRUCTOR_BASE );
	}
	
	@Override
	public ReflectReference<?> getMember(final BasePrimitive<?> name) {
		assert name != null : "key is null!";
		// A primitive name is first turned into its string form via `baseToString`, and that
		// result is the identity key used.
		return get( name.baseToString() );
	}
	
	@Override
	public ReflectReference<?> getMember(final BasePrimitiveString name) {
		return get( name );
	}
	
	@Override
	public ReflectReference<?> getMember(final CharSequence name) {
		// A name that is already a `BaseObject` is converted with `baseToString`; any other
		// `CharSequence` goes through `Base.forString`. The result is then looked up again through
		// the overload that matches its type.
		return this.getMember( name instanceof BaseObject
				? ((BaseObject) name).baseToString()
				: Base.forString( name ) );
	}
	
	@Override
	public ReflectReference<?> getMember(final String name) {
		// A Java string is converted through `Base.forString` before the identity lookup, so a hit
		// depends on that call giving back the object used when the entry was put.
		return this.getMember( Base.forString( name ) );
	}
	
	@Override
	public ReflectReference<?> putConstructor(final ReflectReference<?> constructor) {
		assert Reflected.KEY_CONSTRUCTOR_BASE != null : "key is null!";
		return put( Reflected.KEY_CONSTRUCTOR_BASE, constructor );
	}
	
	@Override
	public ReflectReference<?> putMember(final BasePrimitiveString name, final ReflectReference<?> m) {
		assert name != null : "key is null!";
		return put( name, m );
	}
	
	@Override
	public ReflectReference<?> putMember(final String name, final ReflectReference<?> m) {
		// Stores under whatever object `Base.forString` returns; later reads must reach that same
		// object to find the entry.
		return this.putMember( Base.forString( name ), m );
	}
	
	@Override
	public ReflectReference<?> removeMember(final String name) {
		// Removal is also by identity, through the object `Base.forString` returns.
		return remove( Base.forString( name ) );
	}
	
}

/** Map keyed by Java strings. */
class FieldMapJavaString extends HashMap<String, ReflectReference<?>> implements PropertyMap {

	
	private static final long serialVersionUID = -2895557320162808581L;
	
	FieldMapJavaString() {
		// With capacity 16 and load factor 0.5 the table first grows once it holds more than 8
		// entries, trading memory for shorter bucket chains.
		super(16, .5f);
	}

	@Override
	public Iterator<? extends CharSequence> baseKeysOwnAll() {
		return keySet().iterator();
	}
	
	@Override
	public ReflectReference<?> getConstructor() {
		// The constructor is stored under `Reflected.KEY_CONSTRUCTOR_JAVA`; the key is compared
		// with `equals`, not identity.
		return get( Reflected.KEY_CONSTRUCTOR_JAVA );
	}
	
	@Override
	public ReflectReference<?> getMember(final BasePrimitive<?> name) {
		// Base names are reduced to Java strings, so equal text finds the entry whichever object
		// carries it.
		return get( name.baseToJavaString() );
	}
	
	@Override
	public ReflectReference<?> getMember(final BasePrimitiveString name) {
		return get( name.baseToJavaString() );
	}
	
	@Override
	public ReflectReference<?> getMember(final CharSequence name) {
		// Any `CharSequence` is matched by its `toString` text.
		return get( name.toString() );
	}
	
	@Override
	public ReflectReference<?> getMember(final String name) {
		return get( name );
	}
	
	@Override
	public ReflectReference<?> putConstructor(final ReflectReference<?> constructor) {
		return put( Reflected.KEY_CONSTRUCTOR_JAVA, constructor );
	}
	
	@Override
	public ReflectReference<?> putMember(final BasePrimitiveString name, final ReflectReference<?> m) {
		return put( name.baseToJavaString(), m );
	}
	
	@Override
	public ReflectReference<?> putMember(final String name, final ReflectReference<?> m) {
		return put( name, m );
	}
	
	@Override
	public ReflectReference<?> removeMember(final String name) {
		return remove( name );
	}
	
}

/** Delegates to the map that the reflection has once it is initialized, waiting on the reflection meanwhile. */
class WaitInitProperties implements PropertyMap {
	/**
	 * The reflection whose `fields` map is awaited; its monitor is also what the wait blocks on.
	 */
	ValueReflectionImpl<?> impl;
	
	WaitInitProperties(final ValueReflectionImpl<?> impl) {
		this.impl = impl;
	}
	
	/**
	 * Waits while fields is null; an interrupted wait yields the empty map, so reads find nothing
	 * and writes are dropped.
	 */
	private PropertyMap getWait() {
		while (true) {
			// `fields` is re-read on every pass and nothing is cached, so each call to any method
			// repeats this check.
			final PropertyMap map = this.impl.fields;
			if (map != null) {
				return map;
			}
			try {
				synchronized (this.impl) {
					// Waits at most 1000 ms per pass, so `fields` is rechecked at least once a
					// second even if nobody notifies the monitor of `impl`.
					this.impl.wait( 1000 );
				}
			} catch (final InterruptedException e) {
				// Restores the interrupt flag, which the caught exception cleared, so callers
				// further up can still see the interruption.
				Thread.currentThread().interrupt();
				return EmptyProperties.INSTANCE;
			}
		}
	}
	
	@Override
	public Iterator<? extends CharSequence> baseKeysOwnAll() {
		// Like every method below, this may block until the reflection publishes its map, then
		// forwards the call unchanged.
		return getWait().baseKeysOwnAll();
	}
	
	@Override
	public ReflectReference<?> getConstructor() {
		return getWait().getConstructor();
	}
	
	@Override
	public ReflectReference<?> getMember(final BasePrimitive<?> name) {
		return getWait().getMember( name );
	}
	
	@Override
	public ReflectReference<?> getMember(final BasePrimitiveString name) {
		return getWait().getMember( name );
	}
	
	@Override
	public ReflectReference<?> getMember(final CharSequence name) {
		return getWait().getMember( name );
	}
	
	@Override
	public ReflectReference<?> getMember(final String name) {
		return getWait().getMember( name );
	}
	
	@Override
	public boolean isEmpty() {
		return getWait().isEmpty();
	}
	
	@Override
	public ReflectReference<?> putConstructor(final ReflectReference<?> constructor) {
		return getWait().putConstructor( constructor );
	}
	
	@Override
	public ReflectReference<?> putMember(final BasePrimitiveString name, final ReflectReference<?> m) {
		return getWait().putMember( name, m );
	}
	
	@Override
	public ReflectReference<?> putMember(final String name, final ReflectReference<?> m) {
		return getWait().putMember( name, m );
	}
	
	@Override
	public ReflectReference<?> removeMember(final String name) {
		return getWait().removeMember( name );
	}
	
	@Override
	public int size() {
		return getWait().size();
	}
	
}

}
