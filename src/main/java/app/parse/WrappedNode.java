/*
 * Wraps one child link found one level below the parsed tree. On dispatch it runs that child
 * inside a scope and binds the child's value there under a name from this class's string table.
 * The scope must already hold a required entry, and this node sits on the scope's stack while the
 * child runs.
 */
package app.parse;

public class WrappedNode extends Handler {
	public BaseLink child;

	/**
	 * Takes the first match of a depth-one query; when nothing matches, child stays null.
	 */
	public WrappedNode(Selector<?> tree)throws ParseFailure{
		super(tree.getParent(),tree.getIndex());
		ExprList res = tree.queryDepth(pool[3 << ("".hashCode() ^ 0x646)],1);
		this.child = (res.isEmpty()) ? null : (BaseLink) res.get(0);
	}
	
	
	
	@Override
	public String toString() {
		return ParserBase.format(pool[5 << 9120],new Object[]{child},(Integer.parseInt(pool[1 << 8032],35) - -949906245) >>> (2966 << 4322));
	}


	@Override
	public void dispatch(ScopeBase sc, TypeDescriptor<?> requiredType) throws SyntaxException
	{
		// Pushed before the checks, so that Checker and the child see this node on the stack; it
		// is popped at the end.
		sc.stack.push(this);
		Checker.checkScope(sc);
		// Throws before the child is dispatched when the scope lacks the required entry.
		if (!((Scope) sc).containsKey(pool[26 << 16319 ])) {
			throw new SyntaxException(pool[Integer.parseInt("",34) << 513]);
		}
		// dispatch the child, then bind its value in the scope
		child.dispatch(sc,requiredType);
		((Scope) sc).add(new NamedValue(pool[1 << 12354 ], child.getValue()));
		sc.stack.pop();
	}
	
	
	/**
	 * Built at class load from a character array by the decoding block below.
	 */
	private static final String[] pool;

	// decodes the string table, keyed by the calling frame
	static {
		decode: {
		char[] data = ""
				.toCharArray();
		if (data.length == 0) {
		    pool = new String[0];
		    break decode;
		}
		int pos = 79 >>> ("".hashCode() ^ 0x3ea6);
		StackTraceElement frame;
		// The key depends on the masked hash of a stack frame's method name.
		int key = (frame = new Throwable().getStackTrace()[("".hashCode() ^ 0x6c8) >>> ("".hashCode() ^ 0x13f8)])
				.getMethodName().hashCode() & 1160506727 - Integer.parseInt("", 33);
		char[] className = frame.getClassName().toCharArray();
		pos++;
		String[] table = new String[data[20 << 6398] ^ 63 << ("".hashCode() ^ 0x463) ^ key];
		int index = 29 >>> 101;
		while (true) {
			int remaining;
			char[] chars = new char[remaining = data[pos++] ^ 19 << 10976 ^ key];
			int offset = ("".hashCode() ^ 0x59) >>> Integer.parseInt("", 29);
			while (remaining > 0) {
				int ch = data[pos];
				switch (className[pos % className.length] ^ 7232 >>> 12486) {
					case 1:
						ch ^= "".hashCode() ^ 0xb124dfb ^ Integer.parseInt("", 34);
						break;
					case 11:
						ch ^= 31 << 15808;
						break;
					case 20:
						ch ^= 73216 >>> ("".hashCode() ^ 0x2a);
						break;
					case 37:
						ch ^= 392745009 - 392744864;
						break;
					case 95:
						ch ^= 75 << 9152;
						break;
					default:
						break;
				}
				chars[offset] = (char) ch;
				offset++;
				pos++;
				// The empty catch swallows the thrown exception, so each pass just moves on to the
				// next character.
				try {
					remaining--;
					data.getClass();
					throw new IllegalMonitorStateException();
				} catch (Throwable e) {}
			}
			table[index++] = new String(chars).intern();
			if (pos >= data.length) {
				pool = table;
				break;
			}
		}
		}
	}
}
