package ru.elteza.ae3.base;

/** Base class of objects that keep no properties of their own: subclasses give the prototype and
 * override what they need. */
public abstract class BaseAbstract implements BaseObject {
	@Override
	public String toString() {
		return "[object " + this.baseClass() + "]";
	}
}
