/*
 * Immutable record of an outer execution context's registers, which execFrameLeave writes back
 * into an ExecProcess. It holds the frame object, the instruction pointer and level, the CBT, DCT,
 * EET and FI0 registers, the this-object, a debug tag, the four result registers and a state code.
 * Unlike a plain reset of the stack pointer, leaving keeps whatever values sit above the live
 * stack base by sliding them down onto the saved base.
 */
package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseObject;

final class ExecFrameExFinl extends ExecFrame {
	
	/**
	 * Returned by execFrameLeave only when codeDefault is null.
	 */
	private final ExecStateCode stateCode;
	
	private final BaseObject thisObject;
	
	private final BaseObject frameObject;
	
	private final BaseObject registerRef;
	
	private final long registerLong;
	
	private final double registerDouble;
	
	private final CharSequence registerString;
	
	private final int ip;
	
	private final int instrLevel;
	
	private final int regCbt;
	
	private final int regDct;
	
	private final int regEet;
	
	private final int regFi0;
	
	private final Object debug;
	
	public ExecFrameExFinl(
			final ExecStateCode stateCode,
			final BaseObject registerRef,
			final long registerLong,
			final double registerDouble,
			final CharSequence registerString,
			final BaseObject frameObject,
			final int ip,
			final int instrLevel,
			final int stackBase,
			final int regCbt,
			final int regDct,
			final int regEet,
			final int regFi0,
			final BaseObject thisObject,
			final Object debug) {
		super( stackBase );
		this.registerRef = registerRef;
		this.registerLong = registerLong;
		this.registerDouble = registerDouble;
		this.registerString = registerString;
		this.frameObject = frameObject;
		this.ip = ip;
		this.instrLevel = instrLevel;
		this.regCbt = regCbt;
		this.regDct = regDct;
		this.regEet = regEet;
		this.regFi0 = regFi0;
		this.thisObject = thisObject;
		this.debug = debug;
		this.stateCode = stateCode;
	}
	
	@Override
	public final ExecStateCode execFrameLeave(final ExecProcess ctx, final ExecStateCode codeDefault) {
		
		// Checked only with assertions enabled. The live base must lie above the saved one, so the
		// copy below always moves values downward.
		assert ctx.ri0BSB > this.ri0BSB : "Frame stack base should be deeper than caller stack base";
		
		final int stackPointer = ctx.ri0ASP;
		final int stackBase = ctx.ri0BSB;
		
		// Values pushed above the live base that must survive the return.
		final int stackLeft = stackPointer - stackBase;
		
		ctx.rb7FV = this.frameObject;
		ctx.ri08IP = this.ip;
		ctx.ri09IL = this.instrLevel;
		
		if (stackLeft == 0) {
			ctx.ri0ASP = ctx.ri0BSB = this.ri0BSB;
		} else {
			// move the values left on the callee stack down to the caller's stack base
			final BaseObject[] stack = ctx.fldStack;
			// Worked case: with saved base 10, live base 12 and pointer 15, stackLeft is 3. Slots
			// 12 to 14 move to slots 10 to 12, and the pointer becomes 13. The ranges may overlap,
			// and System.arraycopy copies overlapping ranges as if through a temporary copy.
			System.arraycopy( stack, stackBase, stack, this.ri0BSB, stackLeft );
			ctx.ri0ASP = (ctx.ri0BSB = this.ri0BSB) + stackLeft;
		}
		
		ctx.ri0CBT = this.regCbt;
		ctx.ri0DCT = this.regDct;
		ctx.ri0EET = this.regEet;
		ctx.ri0FI0 = this.regFi0;
		ctx.ri10GV = this.thisObject;
		ctx.riDebug = this.debug;
		
		// With no default code, the saved result registers are restored and the saved state code
		// is returned. Otherwise the result registers keep the values the callee set, and null is
		// returned.
		if (codeDefault == null) {
			ctx.ra0RB = this.registerRef;
			ctx.ra1RL = this.registerLong;
			ctx.ra2RD = this.registerDouble;
			ctx.ra3RS = this.registerString;
			
			return this.stateCode;
		}
		
		return null;
	}
	
	@Override
	final int getExitAddress() {
		
		return -1;
	}
	
	@Override
	public String toString() {
		
		// A non-null debug tag replaces the whole register dump.
		if (this.debug != null) {
			return this.getClass().getSimpleName() + ": " + this.debug;
		}
		return this.getClass().getSimpleName()
				+ ": r5GV="
				+ this.thisObject
				+ ", r6FV="
				+ this.frameObject
				+ ", r7RR="
				+ this.registerRef
				+ ", r8IP="
				+ this.ip
				+ ", r9IL="
				+ this.instrLevel
				+ ", rBSB="
				+ this.ri0BSB
				+ ", rCBT="
				+ this.regCbt
				+ ", rDCT="
				+ this.regDct
				+ ", rEET="
				+ this.regEet
				+ ", rFI0="
				+ this.regFi0
				+ ", code="
				+ this.stateCode;
	}
	
}
