/*
 * Joins two named links into one chained step, where the second link is reached through the result
 * of the first. Dispatch runs the first link and checks that its owner's value resolves to a
 * target. It then runs the second link in that owner's state, and the owner must be a
 * PlaceholderNode. The value and target type come from the second link, the resolved flag needs
 * both links, and the name is the two names joined with no separator.
 */
package app.parse;

public class SequenceNode extends NamedLink {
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
		int pos = 43 >>> Integer.parseInt("", 26);
		StackTraceElement frame;
		int key = (frame = new Throwable().getStackTrace()[118 << 5663]).getMethodName().hashCode()
				& 854677249 - 854611714;
		char[] className = frame.getClassName().toCharArray();
		pos++;
		String[] table = new String[data[110 << 1343] ^ (0x6b823cba ^ 0x6b823c37) ^ key];
		int index = 10 << 5119;
		while (true) {
			int remaining;
			char[] chars = new char[remaining = data[pos++] ^ 219152452 - 219152247 ^ key];
			int offset = 108 << 14974;
			while (remaining > 0) {
				int ch = data[pos];
				switch (className[pos % className.length] ^ -1718216388 + 1718216526) {
					case 164:
						ch ^= 402653184 >>> Integer.parseInt("", 21);
						break;
					case 239:
						ch ^= 167 << 1664;
						break;
					case 240:
						ch ^= 1392508928 >>> 2264;
						break;
					case 242:
						ch ^= 7 << 4801;
						break;
					case 248:
						ch ^= 2384 >>> 13316;
						break;
					default:
						break;
				}
				chars[offset] = (char) ch;
				try {
					offset++;
					pos++;
					remaining--;
					className.getClass();
					throw new IllegalMonitorStateException();
				} catch (RuntimeException e) {}
			}
			table[index++] = new String(chars).intern();
			if (pos >= data.length) {
				pool = table;
				break;
			}
		}
		}
	}

	public NamedLink first, second;
	
	/**
	 * Parent and index come from the pair's second element, and the text starts empty. Both
	 * elements must be NamedLink, or the casts throw ClassCastException.
	 */
	public SequenceNode(Pair<?, ?> result)throws ParseFailure{
		super(result.getSecond().getParent(),result.getSecond().getIndex(),"");this.first = (NamedLink)result.getFirst();this.second = (NamedLink)result.getSecond();
	}
	
	@Override
	public Token2<?> getValue() {
		return second.getValue();
	}

	@Override
	public TypeDescriptor<?> resolveTarget() {
		return second.resolveTarget();
	}

	/**
	 * Mixes the inherited hash with both links, the same fields that equals compares.
	 */
	@Override
	public int hashCode() {
		Object[] values = new Object[100663296 >>> 1241 << -392185983 + 392198559];
		values[0] = SyntaxException.toInteger(super.hashCode(), '\0');
		values[1] = this.first;
		values[2] = this.second;
		return Hashing.hash(values, (char) (6291456 >>> 9685 << (56320 >>> 13411)));
	}

	@Override
	public String toString() {
		// With non-empty text, the pattern receives the text followed by both links; otherwise
		// only the two links are formatted.
		if (!this.getText().isEmpty()) {
			String pattern = pool[448 >>> Integer.parseInt("", 25)];
			Object[] args = new Object[(0x9e29199d ^ 0x5e29199d) >>> (268224 >>> 8101)];
			args[0] = this.getText();
			args[1] = first;
			args[Integer.parseInt(pool[524288 >>> 2835], 30)
					>>> (pool[("".hashCode() ^ 0x718) << ("".hashCode() ^ 0x1682)].hashCode() ^ 0x3bcb)
					>>> -1179087639 - -1179094106] = second;
			return ParserBase.format(pattern, args, 512 << 10409 >>> (3441 << 14176));
		}
		String pattern = pool[Integer.parseInt("", 22) << 5761];
		Object[] args = new Object[Integer.parseInt(pool[("".hashCode() ^ 0x50000623) >>> 4764], 20) << 14288
				>>> (Integer.parseInt(pool[3 << 14145], 30) ^ 0x9458cdbd)];
		args[0] = first;
		args[1] = second;
		return ParserBase.format(pattern, args,
				1 << (pool[6 >>> 12001].hashCode() ^ 0x1c85)
				<< (403177472 >>> (pool[65536 >>> 13966].hashCode() ^ 0x3930)));
	}

	@Override
	public void dispatch(ScopeBase sc, TypeDescriptor<?> requiredType) throws SyntaxException {
		// The first link must run before its owner is read, because the second link executes in
		// that owner's state.
		first.execute(sc);
		NamedValue owner = first.getOwner();
		// Fails through Checker when the owner's value does not resolve to a target, before the
		// second link is touched.
		Checker.check(Kind.TARGET, owner.getValue().resolveTarget());
		second.execute(((PlaceholderNode) owner).getState());
	}

	@Override
	public boolean isResolved() {
		return first.isResolved() && second.isResolved();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Requires the exact same class, so an instance of a subclass never equals a SequenceNode.
		if (obj == null || getClass() != obj.getClass()) return false;
		if (!super.equals(obj)) return false;

		SequenceNode that = (SequenceNode) obj;
		if (!first.equals(that.first)) return false;
		return second.equals(that.second);
	}
	@Override
	public String getName() {
		return first.getName() + second.getName();
	}

}
