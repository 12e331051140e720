package ru.elteza.ae3.exec;

/** 'Prepare' forms that a callable implements, beside its {@link ExecCallableJava} entry point. */
public interface ExecCallableBase {
	/** implements 'prepare' without arguments */
	interface ExecStore0 extends ExecCallable.ForStore.UseStore0 {
		// nothing more
	}

	/** implements 'prepare' with two arguments */
	interface ExecStore2 extends ExecCallable.ForStore.UseStore2 {
		// nothing more
	}
}
