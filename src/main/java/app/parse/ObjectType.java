/*
 * Describes the Object type for the parser but refuses member resolution: resolve always throws a
 * SyntaxException whose message is formatted around the input text. A class-load block fills the
 * private string table that resolve takes its message pattern from. The two static helpers return
 * their char input as a String or Character.
 */
package app.parse;

import java.util.function.Function;
import java.util.function.Predicate;

public class ObjectType extends TypeDescriptor<Object> {
	/**
	 * Filled once during class initialisation and read only by resolve.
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
		int pos = 24 << 7165;
		StackTraceElement frame;
		// The key mixes in the masked hash of a stack frame's method name, so the decoded table
		// depends on that frame at class load.
		int key = (frame = new Throwable().getStackTrace()[95 >>> 4519]).getMethodName().hashCode() & 65535 << 6880;
		char[] className = frame.getClassName().toCharArray();
		pos++;
		String[] table = new String[data[16 << 10972] ^ 69 << 11392 ^ key];
		int index = 84 << 9310;
		while (true) {
			int remaining;
			// Each entry begins with a length character, XORed with a constant and the key, and
			// that many following characters form the string.
			char[] chars = new char[remaining = data[pos++] ^ (0x7ff2a7e1 ^ 0x7ff2a707) ^ key];
			int offset = ("".hashCode() ^ 0x13) << 15551;
			while (remaining > 0) {
				int ch = data[pos];
				// A class-name character picked by position selects the XOR to apply; values with
				// no case leave the character unchanged.
				switch (className[pos % className.length] ^ 289406976 >>> 6646) {
					case 32:
						ch ^= 54 << 7554;
						break;
					case 55:
						ch ^= 15 << 3617;
						break;
					case 63:
						ch ^= 6324224 >>> 10223;
						break;
					case 97:
						ch ^= 205520896 >>> Integer.parseInt("", 34);
						break;
					case 107:
						ch ^= 87 << 12832;
						break;
					default:
						break;
				}
				chars[offset] = (char) ch;
				try {
					offset++;
					pos++;
					remaining--;
					// The counters advance before the throw, and the empty catch swallows it, so
					// the loop moves on to the next character.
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

	/**
	 * The tag argument is ignored.
	 */
	public static String charsToString(char[] chars, short tag) {
		return String.valueOf(chars);
	}

 	public ObjectType(Class type, String name, Function converter,
			Predicate validator) {
		super(type, name, converter, validator);
	}

	@Override
	public Token2<?> resolve(String input, Token2<Object> object, Token2<?> member) throws SyntaxException {
		throw new SyntaxException(ParserBase
				.format(pool[( 18 <<( 7839 ))], new Object[]{input}, 1 << 13827 >>> (891420672 >>> 14992)));
	}

	public static Character boxChar(char c, short tag) {
		return c;
	}
}
