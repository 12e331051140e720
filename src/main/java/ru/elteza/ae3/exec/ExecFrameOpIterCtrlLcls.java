/*
 * Frame whose leave restores the frame object, the stack pointer and base, the CBT, DCT and EET
 * registers, and the iterator triple of an ExecProcess. The this-object, context, instruction
 * level and result registers are left as the callee set them. The instruction pointer is held in
 * the inherited ri08IP and appears only in toString.
 */
package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseObject;

final class ExecFrameOpIterCtrlLcls extends ExecFrameOp {
	
	private final BaseObject frameObject;
	
	private final int stackPointer;
	
	private final int regCbt;
	
	private final int regDct;
	
	private final int regEet;
	
	private final IteratorImpl iterator;
	
	private final BaseObject iterArg;
	
	private final Object iterState;
	
	private final Object debug;
	
	public ExecFrameOpIterCtrlLcls(
			final BaseObject frameObject,
			final int ip,
			final int stackPointer,
			final int stackBase,
			final int regCbt,
			final int regDct,
			final int regEet,
			final IteratorImpl iterator,
			final BaseObject iterArg,
			final Object iterState,
			final Object debug) {
		super( ip, stackBase );
		this.frameObject = frameObject;
		this.stackPointer = stackPointer;
		this.regCbt = regCbt;
		this.regDct = regDct;
		this.regEet = regEet;
		this.iterator = iterator;
		this.iterArg = iterArg;
		this.iterState = iterState;
		this.debug = debug;
	}
	
	@Override
	public final ExecStateCode execFrameLeave(final ExecProcess ctx, final ExecStateCode codeDefault) {
		
		// Checked only with assertions enabled: the live base must be deeper than the saved one.
		assert ctx.ri0BSB > this.ri0BSB : "Frame stack base should be deeper than caller stack base";
		
		ctx.rb7FV = this.frameObject;
		// The live pointer and base are overwritten, discarding any values pushed after the
		// snapshot.
		ctx.ri0ASP = this.stackPointer;
		ctx.ri0BSB = this.ri0BSB;
		
		ctx.ri0CBT = this.regCbt;
		ctx.ri0DCT = this.regDct;
		ctx.ri0EET = this.regEet;
		// The iterator, its argument and its state are put back as one set, keeping them
		// consistent with each other.
		ctx.ri11II = this.iterator;
		ctx.ri12IA = this.iterArg;
		ctx.ri13IV = this.iterState;
		
		// Always null, ignoring codeDefault.
		return null;
	}
	
	@Override
	public String toString() {
		
		if (this.debug != null) {
			return this.getClass().getSimpleName() + ": " + this.debug;
		}
		return this.getClass().getSimpleName()
				+ ": r0R0="
				+ this.iterArg
				+ ", ri11II="
				+ this.iterator
				+ ", r2R2="
				+ this.iterState
				+ ", r6FV="
				+ this.frameObject
				+ ", r8IP="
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
