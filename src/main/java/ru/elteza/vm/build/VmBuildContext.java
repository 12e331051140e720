/*
 * Build context for values of type V that exposes a VmEngine through contextEngine.
 */
package ru.elteza.vm.build;

import ru.elteza.vm.VmBasicContext;
import ru.elteza.vm.VmEngine;

public interface VmBuildContext<V> extends VmBasicContext<V> {
	public VmEngine contextEngine();
}
