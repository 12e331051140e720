/*
 * Wraps a java.util.Map as a base-language object whose own properties are the map's entries,
 * while also exposing the map unchanged through the Map interface. Property reads look in the map
 * first, using the key's string form. If the entry is missing or maps to null, the read falls back
 * to the prototype chain that ImplementReflect builds for the map's runtime class, and then to the
 * default value. The wrapper also acts as the BaseProperty for its own keys: find and own-property
 * lookups return this when the key is present, and propertyGet and propertySet then read or write
 * the map. Writes through the base API store String keys through raw casts, ignoring K.
 */
package ru.elteza.ae3.base.reflected;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.BaseProperty;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;
import ru.elteza.ae3.reflect.ImplementReflect;
import ru.elteza.ae3.reflect.ReflectionDisable;

@ReflectionDisable
public final class BaseReflectedMap<K, V>
		extends
			BaseReflected<Map<K, V>, Map<K, V>>
		implements
			BaseProperty,
			Map<K, V> {
	public BaseReflectedMap(final Map<K, V> value) {
		// A null map fails here with NullPointerException from getClass().
		super(value, ImplementReflect.basePrototypeForJavaClass(value.getClass(), false));
	}
	
	@Override
	public String baseClass() {
		return "Map";
	}
	
	@Override
	public void baseClear() {
		// Empties the map itself, since the map's entries are this object's own properties.
		this.value.clear();
	}
	
	@Override
	public Object baseDescribe() {
		// Only a null wrapped map defers to the superclass. Otherwise the result is null.
		return this.value == null
			? super.baseDescribe()
			: null;
	}
	
	@Override
	public boolean baseDefine(final BasePrimitiveString key, final BaseObject descriptor, final short beh) {
		((Map) this.value).put(key.toString(), descriptor);
		return true;
	}
	
	@Override
	public boolean baseDefine(final String key, final BaseObject descriptor, final short beh) {
		((Map) this.value).put(key, descriptor);
		return true;
	}
	
	@Override
	public boolean baseDelete(final String key) {
		// Reports true whether or not the key was present.
		this.value.remove(key);
		return true;
	}
	
	@Override
	public BaseObject baseGet(final BasePrimitiveString name, final BaseObject defaultValue) {
		
		// An own entry wins only when it is non-null. A key mapped to null falls through to the
		// prototype chain and then to defaultValue.
		if (this.value != null) {
			final Object value = this.value.get(name.toString());
			if (value != null) {
				return Base.forUnknown(value);
			}
		}
		BaseProperty property;
		BaseObject prototype = this.prototype;
		// Climbs through basePrototype() until some level owns the property, then reads it with
		// this map as the instance.
		while (prototype != null) {
			property = prototype.baseGetOwnProperty(name);
			if (property != null) {
				return property.propertyGet(this, name);
			}
			prototype = prototype.basePrototype();
		}
		
		return defaultValue;
	}
	
	@Override
	public BaseObject baseGet(final String name, final BaseObject defaultValue) {
		
		if (this.value != null) {
			final Object value = this.value.get(name);
			if (value != null) {
				return Base.forUnknown(value);
			}
		}
		BaseProperty property;
		BaseObject prototype = this.prototype;
		while (prototype != null) {
			property = prototype.baseGetOwnProperty(name);
			if (property != null) {
				return property.propertyGet(this, name);
			}
			prototype = prototype.basePrototype();
		}
		
		return defaultValue;
	}
	
	@Override
	public BaseProperty baseFindProperty(final BasePrimitiveString key) {
		// Presence is tested with containsKey, so a key mapped to null still resolves to this
		// wrapper. Any other key is looked up through the prototype.
		if (this.value.containsKey(key.toString())) {
			return this;
		}
		return this.prototype.baseFindProperty(key);
	}
	
	@Override
	public BaseProperty baseFindProperty(final BasePrimitiveString key, final BaseObject obj) {
		if (this.value.containsKey(key.toString())) {
			return this;
		}
		return this.prototype.baseFindProperty(key, obj);
	}
	
	@Override
	public BaseProperty baseFindProperty(final String key) {
		if (this.value.containsKey(key)) {
			return this;
		}
		return this.prototype.baseFindProperty(key);
	}
	
	@Override
	public BaseProperty baseFindProperty(final String key, final BaseObject obj) {
		if (this.value.containsKey(key)) {
			return this;
		}
		return this.prototype.baseFindProperty(key, obj);
	}
	
	@Override
	public BaseProperty baseGetOwnProperty(final BasePrimitiveString key) {
		// Returns this wrapper as the property handler for present keys and null for absent ones,
		// using containsKey as well.
		return this.value.containsKey(key.toString())
			? this
			: null;
	}
	
	@Override
	public BaseProperty baseGetOwnProperty(final String key) {
		return this.value.containsKey(key)
			? this
			: null;
	}
	
	@Override
	public final boolean baseHasKeysOwn() {
		return !this.value.isEmpty();
	}
	
	@Override
	public boolean baseIsExtensible() {
		return true;
	}
	
	@Override
	public Iterator<String> baseKeysOwn() {
		// The raw cast exposes the key set as strings. An empty map returns the shared
		// ITERATOR_EMPTY.
		final Iterator<String> iterator = ((Map) this.value).keySet().iterator();
		return iterator == null || !iterator.hasNext()
			? BaseObject.ITERATOR_EMPTY
			: iterator;
	}
	
	@Override
	public Iterator<? extends BasePrimitive<?>> baseKeysOwnPrimitive() {
		// Keys are converted to primitives by Base.iteratorPrimitiveSafe. An empty result returns
		// the shared ITERATOR_EMPTY_PRIMITIVE.
		final Iterator<BasePrimitive<?>> iterator = Base.iteratorPrimitiveSafe(((Map) this.value).keySet().iterator());
		return iterator == null || !iterator.hasNext()
			? BaseObject.ITERATOR_EMPTY_PRIMITIVE
			: iterator;
	}
	
	@Override
	public void clear() {
		this.value.clear();
	}
	
	@Override
	public boolean containsKey(final Object key) {
		return this.value.containsKey(key);
	}
	
	@Override
	public boolean containsValue(final Object value) {
		return this.value.containsValue(value);
	}
	
	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return this.value.entrySet();
	}
	
	@Override
	public V get(final Object key) {
		return this.value.get(key);
	}
	
	@Override
	public boolean isEmpty() {
		return this.value.isEmpty();
	}
	
	@Override
	public Set<K> keySet() {
		return this.value.keySet();
	}
	
	@Override
	public short propertyAttributes(final CharSequence key) {
		return 71;
	}
	
	@Override
	public BaseObject propertyGet(final BaseObject instance, final BasePrimitiveString key) {
		return Base.forUnknown(this.value.get(key.toString()));
	}
	
	@Override
	public BaseObject propertyGet(final BaseObject instance, final String key) {
		return Base.forUnknown(this.value.get(key));
	}
	
	/**
	 * @return old accessor value
	 */
	@Override
	public BaseObject propertyGetAndSet(final BaseObject instance, final String key, final BaseObject value) {
		// Returns the previous value, wrapped with Base.forUnknown. The key is stored as given and
		// the value as the BaseObject itself.
		return Base.forUnknown(((Map) this.value).put(key, value));
	}
	
	@Override
	public ExecStateCode propertyGetCtxResult(
			final ExecProcess process,
			final BaseObject instance,
			final BasePrimitive<?> key,
			final ResultHandler result) {
		// Hands the raw map value to the result handler, with the key converted through
		// toString().
		return result.execReturnObject(process, this.value.get(key.toString()));
	}
	
	@Override
	public boolean propertySet(
			final BaseObject instance,
			final CharSequence key,
			final BaseObject value,
			final short attributes) {
		// A write goes ahead only when bit value 2 is set in the attributes passed in. Attributes
		// of 4, for example, are refused with false and the map is left unchanged.
		if ((attributes & 2) == 0) {
			return false;
		}
		((Map) this.value).put(key.toString(), value);
		return true;
	}
	
	@Override
	public V put(final K key, final V value) {
		return this.value.put(key, value);
	}
	
	@Override
	public void putAll(final Map<? extends K, ? extends V> t) {
		this.value.putAll(t);
	}
	
	@Override
	public V remove(final Object key) {
		return this.value.remove(key);
	}
	
	@Override
	public int size() {
		return this.value.size();
	}
	
	@Override
	public String toString() {
		// For example, a HashMap holding a=1 gives "[object
		// BaseReflectedMap(java.util.HashMap){a=1}]".
		return "[object " + this.getClass().getSimpleName() + "(" + this.baseValue().getClass().getName() + ")" + this.value + "]";
	}
	
	@Override
	public Collection<V> values() {
		return this.value.values();
	}
	
	@Override
	public ExecStateCode vmPropertyRead(
			final ExecProcess ctx,
			final BasePrimitiveString key,
			final BaseObject defaultValue,
			final ResultHandler resultConsumer) {
		
		// A non-null own entry goes to the handler as a raw Java object. Otherwise the prototype's
		// baseFindProperty is asked, and a found property answers through its context-aware
		// propertyGetCtxResult.
		if (this.value != null) {
			final Object value = this.value.get(key.toString());
			if (value != null) {
				return resultConsumer.execReturnObject(ctx, value);
			}
		}
		BaseObject prototype = this.prototype;
		if (prototype != null) {
			final BaseProperty property = prototype.baseFindProperty(key);
			if (property != null) {
				return property.propertyGetCtxResult(ctx, this, key, resultConsumer);
			}
			return resultConsumer.execReturn(ctx, defaultValue);
		}
		
		return resultConsumer.execReturn(ctx, defaultValue);
	}
	
	@Override
	public ExecStateCode vmPropertyRead(
			final ExecProcess ctx,
			final String key,
			final BaseObject defaultValue,
			final ResultHandler resultConsumer) {
		
		if (this.value != null) {
			final Object value = this.value.get(key);
			if (value != null) {
				return resultConsumer.execReturnObject(ctx, value);
			}
		}
		BaseObject prototype = this.prototype;
		if (prototype != null) {
			final BaseProperty property = prototype.baseFindProperty(key);
			if (property != null) {
				// Unlike the primitive-key variant, this one reads the found property
				// synchronously with propertyGet and passes the result to execReturn.
				return resultConsumer.execReturn(ctx, property.propertyGet(this, key));
			}
			return resultConsumer.execReturn(ctx, defaultValue);
		}
		
		return resultConsumer.execReturn(ctx, defaultValue);
	}
}
