/*
 * Saved caller context for a call: the BaseObject rb4CT, the BaseFunction rb5CC, the BaseArray
 * rb6CA, rb7FV, the integer registers, ri10GV, the Instruction array, the process state and the
 * call result handler. execFrameLeave copies all of them back into the ExecProcess first. Then,
 * for a null or RETURN code, it lets the exit handler fixed at construction produce the next
 * state, with the caller's registers already in place.
 */
package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;

final class ExecFrameExCallInline extends ExecFrame {
	private final BaseObject    rb4CT;

	private final BaseFunction  rb5CC;

	private final BaseArray     rb6CA;

	private final BaseObject    rb7FV;

	private final int           ri08IP;

	private final int           ri09IL;

	private final int           ri0ASP;

	private final int           ri0CBT;

	private final int           ri0DCT;

	private final int           ri0EET;

	private final int           ri0FI0;

	private final BaseObject    ri10GV;

	private final Instruction[] fldCode;

	private final Object        riDebug;

	private final ExecProcessState fldState;

	/**
	 * riCallResultHandler is written back into ctx, while exitHandler is only invoked on leave and
	 * is never stored in ctx.
	 */
	private final ResultHandler riCallResultHandler;

	private final ResultHandler exitHandler;

	public ExecFrameExCallInline( //
			final BaseObject rb4CT,
			final BaseFunction rb5CC,
			final BaseArray rb6CA,
			final BaseObject rb7FV,
			final int ri08IP,
			final int ri09IL,
			final int ri0ASP,
			final int ri0BSB,
			final int ri0CBT,
			final int ri0DCT,
			final int ri0EET,
			final int ri0FI0,
			final BaseObject ri10GV,
			final Instruction[] fldCode,
			final Object riDebug,
			final ExecProcessState fldState,
			final ResultHandler riCallResultHandler,
			final ResultHandler exitHandler) {

		super( ri0BSB );
		this.rb4CT = rb4CT;
		this.ri10GV = ri10GV;
		this.rb7FV = rb7FV;
		this.ri08IP = ri08IP;
		this.ri09IL = ri09IL;
		this.ri0ASP = ri0ASP;
		this.ri0CBT = ri0CBT;
		this.ri0DCT = ri0DCT;
		this.ri0EET = ri0EET;
		this.ri0FI0 = ri0FI0;
		this.rb5CC = rb5CC;
		this.rb6CA = rb6CA;
		this.fldCode = fldCode;
		this.fldState = fldState;
		this.riDebug = riDebug;
		this.riCallResultHandler = riCallResultHandler;
		this.exitHandler = exitHandler;
	}

	@Override
	public final ExecStateCode execFrameLeave(final ExecProcess ctx, final ExecStateCode codeDefault) {

		// Checked before any register is overwritten, because afterwards ctx.ri0BSB equals the
		// saved base.
		assert ctx.ri0BSB > this.ri0BSB : "Frame stack base should be deeper than caller stack base";

		ctx.rb4CT = this.rb4CT;
		ctx.rb5CC = this.rb5CC;
		ctx.rb6CA = this.rb6CA;
		ctx.rb7FV = this.rb7FV;
		ctx.ri08IP = this.ri08IP;
		ctx.ri09IL = this.ri09IL;
		ctx.ri0ASP = this.ri0ASP;
		ctx.ri0BSB = this.ri0BSB;
		ctx.ri0CBT = this.ri0CBT;
		ctx.ri0DCT = this.ri0DCT;
		ctx.ri0EET = this.ri0EET;
		ctx.ri0FI0 = this.ri0FI0;
		ctx.ri10GV = this.ri10GV;
		ctx.fldCode = this.fldCode;
		ctx.fldState = this.fldState;

		// These are restored before the exit handler runs, so every register it reads already
		// holds the caller's saved value.
		ctx.riDebug = this.riDebug;
		ctx.riCallResultHandler = this.riCallResultHandler;

		// A null or RETURN code runs exitHandler.execReturn(ctx), and a null reply from it becomes
		// NEXT. Any other code returns null without calling the handler.
		if (codeDefault == null || codeDefault == ExecStateCode.RETURN) {
			final ExecStateCode handlerCode = this.exitHandler.execReturn(ctx);
			return handlerCode == null
					? ExecStateCode.NEXT
					: handlerCode;
		}
		return null;
	}

	@Override
	final int getExitAddress() {

		return -1;
	}

	/**
	 * The labels use short names (r4RT for rb4CT, r5GV for ri10GV, r6FV for rb7FV), and ri08IP is
	 * not printed.
	 */
	@Override
	public String toString() {

		if (this.riDebug != null) {
			return this.getClass().getSimpleName() + ": " + this.riDebug;
		}
		return this.getClass().getSimpleName()//
				+ ": rb5CC=" + this.rb5CC //
				+ ", r4RT=" + this.rb4CT //
				+ ", r5GV=" + this.ri10GV //
				+ ", r6FV=" + this.rb7FV //
				+ ", r9IL=" + this.ri09IL //
				+ ", rASP=" + this.ri0ASP //
				+ ", rBSB=" + this.ri0BSB //
				+ ", rCBT=" + this.ri0CBT //
				+ ", rDCT=" + this.ri0DCT //
				+ ", rEET=" + this.ri0EET //
				+ ", rFI0=" + this.ri0FI0 //
		;
	}
}
