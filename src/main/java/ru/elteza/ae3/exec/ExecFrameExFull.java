/*
 * Full snapshot of an execution context, which execFrameLeave writes back into an ExecProcess. It
 * covers the context object, called function and arguments, frame object, instruction level, stack
 * pointer and base, the CBT, DCT, EET and FI0 registers, the this-object, the iterator triple and
 * a debug tag. The saved stack pointer replaces the live one, so nothing pushed after the snapshot
 * survives. The leave method does not write the instruction pointer or the result registers.
 */
package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;

final class ExecFrameExFull extends ExecFrame {
	
	private final BaseObject contextObject;
	
	private final BaseFunction callFunction;
	
	private final BaseArray callArguments;
	
	private final BaseObject frameObject;
	
	private final int instrLevel;
	
	private final int stackPointer;
	
	private final int regCbt;
	
	private final int regDct;
	
	private final int regEet;
	
	private final int regFi0;
	
	private final BaseObject thisObject;
	
	/**
	 * The iterator, its argument and its opaque state are saved and restored together as one unit.
	 */
	private final IteratorImpl iterator;
	
	private final BaseObject iterArg;
	
	private final Object iterState;
	
	private final Object debug;
	
	public ExecFrameExFull(
			final BaseObject contextObject,
			final BaseFunction callFunction,
			final BaseArray callArguments,
			final BaseObject frameObject,
			final int instrLevel,
			final int stackPointer,
			final int stackBase,
			final int regCbt,
			final int regDct,
			final int regEet,
			final int regFi0,
			final BaseObject thisObject,
			final IteratorImpl iterator,
			final BaseObject iterArg,
			final Object iterState,
			final Object debug) {
		super( stackBase );
		this.contextObject = contextObject;
		this.callFunction = callFunction;
		this.callArguments = callArguments;
		this.frameObject = frameObject;
		this.instrLevel = instrLevel;
		this.stackPointer = stackPointer;
		this.regCbt = regCbt;
		this.regDct = regDct;
		this.regEet = regEet;
		this.regFi0 = regFi0;
		this.thisObject = thisObject;
		this.iterator = iterator;
		this.iterArg = iterArg;
		this.iterState = iterState;
		this.debug = debug;
	}
	
	@Override
	public final ExecStateCode execFrameLeave(final ExecProcess ctx, final ExecStateCode codeDefault) {
		
		// Checked only with assertions enabled: the live stack base must be deeper than the one
		// being restored.
		assert ctx.ri0BSB > this.ri0BSB : "Frame stack base should be deeper than caller stack base";
		
		ctx.rb4CT = this.contextObject;
		ctx.rb5CC = this.callFunction;
		ctx.rb6CA = this.callArguments;
		ctx.rb7FV = this.frameObject;
		ctx.ri09IL = this.instrLevel;
		// The live pointer and base are overwritten with no copy. For example, a saved pointer of
		// 7 against a live pointer of 20 abandons 13 slots.
		ctx.ri0ASP = this.stackPointer;
		ctx.ri0BSB = this.ri0BSB;
		
		ctx.ri0CBT = this.regCbt;
		ctx.ri0DCT = this.regDct;
		ctx.ri0EET = this.regEet;
		ctx.ri0FI0 = this.regFi0;
		ctx.ri10GV = this.thisObject;
		ctx.ri11II = this.iterator;
		ctx.ri12IA = this.iterArg;
		ctx.ri13IV = this.iterState;
		ctx.riDebug = this.debug;
		
		// Always null, whatever codeDefault holds.
		return null;
	}
	
	@Override
	final int getExitAddress() {
		
		return -1;
	}
	
	@Override
	public String toString() {
		
		// A non-null debug tag replaces the register dump.
		if (this.debug != null) {
			return this.getClass().getSimpleName() + ": " + this.debug;
		}
		return this.getClass().getSimpleName()
				+ ": r0R0="
				+ this.iterArg
				+ ", r1R1="
				+ this.iterator
				+ ", r2R2="
				+ this.iterState
				+ ", rb5CC="
				+ this.callFunction
				+ ", r4RT="
				+ this.contextObject
				+ ", r5GV="
				+ this.thisObject
				+ ", r6FV="
				+ this.frameObject
				+ ", r9IL="
				+ this.instrLevel
				+ ", rASP="
				+ this.stackPointer
				+ ", rBSB="
				+ this.ri0BSB
				+ ", rCBT="
				+ this.regCbt
				+ ", rDCT="
				+ this.regDct
				+ ", rEET="
				+ this.regEet
				+ ", rFI0="
				+ this.regFi0;
	}
	
}
