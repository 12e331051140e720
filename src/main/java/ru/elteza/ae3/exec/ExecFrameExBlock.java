/*
 * Saved copy of rb7FV, the ri08IP to ri0FI0 registers and ri10GV, which execFrameLeave writes back
 * into the ExecProcess. rb4CT, rb5CC, rb6CA, fldCode and fldState are neither captured nor
 * restored, so they keep the values the inner code left. The state code given at construction is
 * returned on leave only when codeDefault is null.
 */
package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseObject;

final class ExecFrameExBlock extends ExecFrame {
	private final ExecStateCode stateCode;

	private final BaseObject    rb7FV;

	private final int           ri08IP;

	private final int           ri09IL;

	private final int           ri0ASP;

	private final int           ri0CBT;

	private final int           ri0DCT;

	private final int           ri0EET;

	private final int           ri0FI0;

	private final BaseObject    ri10GV;

	private final Object        riDebug;

	/**
	 * ri0BSB goes to the ExecFrame superclass, which holds the stack base that execFrameLeave
	 * compares and restores.
	 */
	public ExecFrameExBlock(//
			final ExecStateCode stateCode,  //
			final BaseObject rb7FV, //
			final int ri08IP, //
			final int ri09IL, //
			final int ri0ASP, //
			final int ri0BSB, //
			final int ri0CBT, //
			final int ri0DCT, //
			final int ri0EET, //
			final int ri0FI0, //
			final BaseObject ri10GV, //
			final Object debug //
	) {
		super( ri0BSB );
		this.rb7FV = rb7FV;
		this.ri08IP = ri08IP;
		this.ri09IL = ri09IL;
		this.ri0ASP = ri0ASP;
		this.ri0CBT = ri0CBT;
		this.ri0DCT = ri0DCT;
		this.ri0EET = ri0EET;
		this.ri0FI0 = ri0FI0;
		this.ri10GV = ri10GV;
		this.riDebug = debug;

		this.stateCode = stateCode;
	}

	@Override
	public final ExecStateCode execFrameLeave(final ExecProcess ctx, final ExecStateCode codeDefault) {

		// The live stack base must be strictly greater than the saved one before it is rolled
		// back; after the copies below the two are equal.
		assert ctx.ri0BSB > this.ri0BSB : "Frame stack base should be deeper than caller stack base";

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
		ctx.riDebug = this.riDebug;

		// A null codeDefault yields the stored state code. Any non-null codeDefault yields null
		// instead of being passed through, unlike ExecFrameExCode.
		return codeDefault == null
				? this.stateCode
				: null;
	}

	/**
	 * No exit address is kept; every instance reports -1.
	 */
	@Override
	final int getExitAddress() {

		return -1;
	}

	@Override
	public String toString() {

		if (this.riDebug != null) {
			return this.getClass().getSimpleName() + ": " + this.riDebug;
		}
		return this.getClass().getSimpleName()//
				+ ", rb7FV=" + this.rb7FV //
				+ ", ri08IP=" + this.ri08IP //
				+ ", ri09IL=" + this.ri09IL //
				+ ", ri0ASP=" + this.ri0ASP //
				+ ", ri0BSB=" + this.ri0BSB //
				+ ", ri0CBT=" + this.ri0CBT //
				+ ", ri0DCT=" + this.ri0DCT //
				+ ", ri0EET=" + this.ri0EET //
				+ ", ri0FI0=" + this.ri0FI0 //
				+ ": ri10GV=" + this.ri10GV //
		        + ", code=" +  this.stateCode//
		;
	}
}
