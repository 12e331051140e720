package ru.elteza.ae3.exec;

/** A frame of the process: what is restored when a block or a call is left. */
public abstract class ExecFrame {
	/** the stack base of the caller */
	public final int ri0BSB;

	ExecFrame(final int stackBase) {
		this.ri0BSB = stackBase;
	}

	/** @param ctx the process
	 * @param codeDefault the state code the frame is left with
	 * @return the state code to go on with */
	public abstract ExecStateCode execFrameLeave(ExecProcess ctx, ExecStateCode codeDefault);

	abstract int getExitAddress();
}
