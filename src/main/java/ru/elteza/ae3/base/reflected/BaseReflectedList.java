/*
 * Wraps a java.util.List so that it works both as a base-language array (BaseList) and as an
 * ordinary Java List, with both views acting on the one wrapped list held in the inherited value
 * field. The java.util.List methods pass straight through to that list. The base-array methods
 * translate at the boundary: incoming BaseObjects are stored as their baseValue(), and outgoing
 * elements are wrapped with Base.forUnknown. The prototype is the one ImplementReflect builds for
 * the wrapped list's runtime class.
 */
package ru.elteza.ae3.base.reflected;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArrayAdvanced;
import ru.elteza.ae3.base.BaseArrayDynamic;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.reflect.ImplementReflect;
import ru.elteza.ae3.reflect.ReflectionDisable;

@ReflectionDisable
public class BaseReflectedList<T>
		extends
			BaseReflected<List<T>, List<T>>
		implements
			BaseList<T> {
	public BaseReflectedList(final List<T> value) {
		// value.getClass() runs before the super call, so a null list fails here with
		// NullPointerException.
		super(value, ImplementReflect.basePrototypeForJavaClass(value.getClass(), false));
	}
	
	@Override
	public void add(final int index, final T element) {
		this.value.add(index, element);
	}
	
	@Override
	public boolean add(final T t) {
		return this.value.add(t);
	}
	
	@Override
	public boolean addAll(final Collection<? extends T> c) {
		return this.value.addAll(c);
	}
	
	@Override
	public boolean addAll(final int index, final Collection<? extends T> c) {
		return this.value.addAll(index, c);
	}
	
	@Override
	public final BaseArrayAdvanced<?> baseArraySlice(int start, int end) {
		// RandomAccess lists use the BaseList default slice. Other lists are read in a single pass
		// through a list iterator that starts at the start index.
		if (this.value instanceof RandomAccess) {
			return BaseList.super.baseArraySlice(start, end);
		}
		final int length = this.length();
		// A negative start counts back from the end and stops at 0, and a start past the end
		// becomes the length. For length 5: start -2 gives 3, start -9 gives 0, and start 9 gives
		// 5.
		final int startIdx = start >= 0
			? start > length
				? length
				: start
			: Math.max(length + start, 0);
		// The end index is clamped by the same rule. For length 5, end -1 gives 4, so slice(-2,
		// -1) copies only index 3.
		final int endIdx = end >= 0
			? end > length
				? length
				: end
			: Math.max(length + end, 0);
		final BaseList<Object> result = BaseObject.createArray(endIdx - startIdx);
		final Iterator<T> iterator = this.value.listIterator(startIdx);
		for (int i = startIdx; i < endIdx; ++i) {
			// If the list holds fewer elements than counted, the loop stops and returns the
			// elements copied so far.
			if (iterator.hasNext()) {
				result.baseDefaultPush(Base.forUnknown(iterator.next()));
			} else {
				return result;
			}
		}
		return result;
	}
	
	@Override
	public String baseClass() {
		return "List";
	}
	
	public boolean baseContains(final BaseObject value) {
		// The list may hold raw Java values or BaseObject wrappers, so both forms are checked.
		if (this.value.contains(value.baseValue()) || this.value.contains(value)) {
			return true;
		}
		return false;
	}
	
	@Override
	public BaseObject baseDefaultPop() {
		final int length = this.value.size();
		// An empty list yields UNDEFINED instead of throwing. Otherwise the last element is
		// removed and wrapped.
		return length == 0
			? BaseObject.UNDEFINED
			: Base.forUnknown(this.value.remove(length - 1));
	}
	
	/**
	 * Stores the raw baseValue() rather than the wrapper, through a raw List cast that bypasses T,
	 * and returns the new size.
	 */
	@Override
	public final int baseDefaultPush(final BaseObject object) {
		((List) this.value).add(object.baseValue());
		return this.value.size();
	}
	
	@Override
	public BaseArrayDynamic<T> baseDefaultReverse() {
		// Reverses the wrapped list in place and returns this wrapper, not a copy.
		Collections.reverse(this.value);
		return this;
	}
	
	@Override
	public BaseObject baseDefaultShift() {
		// Removes index 0, which shifts every other element down by one. An empty list yields
		// UNDEFINED.
		return this.value.isEmpty()
			? BaseObject.UNDEFINED
			: Base.forUnknown(this.value.remove(0));
	}
	
	@Override
	public final int baseDefaultUnshift(final BaseObject object) {
		((List) this.value).add(0, object.baseValue());
		return this.value.size();
	}
	
	@Override
	public final int baseDefaultUnshift(final BaseObject[] objects) {
		// Inserting at a rising index keeps the given order at the front: unshifting [a, b] onto
		// [x] gives [a, b, x].
		int index = 0;
		for (final BaseObject object : objects) {
			((List) this.value).add(index++, object.baseValue());
		}
		return this.value.size();
	}
	
	@Override
	public Object baseDescribe() {
		// Only a null wrapped list defers to the superclass. Otherwise the result is null.
		return this.value == null
			? super.baseDescribe()
			: null;
	}
	
	@Override
	public BaseObject baseGet(final int index, final BaseObject defaultValue) {
		final T value;
		// An index outside the list, including a negative one, yields defaultValue, and so does a
		// stored null.
		try {
			value = this.value.get(index);
		} catch (final IndexOutOfBoundsException e) {
			return defaultValue;
		}
		if (value == null) {
			return defaultValue;
		}
		return Base.forUnknown(value);
	}
	
	@Override
	public BaseObject baseGetFirst(final BaseObject defaultValue) {
		final T value;
		try {
			value = this.value.get(0);
		} catch (final IndexOutOfBoundsException e) {
			return defaultValue;
		}
		if (value == null) {
			return defaultValue;
		}
		return Base.forUnknown(value);
	}
	
	public BaseObject baseGetLast(final BaseObject defaultValue) {
		final T value;
		try {
			// On an empty list the index is -1, so get throws and defaultValue is returned.
			value = this.value.get(this.value.size() - 1);
		} catch (final IndexOutOfBoundsException e) {
			return defaultValue;
		}
		if (value == null) {
			return defaultValue;
		}
		return Base.forUnknown(value);
	}
	
	public int baseInsert(final int ordinal, final BaseObject object) {
		((List) this.value).add(ordinal, object.baseValue());
		return this.value.size();
	}
	
	public Iterator<BaseObject> baseIterator() {
		final Iterator<T> iterator = this.value.iterator();
		// Wraps each element lazily as it is visited. remove() acts on the underlying list through
		// its own iterator.
		return new Iterator<BaseObject>() {
			
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}
			
			@Override
			public BaseObject next() {
				return Base.forUnknown(iterator.next());
			}
			
			@Override
			public void remove() {
				iterator.remove();
			}
		};
	}
	
	public BaseObject baseRemove(final int index) {
		// The element is read first, and the finally block then removes it. For an index outside
		// the list, that remove throws IndexOutOfBoundsException, which replaces the UNDEFINED
		// result.
		try {
			return this.baseGet(index, BaseObject.UNDEFINED);
		} finally {
			this.value.remove(index);
		}
	}
	
	public boolean baseSet(final int index, final BaseObject value) {
		((List) this.value).set(index, value.baseValue());
		return true;
	}
	
	@Override
	public void clear() {
		this.value.clear();
		this.baseClear();
	}
	
	@Override
	public boolean contains(final Object o) {
		return this.value.contains(o);
	}
	
	@Override
	public boolean containsAll(final Collection<?> c) {
		return this.value.containsAll(c);
	}
	
	@Override
	public T get(final int index) {
		return this.value.get(index);
	}
	
	@Override
	public int indexOf(final Object o) {
		return this.value.indexOf(o);
	}
	
	@Override
	public boolean isEmpty() {
		return this.value.isEmpty();
	}
	
	@Override
	public Iterator<T> iterator() {
		return this.value.iterator();
	}
	
	@Override
	public int lastIndexOf(final Object o) {
		return this.value.lastIndexOf(o);
	}
	
	@Override
	public int length() {
		return this.value.size();
	}
	
	@Override
	public ListIterator<T> listIterator() {
		return this.listIterator(0);
	}
	
	@Override
	public ListIterator<T> listIterator(final int index) {
		return this.value.listIterator(index);
	}
	
	@Override
	public T remove(final int index) {
		return this.value.remove(index);
	}
	
	@Override
	public boolean remove(final Object o) {
		return this.value.remove(o);
	}
	
	@Override
	public boolean removeAll(final Collection<?> c) {
		return this.value.removeAll(c);
	}
	
	@Override
	public boolean retainAll(final Collection<?> c) {
		return this.value.retainAll(c);
	}
	
	@Override
	public T set(final int index, final T value) {
		return this.value.set(index, value);
	}
	
	@Override
	public int size() {
		return this.value.size();
	}
	
	@Override
	public List<T> subList(final int fromIndex, final int toIndex) {
		// The sub-list is a view, so changes made through the new wrapper write through to this
		// list.
		return new BaseReflectedList<>(this.value.subList(fromIndex, toIndex));
	}
	
	@Override
	public Object[] toArray() {
		return this.value.toArray();
	}
	
	@Override
	public <C> C[] toArray(final C[] a) {
		return this.value.toArray(a);
	}
	
	@Override
	public String toString() {
		// For example, an ArrayList holding 1 and 2 gives "[object
		// BaseReflectedList(java.util.ArrayList)[1, 2]]".
		return "[object " + this.getClass().getSimpleName() + "(" + this.baseValue().getClass().getName() + ")" + this.value + "]";
	}
}
