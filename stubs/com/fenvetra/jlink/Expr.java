// Stand-in for J/Link's Expr, the expression that the Wolfram Language side
// hands in and gets back through J/Link. J/Link is not served by any registry,
// so this is written from what SQLStatementProcessor calls, and holds only that.
package com.fenvetra.jlink;

import java.util.Arrays;
import java.util.Objects;

/**
 * Holds either an atom (integer, real, string or symbol) or a head with an argument array, and
 * answers the type tests and conversions that callers use.
 */
public class Expr {

	public static final int INTEGER = 1;
	private static final int REAL = 2;
	private static final int STRING = 3;
	public static final int SYMBOL = 4;
	private static final int FUNCTION = 5;

	public static final Expr SYM_TRUE = new Expr(SYMBOL, "True");
	public static final Expr SYM_FALSE = new Expr(SYMBOL, "False");
	private static final Expr SYM_LIST = new Expr(SYMBOL, "List");

	private final int type;
	private final Object value; // Long, Double or String for an atom
	private final Expr head; // for a function only
	private final Expr[] args;

	private Expr(int type, Object value, Expr head, Expr[] args) {
		this.type = type;
		this.value = value;
		this.head = head;
		this.args = args;
	}

	public Expr(int type, String name) {
		this(type, name, null, new Expr[0]);
	}

	public Expr(Expr head, Expr[] args) {
		this(FUNCTION, null, head, args);
	}

	public Expr(int[] ints) {
		this(FUNCTION, null, SYM_LIST, new Expr[ints.length]);
		for (int i = 0; i < ints.length; i++)
			args[i] = new Expr(ints[i]);
	}

	public Expr(long l) {
		this(INTEGER, Long.valueOf(l), null, new Expr[0]);
	}

	public Expr(double d) {
		this(REAL, Double.valueOf(d), null, new Expr[0]);
	}

	public Expr(String s) {
		this(STRING, s, null, new Expr[0]);
	}

	public int length() {
		return args.length;
	}

	// part 0 is the head, parts 1 to length() the arguments
	public Expr part(int i) {
		return i == 0 ? head() : args[i - 1];
	}

	public Expr head() {
		switch (type) {
			case INTEGER: return new Expr(SYMBOL, "Integer");
			case REAL: return new Expr(SYMBOL, "Real");
			case STRING: return new Expr(SYMBOL, "String");
			case SYMBOL: return new Expr(SYMBOL, "Symbol");
			default: return head;
		}
	}

	public boolean realQ() {
		return type == REAL;
	}

	public boolean integerQ() {
		return type == INTEGER;
	}

	public boolean stringQ() {
		return type == STRING;
	}

	public boolean listQ() {
		return type == FUNCTION && head.equals(SYM_LIST);
	}

	public boolean trueQ() {
		return equals(SYM_TRUE);
	}

	// a List whose elements are all atoms of the given type
	public boolean vectorQ(int elementType) {
		if (!listQ())
			return false;
		for (Expr e : args)
			if (e.type != elementType)
				return false;
		return true;
	}

	public Object asArray(int elementType, int depth) {
		// This stub converts only a depth-one vector of integers, unlike J/Link, which also
		// converts reals and deeper arrays; it throws IllegalArgumentException where J/Link throws
		// ExprFormatException.
		if (elementType != INTEGER || depth != 1 || !vectorQ(INTEGER))
			throw new IllegalArgumentException(this + " is not a vector of integers.");
		int[] ints = new int[args.length];
		for (int i = 0; i < ints.length; i++)
			ints[i] = args[i].asInt();
		return ints;
	}

	public int asInt() {
		return (int)asLong();
	}

	public long asLong() {
		return ((Long)atom(INTEGER)).longValue();
	}

	public double asDouble() {
		return ((Double)atom(REAL)).doubleValue();
	}

	public String asString() {
		return (String)(type == SYMBOL ? value : atom(STRING));
	}

	private Object atom(int wanted) {
		if (type != wanted)
			throw new IllegalArgumentException(this + " is not of the kind asked for.");
		return value;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Expr))
			return false;
		Expr e = (Expr)o;
		return type == e.type && Objects.equals(value, e.value)
				&& Objects.equals(head, e.head) && Arrays.equals(args, e.args);
	}

	public int hashCode() {
		return Objects.hash(type, value, head) * 31 + Arrays.hashCode(args);
	}

	// Wolfram Language input form
	public String toString() {
		switch (type) {
			case INTEGER:
			case SYMBOL: return value.toString();
			case REAL: return value.toString().replace("E", "*^");
			case STRING: return "\"" + ((String)value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		StringBuilder sb = new StringBuilder(listQ() ? "{" : head + "[");
		for (int i = 0; i < args.length; i++)
			sb.append(i > 0 ? ", " : "").append(args[i]);
		return sb.append(listQ() ? "}" : "]").toString();
	}
}
