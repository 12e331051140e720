/*
 * Smallest frame: its leave resets only the stack pointer and base of an ExecProcess, and toString
 * also shows the inherited ri08IP.
 */
package ru.elteza.ae3.exec;

final class ExecFrameOpNone extends ExecFrameOp {
	
	private final int stackPointer;
	
	private final Object debug;
	
	ExecFrameOpNone(final int ip, final int stackPointer, final int stackBase, final Object debug) {
		super( ip, stackBase );
		this.stackPointer = stackPointer;
		this.debug = debug;
	}
	
	@Override
	public final ExecStateCode execFrameLeave(final ExecProcess ctx, final ExecStateCode codeDefault) {
		
		// Checked only with assertions enabled: the live base must be deeper than the saved one.
		assert ctx.ri0BSB > this.ri0BSB : "Frame stack base should be deeper than caller stack base";
		
		ctx.ri0ASP = this.stackPointer;
		ctx.ri0BSB = this.ri0BSB;
		
		// Null whatever codeDefault holds.
		return null;
	}
	
	@Override
	public String toString() {
		
		if (this.debug != null) {
			return this.getClass().getSimpleName() + ": " + this.debug;
		}
		return this.getClass().getSimpleName() + ": r8IP=" + this.ri08IP + ", rASP=" + this.stackPointer + ", rBSB=" + this.ri0BSB;
	}
	
}
