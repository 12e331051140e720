package ru.elteza.ae3.util.fn;

import java.util.function.Supplier;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;

/** A supplier that is a function too: calling it gives what {@link #get()} gives. */
public interface SupplierAbstractFunctionInterface extends Supplier<BaseObject>, ExecCallableBoth.NativeJ0 {
	@Override
	default BaseObject callNJ0(final BaseObject instance) {
		return this.get();
	}
}
