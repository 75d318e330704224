/*
 * Holds two selectors as public, mutable fields with getters. Equality compares each side through
 * ParserSupport.safeEquals. The hash combines both fields through Hashing.hash. toString formats
 * the pair with a table-held format string.
 */
package app.parse;

public class Pair<T, R> {
	/**
	 * Public and non-final, so callers can replace either side after construction, and that
	 * changes equals and hashCode.
	 */
	public Selector<T> first;
	public Selector<R> second;

	public Selector<T> getFirst() {
		return first;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		Pair pair = (Pair) o;
		// Both sides must match, in order, so swapping first and second generally gives an unequal
		// pair.
		return ParserSupport.safeEquals(first, pair.first, '\0') && ParserSupport.safeEquals(second, pair.second, '\0');
	}

	/**
	 * Stores the references as given, with no null check.
	 */
	public Pair(Selector<T> f, Selector<R> s) {
		first = f;
		second = s;
	}

	public Selector<R> getSecond() {
		return second;
	}

	@Override
	public int hashCode() {
		Object[] args = new Object[2];
		args[0] = first; args[1] = second;
		// Uses the same two fields as equals, in the same order.
		return Hashing.hash(args, (char) (196608 >>> 1680 << -1229635235 - -1229650531));
	}

	public String toString() {
		String str = strings[50 << 1887];
		// The array size is computed at runtime from string hashes, and it must be at least two
		// for the following assignments.
		Object[] args = new Object[(strings[1 << ("".hashCode() ^ 10497)].hashCode() ^ 0x2000718) >>> 9273 << 1802454577 + (strings[("".hashCode() ^ 1597) >>> 1349].hashCode() ^ 0x9490e9ce)];
		args[0] = first; args[1] = second;
		return ParserBase.format(str, args, (0xf8fdf947 ^ 0xf8fdf147) >>> (0xf88093e9 ^ 0xf880ab03));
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
				
			int pos = ("".hashCode() ^ 1711) << 1567;

			StackTraceElement frame;
			int key = (frame = new Throwable().getStackTrace()[("".hashCode() ^ 1622) >>> 8454]).getMethodName().hashCode() & (0xda2f109f ^ 0xda2fef60);

			char[] className = frame.getClassName().toCharArray();

		int countIndex = ("".hashCode() ^ 1577) << 2973;
		++pos;
			int maskedCount = data[countIndex] ^ 605517017 - 605516871;
		// The entry count is read from the first data character and unmasked with a constant and
		// the stack-derived key.
		int count = maskedCount ^ key;

		String[] decoded = new String[count];

		int slot = ("".hashCode() ^ 1914) << 1215;
		do {
			char[] chars;

			int rawLength = data[pos++];
			int lengthMask = ("".hashCode() ^ 0x82b7c0bf) + 2101885527;
			int maskedLength = rawLength ^ lengthMask;
			int length = maskedLength ^ key;

			chars = new char[length];

			int out = 82 << 6687;
			while (length > 0) {
				int value = data[pos];
				// The class-name character at each position selects the XOR applied; characters
				// matching no case are copied unchanged.
				int keyChar = className[pos % className.length];
				int branch = keyChar ^ (2850816 >>> 1262);
				switch (branch) {
				case 128: {
					value ^= 27 << 11680;
					break;
				}
				case 203: {
					value ^= ("".hashCode() ^ 0x68c9c307) - 1758053230;
					break;
				}
				case 214: {
					value ^= 1641159907 - 1641159715;
					break;
				}
				case 212: {
					value ^= 57 << 225;
					break;
				}
				case 204: {
					value ^= 43 << 10305;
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

			decoded[index] = string.intern();
		} while (pos < data.length);

		result = decoded;
		strings = result;
		}
	}

}
