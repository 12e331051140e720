/*
 * Caches a map produced by the subclass's checkReload and asks it again only once 2500
 * Engine.fastTime units have passed since the last check. An optional result mapper post-processes
 * each newly loaded value, given the previous result as well.
 */
package ru.elteza.ae3.util.fn;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;

public abstract class SupplierMapAbstractCached extends BaseFunctionAbstract implements SupplierAbstractFunctionInterface {
	
	/**
	 * Private marker passed into checkReload; getting this exact instance back, compared by
	 * identity, means nothing changed.
	 */
	private static final BaseObject UNCHANGED = BaseObject.createObject(null);
	
	protected long lastDate = 0L;
	
	protected BaseFunction resultMapper = null;
	
	protected BaseFunction descriptorReducer = null;
	
	protected BaseObject lastResult = null;
	
	/** Returns the given marker when nothing has changed, otherwise the reloaded data.
	 *
	 * @param current
	 * @return */
	protected abstract BaseObject checkReload(final BaseObject current);

	@Override
	public final BaseObject get() {

		BaseObject currentData = this.lastResult;
		final BaseObject previousData = currentData == null
			? BaseObject.UNDEFINED
			: currentData;

		// Refresh when there is no result yet or the last check is too old, e.g. lastDate 1000
		// triggers a check once fastTime passes 3500.
		if (currentData == null || this.lastDate + 2500L < Engine.fastTime()) {
			{
				final BaseObject source = this.checkReload(SupplierMapAbstractCached.UNCHANGED);
				if (source == SupplierMapAbstractCached.UNCHANGED) {
					// Unchanged data only restarts the interval, and the mapper is not run again
					// on the cached value.
					if (currentData != null) {
						this.lastDate = Engine.fastTime();
						return currentData;
					}
					// A first load that reports no change still caches an empty object, so later
					// calls are served from the cache.
					currentData = BaseObject.createObject();
				} else {
					currentData = source;
				}
			}
			
			if (this.resultMapper != null) {
				// The mapper gets the new data as both this and its first argument, plus the
				// previous result or UNDEFINED on a first load.
				currentData = this.resultMapper.callNJ2(currentData, currentData, previousData);
			}
			this.lastResult = currentData;
			this.lastDate = Engine.fastTime();
		}
		return currentData;
	}

	/** @param function
	 * @return this */
	public SupplierMapAbstractCached setDescriptorReducer(final BaseFunction function) {

		this.descriptorReducer = function;
		return this;
	}

	/** @param function
	 * @return this */
	public SupplierMapAbstractCached setResultMapper(final BaseFunction function) {

		this.resultMapper = function;
		return this;
	}
}
