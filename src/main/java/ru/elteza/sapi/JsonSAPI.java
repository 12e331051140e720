/*
 * Turns JSON text into script values and writes values back as compact JSON. parse builds a Parser
 * for one call, and readDocument calls readValue, which peeks the first non-space character and
 * hands off to the object, array, string, literal or number reader. Each reader moves the shared
 * position cursor past what it used. Every error is a BaseNativeSyntaxError that carries the
 * position where reading stopped. stringify hands the value to Json.toJsonSourceCompact.
 */
package ru.elteza.sapi;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseNativeSyntaxError;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.json.Json;

/** The script JSON object: JSON text to values and back. */
public final class JsonSAPI {
	/** Reads JSON text, one value, as RFC 8259 gives it. */
	private static final class Parser {
		private final String text;

		/**
		 * Index of the next unread character; each reader leaves it just past what it used, and
		 * error() reports it.
		 */
		private int position;

		Parser(final String text) {
			this.text = text;
		}

		private BaseNativeSyntaxError error(final String what) {
			return new BaseNativeSyntaxError("JSON: " + what + " at position " + this.position);
		}

		/**
		 * Skips whitespace and peeks without using the character, so callers advance position
		 * themselves once they accept it; text that ends inside a value gives an error here.
		 */
		private char next() {
			this.skipSpace();
			if (this.position >= this.text.length()) {
				throw this.error("unexpected end of text");
			}
			return this.text.charAt(this.position);
		}

		/**
		 * Runs after readValue has only peeked the first letter, so "nul" or "trux" fails with
		 * position still on that letter.
		 */
		private void expect(final String word) {
			if (!this.text.startsWith(word, this.position)) {
				throw this.error("unexpected character");
			}
			this.position += word.length();
		}

		BaseObject readDocument() {
			final BaseObject value = this.readValue();
			this.skipSpace();
			// Rejects anything after the value: "1 2" reads 1, skips the space, and fails at
			// position 2.
			if (this.position < this.text.length()) {
				throw this.error("text after the value");
			}
			return value;
		}

		private BaseObject readArray() {
			// Uses the '[' that readValue only peeked.
			++this.position;
			final BaseList<?> array = BaseObject.createArray();
			if (this.next() == ']') {
				++this.position;
				return array;
			}
			for (;;) {
				array.baseDefaultPush(this.readValue());
				final char c = this.next();
				++this.position;
				if (c == ']') {
					return array;
				}
				if (c != ',') {
					// Steps back so the error position names the offending character, not the one
					// after it.
					--this.position;
					throw this.error("',' or ']' expected");
				}
			}
		}

		private BaseObject readNumber() {
			final int start = this.position;
			final String text = this.text;
			int i = start;
			if (i < text.length() && text.charAt(i) == '-') {
				++i;
			}
			final int integer = i;
			while (i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9') {
				++i;
			}
			// Needs at least one integer digit and forbids a leading zero followed by more digits:
			// "-" and "01" fail, while "0" and "-0" pass.
			if (i == integer || text.charAt(integer) == '0' && i - integer > 1) {
				throw this.error("bad number");
			}
			if (i < text.length() && text.charAt(i) == '.') {
				final int fraction = ++i;
				while (i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9') {
					++i;
				}
				if (i == fraction) {
					throw this.error("bad number");
				}
			}
			if (i < text.length() && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
				++i;
				if (i < text.length() && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
					++i;
				}
				final int exponent = i;
				while (i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9') {
					++i;
				}
				if (i == exponent) {
					throw this.error("bad number");
				}
			}
			this.position = i;
			// Every number becomes a double, so "10" and "1e1" both give 10.0.
			return Base.forDouble(Double.parseDouble(text.substring(start, i)));
		}

		private BaseObject readObject() {
			++this.position;
			final BaseNativeObject object = BaseObject.createObject();
			if (this.next() == '}') {
				++this.position;
				return object;
			}
			for (;;) {
				// Keys must be double-quoted strings, so a trailing comma before '}' fails here.
				if (this.next() != '"') {
					throw this.error("property name expected");
				}
				final String key = this.readString();
				if (this.next() != ':') {
					throw this.error("':' expected");
				}
				++this.position;
				object.baseDefine(key, this.readValue());
				final char c = this.next();
				++this.position;
				if (c == '}') {
					return object;
				}
				if (c != ',') {
					--this.position;
					throw this.error("',' or '}' expected");
				}
			}
		}

		private String readString() {
			final String text = this.text;
			final StringBuilder builder = new StringBuilder();
			// Starts one past the opening quote, which position still points at; position changes
			// only on success or just before an error.
			for (int i = this.position + 1;; ++i) {
				if (i >= text.length()) {
					throw this.error("unterminated string");
				}
				final char c = text.charAt(i);
				if (c == '"') {
					this.position = i + 1;
					return builder.toString();
				}
				// Raw characters below U+0020 must be escaped in JSON.
				if (c < ' ') {
					this.position = i;
					throw this.error("control character in string");
				}
				if (c != '\\') {
					builder.append(c);
					continue;
				}
				if (++i >= text.length()) {
					throw this.error("unterminated string");
				}
				switch (text.charAt(i)) {
					case '"' :
						builder.append('"');
						break;
					case '\\' :
						builder.append('\\');
						break;
					case '/' :
						builder.append('/');
						break;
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
					case 'u' :
						if (i + 4 >= text.length()) {
							throw this.error("bad escape");
						}
						try {
							// The pattern also rejects a sign such as "+123", which
							// Integer.parseInt would accept.
							if (!text.substring(i + 1, i + 5).matches("[0-9A-Fa-f]{4}")) {
								throw new NumberFormatException();
							}
							// A surrogate pair arrives as two escapes and is appended as two
							// chars, which together form the code point in the Java string.
							builder.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
						} catch (final NumberFormatException e) {
							this.position = i;
							throw this.error("bad escape");
						}
						// Skips the four hex digits; the loop's ++i then moves past the last one.
						i += 4;
						break;
					default :
						this.position = i;
						throw this.error("bad escape");
				}
			}
		}

		private BaseObject readValue() {
			switch (this.next()) {
				case '{' :
					return this.readObject();
				case '[' :
					return this.readArray();
				case '"' :
					return Base.forString(this.readString());
				case 't' :
					this.expect("true");
					return BaseObject.TRUE;
				case 'f' :
					this.expect("false");
					return BaseObject.FALSE;
				case 'n' :
					this.expect("null");
					return BaseObject.NULL;
				// Any other character, even one that cannot start a value, goes to readNumber,
				// which reports "bad number".
				default :
					return this.readNumber();
			}
		}

		private void skipSpace() {
			final String text = this.text;
			while (this.position < text.length()) {
				final char c = text.charAt(this.position);
				// Only the four JSON whitespace characters are skipped; other Unicode spaces stop
				// the skipping.
				if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
					return;
				}
				++this.position;
			}
		}
	}

	/** @param ctx the process
	 * @param text JSON text
	 * @return the value it holds: objects, arrays and primitives
	 * @throws BaseNativeSyntaxError when the text is not JSON */
	public static BaseObject parse(final ExecProcess ctx, final String text) {
		// A new Parser for each call keeps its position from carrying over between calls.
		return new Parser(text).readDocument();
	}

	/** @param value any value
	 * @return the value as JSON text on one line */
	public static String stringify(final BaseObject value) {
		return Json.toJsonSourceCompact(new StringBuilder(), value).toString();
	}
}
