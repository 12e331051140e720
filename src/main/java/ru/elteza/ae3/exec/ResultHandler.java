package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

/** Where the result of a call goes. Every value form puts the value in the result register
 * {@link ExecProcess#ra0RB} and then calls {@link #execReturn(ExecProcess)}. */
public interface ResultHandler {
	/** Leaves the result in the result register and goes on. */
	ResultHandler FA_BNN_NXT = ctx -> null;

	/** Leaves the result in the result register and goes on. */
	ResultHandler FS_BNN_NXT = ctx -> null;

	/** Drops the result and goes on. */
	ResultHandler FU_BNN_NXT = new ResultHandler() {
		@Override
		public ExecStateCode execReturn(final ExecProcess ctx) {
			return null;
		}

		@Override
		public ExecStateCode execReturn(final ExecProcess ctx, final BaseObject value) {
			return null;
		}
	};

	/** A handler that reads the value from the result register itself. */
	interface UseRB extends ResultHandler {
		// nothing more
	}

	/** @param ctx the process, the value is in {@link ExecProcess#ra0RB}
	 * @return the state code */
	ExecStateCode execReturn(ExecProcess ctx);

	/** @param ctx the process
	 * @param value the value
	 * @return the state code */
	default ExecStateCode execReturn(final ExecProcess ctx, final BaseObject value) {
		ctx.ra0RB = value;
		return this.execReturn(ctx);
	}

	/** @param ctx the process
	 * @return the state code */
	default ExecStateCode execReturnFalse(final ExecProcess ctx) {
		return this.execReturn(ctx, BaseObject.FALSE);
	}

	/** @param ctx the process
	 * @return the state code */
	default ExecStateCode execReturnNull(final ExecProcess ctx) {
		return this.execReturn(ctx, BaseObject.NULL);
	}

	/** @param ctx the process
	 * @param value the value
	 * @return the state code */
	default ExecStateCode execReturnNumeric(final ExecProcess ctx, final double value) {
		return this.execReturn(ctx, Base.forDouble(value));
	}

	/** @param ctx the process
	 * @param value the value
	 * @return the state code */
	default ExecStateCode execReturnNumeric(final ExecProcess ctx, final int value) {
		return this.execReturn(ctx, Base.forInteger(value));
	}

	/** @param ctx the process
	 * @param value the value
	 * @return the state code */
	default ExecStateCode execReturnNumeric(final ExecProcess ctx, final long value) {
		return this.execReturn(ctx, Base.forLong(value));
	}

	/** @param ctx the process
	 * @param value any Java value
	 * @return the state code */
	default ExecStateCode execReturnObject(final ExecProcess ctx, final Object value) {
		return this.execReturn(ctx, Base.forUnknown(value));
	}

	/** @param ctx the process
	 * @param value the value, null for null
	 * @return the state code */
	default ExecStateCode execReturnString(final ExecProcess ctx, final CharSequence value) {
		return this.execReturn(ctx, value == null
			? BaseObject.NULL
			: Base.forString(value));
	}

	/** @param ctx the process
	 * @return the state code */
	default ExecStateCode execReturnTrue(final ExecProcess ctx) {
		return this.execReturn(ctx, BaseObject.TRUE);
	}

	/** @param ctx the process
	 * @return the state code */
	default ExecStateCode execReturnUndefined(final ExecProcess ctx) {
		return this.execReturn(ctx, BaseObject.UNDEFINED);
	}
}
