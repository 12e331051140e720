package ru.elteza.ae3.help;

import java.io.IOException;

/** Text that goes into ECMAScript source as an expression, as it is, not as a quoted string. It is
 * only written, never evaluated here. */
public interface InlineEvalExpression extends CharSequence {
	/** Appends the expression text.
	 *
	 * @param builder where to
	 * @throws IOException when the text can't be made */
	default void toEvalExpression(final StringBuilder builder) throws IOException {
		builder.append(this);
	}
}
