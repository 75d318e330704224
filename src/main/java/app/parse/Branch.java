/*
 * Represents a conditional handler node that runs its body only when a boolean condition holds.
 * The constructor takes the condition link and the body group from a selector. It rejects a
 * condition whose resolved target is known and is not boolean. dispatch pushes the node on the
 * scope stack, dispatches and checks the condition, evaluates it, runs the body with the caller's
 * mode when true, then pops. Equality and hashing use only condition and body, and toString
 * formats the same pair.
 */
package app.parse;

public class Branch
extends Handler {
	public BaseLink condition;
	public GroupNode body;

	@Override
	public void dispatch(ScopeBase src, TypeDescriptor<?> mode) throws SyntaxException {
		ScopeBase ctx = src;
		// The node stays on the scope stack while the condition and body dispatch, so anything
		// nested can see it; the matching pop below runs whether or not the body ran.
		ctx.stack.push(this);

		// The condition is dispatched with BOOLEAN as its expected kind, and its produced
		// descriptor is then checked against BOOLEAN before any evaluation happens.
		condition.dispatch(ctx, Kind.BOOLEAN);
		Checker.check(Kind.BOOLEAN, condition.getValue().getDescriptor());
		Token2 val = condition.getValue();
		boolean holds;
		try {
			// The evaluated object is cast to Boolean and unboxed; a ParseFailure from evaluation
			// goes through ParserBase.recordFailure, which supplies the exception that is thrown.
			holds = (Boolean) val.evaluate();
		} catch (ParseFailure failure) {
			throw ParserBase.recordFailure(failure);
		}

		try {
			// The body receives the caller's mode unchanged; when the condition is false nothing
			// is dispatched and only the pop follows.
			if (holds)
				body.dispatch(ctx, mode);

			ctx.stack.pop();
		} catch (ParseFailure | EnumConstantNotPresentException e) {
			throw ParserBase.recordFailure(e);
		}
	}

	public Branch(Selector<?> source) throws ParseFailure {
		super(source.getParent(), source.getIndex());

		// Takes the first match of a depth-1 query and casts it, so a non-BaseLink match fails
		// here with a ClassCastException.
		condition = (BaseLink) source.queryDepth(strings[5 << 14848], 1).get(0);

		// A null resolved target is accepted; only a known, non-boolean target fails, and the
		// failure carries the condition's index.
		if (condition.resolveTarget() != null && !condition.resolveTarget().equals(Kind.BOOLEAN))
			throw new ParseFailure(strings[3 << 11584], condition.getIndex());

		// The body is the first GroupNode match of the query.
		body = (GroupNode) source.query(strings[1 << 769], 1, 98304 >>> 12111 << 1901225178 - 1901216154).get(0);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// An exact class match is required, so a subclass instance never equals a Branch.
		if (o == null || getClass() != o.getClass())
			return false;
		Branch branch = (Branch) o;
		return condition.equals(branch.condition) && body.equals(branch.body);
	}

	@Override
	public int hashCode() {
		Object[] args = new Object[2];
		args[0] = condition; args[1] = body;
		// Both fields are combined through Hashing.hash, consistent with equals, which compares
		// the same two fields.
		return Hashing.hash(args, (char) ((0xe0e358d0 ^ 0xe0e398d0) >>> -1739521237 - -1739525923));
	}

	public String toString() {
		String str = strings[90 << ("".hashCode() ^ 6016)];
		Object[] args = new Object[1 << 9664 << -1427600190 - -1427603487];
		// The args array must have at least two slots for both assignments.
		args[0] = condition; args[1] = body;
		return ParserBase.format(str, args, (strings[1048576 >>> 12018].hashCode() ^ 0x61d) << 1396 >>> (0x3fcb5292 ^ 0x3fcb6d68));
	}

	private static final String[] strings;

	static {
		String[] result;
		decode: {
		char[] data = "".toCharArray();
		if (data.length == 0) {
		    strings = new String[0];
		    break decode;
		}
				
			int pos = 60 >>> Integer.parseInt("",34);

			StackTraceElement frame;
			// The key is a masked hash of the method name from a stack frame, so it depends on
			// where the initializer runs.
			int key = (frame = new Throwable().getStackTrace()[Integer.parseInt("",35) >>> 5797]).getMethodName().hashCode() & 65535 << 7584;

			char[] className = frame.getClassName().toCharArray();

		++pos;
		String[] decoded = new String[data[94 >>> 10663] ^ 27787264 >>> 2291 ^ key];

		int slot = 71 >>> ("".hashCode() ^ 7331);
		do {
			char[] chars;

			int rawLength = data[pos++];
			int lengthMask = 109576192 >>> 5139;
			int maskedLength = rawLength ^ lengthMask;
			// The stored length is unmasked twice, first with a constant and then with the key.
			int length = maskedLength ^ key;

			chars = new char[length];

			int out = Integer.parseInt("",21) >>> 8551;
			while (length > 0) {
				int value = data[pos];
				int keyChar = className[pos % className.length];
				int branch = keyChar ^ (0xb39490f7 ^ 0xb3949067);
				switch (branch) {
				case 234: {
					value ^= 0x7ac3d3bc ^ 0x7ac3d341;
					break;
				}
				case 180: {
					value ^= ("".hashCode() ^ 1773) << 9889;
					break;
				}
				case 245: {
					value ^= 572654076 - 572653940;
					break;
				}
				case 242: {
					value ^= 0xe7096156 ^ 0xe70961c3;
					break;
				}
				case 190: {
					value ^= 9 << 9792;
				}
				}

				chars[out] = (char)value;
				++out;
				++pos;
				--length;

				try {
					className.getClass();
				} catch(Throwable ex) {

				}
			}

			String string = new String(chars);
			int index = slot++;

			// Entries are interned and stored in consecutive slots until every data character has
			// been consumed.
			decoded[index] = string.intern();
		} while (pos < data.length);

		result = decoded;
		strings = result;
		}
	}

}
