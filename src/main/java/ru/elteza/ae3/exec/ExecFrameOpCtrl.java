/*
 * Light frame whose leave restores only the stack pointer, the stack base and the CBT, DCT and EET
 * registers of an ExecProcess. The instruction pointer is held in the inherited ri08IP, which this
 * class reads only in toString.
 */
package ru.elteza.ae3.exec;

final class ExecFrameOpCtrl extends ExecFrameOp {
	
	private final int stackPointer;
	
	private final int regCbt;
	
	private final int regDct;
	
	private final int regEet;
	
	private final Object debug;
	
	ExecFrameOpCtrl(
			final int ip,
			final int stackPointer,
			final int stackBase,
			final int regCbt,
			final int regDct,
			final int regEet,
			final Object debug) {
		super( ip, stackBase );
		this.stackPointer = stackPointer;
		this.regCbt = regCbt;
		this.regDct = regDct;
		this.regEet = regEet;
		this.debug = debug;
	}
	
	@Override
	public final ExecStateCode execFrameLeave(final ExecProcess ctx, final ExecStateCode codeDefault) {
		
		// Checked only with assertions enabled: the frame being left must sit deeper than the
		// saved base.
		assert ctx.ri0BSB > this.ri0BSB : "Frame stack base should be deeper than caller stack base";
		
		// The saved pointer and base overwrite the live ones, discarding everything pushed since.
		// The method then returns null whatever codeDefault holds.
		ctx.ri0ASP = this.stackPointer;
		ctx.ri0BSB = this.ri0BSB;
		
		ctx.ri0CBT = this.regCbt;
		ctx.ri0DCT = this.regDct;
		ctx.ri0EET = this.regEet;
		
		return null;
	}
	
	@Override
	public String toString() {
		
		if (this.debug != null) {
			return this.getClass().getSimpleName() + ": " + this.debug;
		}
		return this.getClass().getSimpleName()
				+ ": r8IP="
				+ this.ri08IP
				+ ", rASP="
				+ this.stackPointer
				+ ", rBSB="
				+ this.ri0BSB
				+ ", rCBT="
				+ this.regCbt
				+ ", rDCT="
				+ this.regDct
				+ ", rEET="
				+ this.regEet;
	}
	
}
