package ru.elteza.ae3.exec;

/** A frame of an operation: it is left at the instruction it was entered at. */
public abstract class ExecFrameOp extends ExecFrame {
	/** the instruction pointer to go on at */
	public final int ri08IP;

	ExecFrameOp(final int ip, final int stackBase) {
		super(stackBase);
		this.ri08IP = ip;
	}

	@Override
	int getExitAddress() {
		return this.ri08IP;
	}
}
