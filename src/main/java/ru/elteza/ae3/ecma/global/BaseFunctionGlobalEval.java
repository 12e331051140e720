package ru.elteza.ae3.ecma.global;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseNativeError;
import ru.elteza.ae3.base.BaseNativeErrorTypeError;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseNativeReferenceError;
import ru.elteza.ae3.base.BaseNativeSyntaxError;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.base.ToPrimitiveHint;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** The global 'eval'. It stands in for the missing script compiler: it evaluates ONE expression
 * only (no statements, declarations, assignments or functions), over the object model, with a
 * small recursive-descent parser that builds a tree of nodes and then runs it. */
public final class BaseFunctionGlobalEval extends BaseFunctionAbstract implements ExecCallable.ForStore.UseStore1 {
	/** marks a property that is not there */
	private static final BaseObject ABSENT = new BaseNativeObject(null);

	/** A parsed expression. */
	private interface Node {
		BaseObject run(ExecProcess ctx);
	}

	/** A name looked up in the scope. */
	private static final class Name implements Node {
		final String name;

		Name(final String name) {
			this.name = name;
		}

		@Override
		public BaseObject run(final ExecProcess ctx) {
			final BaseObject value = ctx.baseGet(this.name, BaseFunctionGlobalEval.ABSENT);
			if (value == BaseFunctionGlobalEval.ABSENT) {
				throw new BaseNativeReferenceError(this.name + " is not defined");
			}
			return value;
		}
	}

	/** A property read: 'a.b' or 'a[b]'; a call of it passes the object as 'this'. */
	private static final class Member implements Node {
		final Node object;

		final Node key;

		Member(final Node object, final Node key) {
			this.object = object;
			this.key = key;
		}

		@Override
		public BaseObject run(final ExecProcess ctx) {
			return BaseFunctionGlobalEval.get(this.object.run(ctx), this.key.run(ctx));
		}
	}

	/** Parses one expression. */
	private static final class Parser {
		private static final String[] PUNCTUATORS = {
				">>>", "===", "!==", "<<", ">>", "<=", ">=", "==", "!=", "&&", "||", "++", "--", //
				"{", "}", "(", ")", "[", "]", ".", ",", ";", "?", ":", "!", "~", "+", "-", "*", "/", "%", "<", ">", "&", "|", "^", "="
		};

		/** binary operators by precedence, the lowest first */
		private static final String[][] LEVELS = {
				{
						"||"
				}, {
						"&&"
				}, {
						"|"
				}, {
						"^"
				}, {
						"&"
				}, {
						"==", "!=", "===", "!=="
				}, {
						"<", ">", "<=", ">=", "instanceof", "in"
				}, {
						"<<", ">>", ">>>"
				}, {
						"+", "-"
				}, {
						"*", "/", "%"
				}
		};

		private static final String[] UNARY = {
				"!", "-", "+", "~", "typeof", "void"
		};

		private static final Set<String> RESERVED = Set.of(
				"break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete", "do", "else", "enum", "export", "extends", "finally", "for", "function", "if", "import",
				"in", "instanceof", "let", "return", "super", "switch", "this", "throw", "try", "var", "while", "with", "yield");

		private final String text;

		private int position;

		/** the current token: 'n' number, 's' string, 'i' identifier, 'p' punctuator, 'e' end */
		private char kind;

		/** text of the current identifier or punctuator */
		private String token;

		/** value of the current literal */
		private BaseObject literal;

		/** where the current token starts */
		private int start;

		/** where the previous token ends */
		private int end;

		Parser(final String text) {
			this.text = text;
			this.next();
		}

		private Node[] arguments() {
			this.expect("(");
			final List<Node> result = new ArrayList<>();
			while (!this.is(")")) {
				result.add(this.conditional());
				if (!this.is(")")) {
					this.expect(",");
				}
			}
			this.next();
			return result.toArray(new Node[result.size()]);
		}

		private Node binary(final int level) {
			Node left = level == Parser.LEVELS.length - 1
				? this.unary()
				: this.binary(level + 1);
			for (;;) {
				final String operator = this.operator(Parser.LEVELS[level]);
				if (operator == null) {
					return left;
				}
				this.next();
				final Node l = left;
				final Node r = level == Parser.LEVELS.length - 1
					? this.unary()
					: this.binary(level + 1);
				if ("&&".equals(operator) || "||".equals(operator)) {
					final boolean or = "||".equals(operator);
					left = ctx -> {
						final BaseObject value = l.run(ctx);
						return value.baseToJavaBoolean() == or
							? value
							: r.run(ctx);
					};
				} else {
					left = ctx -> BaseFunctionGlobalEval.operate(operator, l.run(ctx), r.run(ctx));
				}
			}
		}

		private Node conditional() {
			final Node condition = this.binary(0);
			if (!this.is("?")) {
				return condition;
			}
			this.next();
			final Node then = this.conditional();
			this.expect(":");
			final Node otherwise = this.conditional();
			return ctx -> condition.run(ctx).baseToJavaBoolean()
				? then.run(ctx)
				: otherwise.run(ctx);
		}

		private void expect(final String expected) {
			if (!this.is(expected)) {
				throw this.fail();
			}
			this.next();
		}

		private BaseNativeSyntaxError fail() {
			return new BaseNativeSyntaxError(this.kind == 'e'
				? "Unexpected end of input at column " + (this.start + 1)
				: "Unexpected token '" + this.text.substring(this.start, this.position) + "' at column " + (this.start + 1));
		}

		private BaseNativeSyntaxError fail(final String message, final int at) {
			return new BaseNativeSyntaxError(message + " at column " + (at + 1));
		}

		private boolean is(final String expected) {
			return (this.kind == 'p' || this.kind == 'i') && expected.equals(this.token);
		}

		/** @param allowCall false for the callee of 'new', whose arguments 'new' takes */
		private Node member(final boolean allowCall) {
			final int from = this.start;
			Node node;
			if (this.is("new")) {
				this.next();
				final int at = this.start;
				final Node target = this.member(false);
				final String description = this.text.substring(at, this.end);
				final Node[] arguments = this.is("(")
					? this.arguments()
					: new Node[0];
				node = ctx -> BaseFunctionGlobalEval.construct(ctx, target.run(ctx), BaseFunctionGlobalEval.values(ctx, arguments), description);
			} else {
				node = this.primary();
			}
			for (;;) {
				if (this.is(".")) {
					this.next();
					if (this.kind != 'i') {
						throw this.fail();
					}
					final BaseObject key = Base.forString(this.token);
					this.next();
					node = new Member(node, ctx -> key);
				} else if (this.is("[")) {
					this.next();
					final Node key = this.conditional();
					this.expect("]");
					node = new Member(node, key);
				} else if (allowCall && this.is("(")) {
					final String description = this.text.substring(from, this.end);
					final Node callee = node;
					final Node[] arguments = this.arguments();
					if (callee instanceof Member) {
						final Member reference = (Member) callee;
						node = ctx -> {
							final BaseObject object = reference.object.run(ctx);
							final BaseObject function = BaseFunctionGlobalEval.get(object, reference.key.run(ctx));
							return BaseFunctionGlobalEval.call(ctx, function, object, BaseFunctionGlobalEval.values(ctx, arguments), description);
						};
					} else {
						node = ctx -> {
							final BaseObject function = callee.run(ctx);
							return BaseFunctionGlobalEval.call(ctx, function, BaseObject.UNDEFINED, BaseFunctionGlobalEval.values(ctx, arguments), description);
						};
					}
				} else {
					return node;
				}
			}
		}

		/** Reads the next token. */
		private void next() {
			this.end = this.position;
			final String text = this.text;
			final int length = text.length();
			while (this.position < length && BaseFunctionGlobalEval.isSpace(text.charAt(this.position))) {
				++this.position;
			}
			this.start = this.position;
			this.token = null;
			if (this.position == length) {
				this.kind = 'e';
				return;
			}
			final char c = text.charAt(this.position);
			if (c >= '0' && c <= '9' || c == '.' && this.position + 1 < length && Character.isDigit(text.charAt(this.position + 1))) {
				this.kind = 'n';
				this.literal = this.number();
				if (this.position < length && BaseFunctionGlobalEval.isIdentifierStart(text.charAt(this.position))) {
					throw this.fail("Invalid number", this.start);
				}
				return;
			}
			if (c == '"' || c == '\'') {
				this.kind = 's';
				this.literal = this.string(c);
				return;
			}
			if (BaseFunctionGlobalEval.isIdentifierStart(c)) {
				while (++this.position < length && (Character.isUnicodeIdentifierPart(text.charAt(this.position)) || text.charAt(this.position) == '$')) {
					// skip
				}
				this.kind = 'i';
				this.token = text.substring(this.start, this.position);
				return;
			}
			for (final String punctuator : Parser.PUNCTUATORS) {
				if (text.startsWith(punctuator, this.position)) {
					this.kind = 'p';
					this.token = punctuator;
					this.position += punctuator.length();
					return;
				}
			}
			throw this.fail("Unexpected character '" + c + "'", this.start);
		}

		private BaseObject number() {
			final String text = this.text;
			final int length = text.length();
			if (text.charAt(this.position) == '0' && this.position + 1 < length && (text.charAt(this.position + 1) | 0x20) == 'x') {
				this.position += 2;
				final int digits = this.position;
				while (this.position < length && Character.digit(text.charAt(this.position), 16) >= 0) {
					++this.position;
				}
				if (digits == this.position) {
					throw this.fail("Invalid hexadecimal number", this.start);
				}
				return Base.forDouble(new BigInteger(text.substring(digits, this.position), 16).doubleValue());
			}
			this.skipDigits();
			if (this.position < length && text.charAt(this.position) == '.') {
				++this.position;
				this.skipDigits();
			}
			if (this.position < length && (text.charAt(this.position) | 0x20) == 'e') {
				++this.position;
				if (this.position < length && (text.charAt(this.position) == '+' || text.charAt(this.position) == '-')) {
					++this.position;
				}
				final int digits = this.position;
				this.skipDigits();
				if (digits == this.position) {
					throw this.fail("Invalid number", this.start);
				}
			}
			return Base.forDouble(Double.parseDouble(text.substring(this.start, this.position)));
		}

		private String operator(final String[] operators) {
			for (final String operator : operators) {
				if (this.is(operator)) {
					return operator;
				}
			}
			return null;
		}

		/** @return the whole text as one expression */
		Node parse() {
			if (this.kind == 'e') {
				return ctx -> BaseObject.UNDEFINED;
			}
			final Node result = this.conditional();
			if (this.is(";")) {
				this.next();
			}
			if (this.kind != 'e') {
				throw this.fail();
			}
			return result;
		}

		private Node primary() {
			final int from = this.start;
			switch (this.kind) {
				case 'n' :
				case 's' : {
					final BaseObject value = this.literal;
					this.next();
					return ctx -> value;
				}
				case 'i' : {
					final String name = this.token;
					if (Parser.RESERVED.contains(name)) {
						throw this.fail("Unsupported '" + name + "'", from);
					}
					this.next();
					switch (name) {
						case "true" :
							return ctx -> BaseObject.TRUE;
						case "false" :
							return ctx -> BaseObject.FALSE;
						case "null" :
							return ctx -> BaseObject.NULL;
						case "undefined" :
							return ctx -> BaseObject.UNDEFINED;
						default :
							return new Name(name);
					}
				}
				default :
			}
			if (this.is("(")) {
				this.next();
				final Node result = this.conditional();
				this.expect(")");
				return result;
			}
			if (this.is("[")) {
				this.next();
				final List<Node> elements = new ArrayList<>();
				while (!this.is("]")) {
					if (this.is(",")) {
						this.next();
						elements.add(null);
						continue;
					}
					elements.add(this.conditional());
					if (!this.is("]")) {
						this.expect(",");
					}
				}
				this.next();
				return ctx -> {
					final BaseList<Object> array = BaseObject.createArray(elements.size());
					for (final Node element : elements) {
						array.baseDefaultPush(element == null
							? BaseObject.UNDEFINED
							: element.run(ctx));
					}
					return array;
				};
			}
			if (this.is("{")) {
				this.next();
				final List<String> keys = new ArrayList<>();
				final List<Node> values = new ArrayList<>();
				while (!this.is("}")) {
					if (this.kind == 'i' || this.kind == 's' || this.kind == 'n') {
						keys.add(this.kind == 'i'
							? this.token
							: this.literal.baseToJavaString());
					} else {
						throw this.fail();
					}
					this.next();
					this.expect(":");
					values.add(this.conditional());
					if (!this.is("}")) {
						this.expect(",");
					}
				}
				this.next();
				return ctx -> {
					final BaseNativeObject object = BaseObject.createObject();
					for (int i = 0; i < keys.size(); ++i) {
						object.baseDefine(keys.get(i), values.get(i).run(ctx));
					}
					return object;
				};
			}
			throw this.fail();
		}

		private void skipDigits() {
			while (this.position < this.text.length() && this.text.charAt(this.position) >= '0' && this.text.charAt(this.position) <= '9') {
				++this.position;
			}
		}

		private BaseObject string(final char quote) {
			final String text = this.text;
			final int length = text.length();
			final StringBuilder builder = new StringBuilder();
			for (++this.position;;) {
				if (this.position >= length) {
					throw this.fail("Unterminated string", this.start);
				}
				final char c = text.charAt(this.position++);
				if (c == quote) {
					return Base.forString(builder.toString());
				}
				if (c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029') {
					throw this.fail("Unterminated string", this.start);
				}
				if (c != '\\') {
					builder.append(c);
					continue;
				}
				if (this.position >= length) {
					throw this.fail("Unterminated string", this.start);
				}
				final char e = text.charAt(this.position++);
				switch (e) {
					case 'b' :
						builder.append('\b');
						break;
					case 'f' :
						builder.append('\f');
						break;
					case 'n' :
						builder.append('\n');
						break;
					case 'r' :
						builder.append('\r');
						break;
					case 't' :
						builder.append('\t');
						break;
					case 'v' :
						builder.append('\u000B');
						break;
					case '0' :
						builder.append('\0');
						break;
					case 'x' :
					case 'u' : {
						final int digits = e == 'x'
							? 2
							: 4;
						int code = 0;
						for (int i = 0; i < digits; ++i) {
							final int digit = this.position < length
								? Character.digit(text.charAt(this.position++), 16)
								: -1;
							if (digit < 0) {
								throw this.fail("Invalid escape", this.position - 1);
							}
							code = code * 16 + digit;
						}
						builder.append((char) code);
						break;
					}
					case '\r' :
						if (this.position < length && text.charAt(this.position) == '\n') {
							++this.position;
						}
						break;
					case '\n' :
					case '\u2028' :
					case '\u2029' :
						break;
					default :
						builder.append(e);
				}
			}
		}

		private Node unary() {
			final int from = this.start;
			final String operator = this.operator(Parser.UNARY);
			if (operator == null) {
				if (this.is("++") || this.is("--")) {
					throw this.fail("Unsupported '" + this.token + "'", from);
				}
				return this.member(true);
			}
			this.next();
			final Node operand = this.unary();
			switch (operator) {
				case "!" :
					return ctx -> BaseFunctionGlobalEval.bool(!operand.run(ctx).baseToJavaBoolean());
				case "-" :
					return ctx -> Base.forDouble(-operand.run(ctx).baseToNumber().doubleValue());
				case "+" :
					return ctx -> operand.run(ctx).baseToNumber();
				case "~" :
					return ctx -> Base.forInteger(~BaseFunctionGlobalEval.int32(operand.run(ctx)));
				case "void" :
					return ctx -> {
						operand.run(ctx);
						return BaseObject.UNDEFINED;
					};
				default :
					return ctx -> {
						final BaseObject value = operand instanceof Name
							? ctx.baseGet(((Name) operand).name, BaseObject.UNDEFINED)
							: operand.run(ctx);
						return Base.forString(BaseFunctionGlobalEval.typeOf(value));
					};
			}
		}
	}

	/** Evaluates one expression in the scope of the process given.
	 *
	 * @param ctx the process: names are looked up in it
	 * @param expression the expression
	 * @return the value
	 * @throws BaseNativeSyntaxError when the text is not an expression this evaluator knows
	 * @throws RuntimeException an error raised while evaluating, such as a
	 *             {@link BaseNativeError} */
	public static BaseObject evaluate(final ExecProcess ctx, final String expression) {
		return new Parser(expression).parse().run(ctx);
	}

	private static BaseObject bool(final boolean value) {
		return value
			? BaseObject.TRUE
			: BaseObject.FALSE;
	}

	private static BaseObject call(final ExecProcess ctx, final BaseObject value, final BaseObject thisObject, final BaseObject[] arguments, final String description) {
		final BaseFunction function = value.baseCall();
		if (function == null) {
			throw new BaseNativeErrorTypeError(description + " is not a function");
		}
		return function.callNEA(ctx, thisObject, arguments);
	}

	/** @return -1, 0 or 1; 2 when either is NaN */
	private static int compare(final BaseObject a, final BaseObject b) {
		final BasePrimitive<?> x = a.baseToPrimitive(ToPrimitiveHint.NUMBER);
		final BasePrimitive<?> y = b.baseToPrimitive(ToPrimitiveHint.NUMBER);
		if (x.baseIsPrimitiveString() && y.baseIsPrimitiveString()) {
			return Integer.signum(x.baseToJavaString().compareTo(y.baseToJavaString()));
		}
		final double dx = x.baseToNumber().doubleValue();
		final double dy = y.baseToNumber().doubleValue();
		return dx < dy
			? -1
			: dx > dy
				? 1
				: dx == dy
					? 0
					: 2;
	}

	private static BaseObject construct(final ExecProcess ctx, final BaseObject value, final BaseObject[] arguments, final String description) {
		final BaseFunction function = value.baseCall();
		final BaseFunction constructor = value.baseConstruct() == null
			? function
			: value.baseConstruct();
		if (constructor == null) {
			throw new BaseNativeErrorTypeError(description + " is not a constructor");
		}
		final BaseObject instance = new BaseNativeObject(function == null
			? BaseObject.PROTOTYPE
			: function.baseConstructPrototype());
		final BaseObject result = constructor.callNEA(ctx, instance, arguments);
		return result.baseIsPrimitive()
			? instance
			: result;
	}

	private static BaseObject get(final BaseObject object, final BaseObject key) {
		if (object == BaseObject.UNDEFINED || object == BaseObject.NULL) {
			throw new BaseNativeErrorTypeError("Cannot read property '" + key.baseToJavaString() + "' of " + object);
		}
		if (object.baseIsPrimitiveString()) {
			final String string = object.baseToJavaString();
			if (key.baseIsPrimitiveNumber()) {
				final double index = key.baseToNumber().doubleValue();
				if (index >= 0 && index < string.length() && index == (int) index) {
					return Base.forString(string.substring((int) index, (int) index + 1));
				}
			} else if ("length".equals(key.baseToJavaString())) {
				return Base.forInteger(string.length());
			}
		}
		return object.baseGet(key.baseToString(), BaseObject.UNDEFINED);
	}

	private static int int32(final BaseObject value) {
		return value.baseToNumber().baseToJavaInteger();
	}

	private static boolean isIdentifierStart(final char c) {
		return Character.isUnicodeIdentifierStart(c) || c == '$' || c == '_';
	}

	private static boolean isSpace(final char c) {
		return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\uFEFF';
	}

	private static boolean looseEquals(final BaseObject a, final BaseObject b) {
		final int ta = BaseFunctionGlobalEval.type(a);
		final int tb = BaseFunctionGlobalEval.type(b);
		if (ta == tb) {
			return BaseFunctionGlobalEval.strictEquals(a, b);
		}
		if (ta < 2 || tb < 2) {
			return ta < 2 && tb < 2;
		}
		if (ta == 5) {
			return BaseFunctionGlobalEval.looseEquals(a.baseToPrimitive(null), b);
		}
		if (tb == 5) {
			return BaseFunctionGlobalEval.looseEquals(a, b.baseToPrimitive(null));
		}
		return a.baseToNumber().doubleValue() == b.baseToNumber().doubleValue();
	}

	private static BaseObject operate(final String operator, final BaseObject a, final BaseObject b) {
		switch (operator) {
			case "+" : {
				final BasePrimitive<?> x = a.baseToPrimitive(null);
				final BasePrimitive<?> y = b.baseToPrimitive(null);
				if (x.baseIsPrimitiveString() || y.baseIsPrimitiveString()) {
					return Base.forString(x.baseToJavaString() + y.baseToJavaString());
				}
				return Base.forDouble(x.baseToNumber().doubleValue() + y.baseToNumber().doubleValue());
			}
			case "-" :
				return Base.forDouble(a.baseToNumber().doubleValue() - b.baseToNumber().doubleValue());
			case "*" :
				return Base.forDouble(a.baseToNumber().doubleValue() * b.baseToNumber().doubleValue());
			case "/" :
				return Base.forDouble(a.baseToNumber().doubleValue() / b.baseToNumber().doubleValue());
			case "%" :
				return Base.forDouble(a.baseToNumber().doubleValue() % b.baseToNumber().doubleValue());
			case "<<" :
				return Base.forInteger(BaseFunctionGlobalEval.int32(a) << (BaseFunctionGlobalEval.int32(b) & 31));
			case ">>" :
				return Base.forInteger(BaseFunctionGlobalEval.int32(a) >> (BaseFunctionGlobalEval.int32(b) & 31));
			case ">>>" :
				return Base.forLong((BaseFunctionGlobalEval.int32(a) & 0xFFFFFFFFL) >>> (BaseFunctionGlobalEval.int32(b) & 31));
			case "&" :
				return Base.forInteger(BaseFunctionGlobalEval.int32(a) & BaseFunctionGlobalEval.int32(b));
			case "|" :
				return Base.forInteger(BaseFunctionGlobalEval.int32(a) | BaseFunctionGlobalEval.int32(b));
			case "^" :
				return Base.forInteger(BaseFunctionGlobalEval.int32(a) ^ BaseFunctionGlobalEval.int32(b));
			case "==" :
				return BaseFunctionGlobalEval.bool(BaseFunctionGlobalEval.looseEquals(a, b));
			case "!=" :
				return BaseFunctionGlobalEval.bool(!BaseFunctionGlobalEval.looseEquals(a, b));
			case "===" :
				return BaseFunctionGlobalEval.bool(BaseFunctionGlobalEval.strictEquals(a, b));
			case "!==" :
				return BaseFunctionGlobalEval.bool(!BaseFunctionGlobalEval.strictEquals(a, b));
			case "<" :
				return BaseFunctionGlobalEval.bool(BaseFunctionGlobalEval.compare(a, b) == -1);
			case ">" :
				return BaseFunctionGlobalEval.bool(BaseFunctionGlobalEval.compare(a, b) == 1);
			case "<=" : {
				final int result = BaseFunctionGlobalEval.compare(a, b);
				return BaseFunctionGlobalEval.bool(result == -1 || result == 0);
			}
			case ">=" : {
				final int result = BaseFunctionGlobalEval.compare(a, b);
				return BaseFunctionGlobalEval.bool(result == 1 || result == 0);
			}
			case "instanceof" : {
				final BaseFunction function = b.baseCall();
				if (function == null) {
					throw new BaseNativeErrorTypeError("Right-hand side of 'instanceof' is not callable");
				}
				return BaseFunctionGlobalEval.bool(!a.baseIsPrimitive() && function.baseHasInstance(a));
			}
			default : {
				if (b.baseIsPrimitive()) {
					throw new BaseNativeErrorTypeError("Cannot use 'in' operator to search for '" + a.baseToJavaString() + "' in " + b.baseToJavaString());
				}
				return BaseFunctionGlobalEval.bool(b.baseGet(a.baseToString(), BaseFunctionGlobalEval.ABSENT) != BaseFunctionGlobalEval.ABSENT);
			}
		}
	}

	private static boolean strictEquals(final BaseObject a, final BaseObject b) {
		final int type = BaseFunctionGlobalEval.type(a);
		if (type != BaseFunctionGlobalEval.type(b)) {
			return false;
		}
		switch (type) {
			case 2 :
				return a.baseToJavaBoolean() == b.baseToJavaBoolean();
			case 3 :
				return a.baseToNumber().doubleValue() == b.baseToNumber().doubleValue();
			case 4 :
				return a.baseToJavaString().equals(b.baseToJavaString());
			default :
				return a == b;
		}
	}

	/** @return 0 undefined, 1 null, 2 boolean, 3 number, 4 string, 5 object */
	private static int type(final BaseObject value) {
		if (value == BaseObject.UNDEFINED) {
			return 0;
		}
		if (value == BaseObject.NULL) {
			return 1;
		}
		return value.baseIsPrimitiveBoolean()
			? 2
			: value.baseIsPrimitiveNumber()
				? 3
				: value.baseIsPrimitiveString()
					? 4
					: 5;
	}

	private static String typeOf(final BaseObject value) {
		switch (BaseFunctionGlobalEval.type(value)) {
			case 0 :
				return "undefined";
			case 2 :
				return "boolean";
			case 3 :
				return "number";
			case 4 :
				return "string";
			case 5 :
				return value.baseCall() == null
					? "object"
					: "function";
			default :
				return "object";
		}
	}

	private static BaseObject[] values(final ExecProcess ctx, final Node[] nodes) {
		final BaseObject[] result = new BaseObject[nodes.length];
		for (int i = 0; i < nodes.length; ++i) {
			result[i] = nodes[i].run(ctx);
		}
		return result;
	}

	/** Creates the global 'eval' */
	public BaseFunctionGlobalEval() {
		// empty
	}

	/** @return 1: eval(x) */
	@Override
	public int execArgumentsDeclared() {
		return 1;
	}

	/** A string is evaluated as one expression; any other value comes back as it is. */
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject argument) {
		if (!argument.baseIsPrimitiveString()) {
			return store.execReturn(ctx, argument);
		}
		final BaseObject result;
		try {
			result = BaseFunctionGlobalEval.evaluate(ctx, argument.baseToJavaString());
		} catch (final RuntimeException e) {
			return ctx.vmRaise(e);
		}
		return store.execReturn(ctx, result);
	}

	@Override
	public String toString() {
		return "[Function built-in eval(x)]";
	}
}
