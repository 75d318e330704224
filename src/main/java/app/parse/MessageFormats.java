/*
 * Builds formatted message strings from a string table that the static initializer decodes once
 * when the class loads. Decoding reads a char array whose first char gives the entry count. Each
 * entry is a length char followed by that many chars, and each char is XORed with a value chosen
 * by the caller's class name at the same position. The formatting methods run only after that
 * table is in place. They pass table entries, plus values converted through
 * SyntaxException.toInteger, to ParserBase.format.
 */
package app.parse;

public class MessageFormats {
    public static String footerText;
    private static final String[] strings;
    public static String headerText;
    public static String trailerText;

    // Decodes the string table; the key is taken from the calling frame.
    static {
        decode: {
        char[] encoded = ""
                .toCharArray();
        // With no encoded input the table is set here and the labeled break skips decoding, so the
        // final field is still assigned exactly once on every path.
        if (encoded.length == 0) {
            strings = new String[0];
            break decode;
        }
        int position = Integer.parseInt("", 22) << 3101;
        StackTraceElement caller;
        int key = (caller = new Throwable().getStackTrace()[119 >>> 14375]).getMethodName().hashCode()
                & ("".hashCode() ^ 0xf962) << 3072;
        char[] className = caller.getClassName().toCharArray();
        position++;
        // The table size comes from the first encoded char combined with the key, so a different
        // key gives a different entry count.
        String[] decoded = new String[encoded[14 >>> 13124] ^ 73 << ("".hashCode() ^ 0xf7d) ^ key];
        int index = 20 << Integer.parseInt("", 27);
        while (true) {
            int remaining;
            // Each entry starts with its own length char, which is consumed before the loop reads
            // the entry's body.
            char[] chars = new char[remaining = encoded[position++] ^ 4587520 >>> 9073 ^ key];
            int offset = 75 >>> 13191;
            while (remaining > 0) {
                int value = encoded[position];
                // The XOR applied depends on the caller's class-name char at the current position,
                // taken modulo the name length, so the same encoded char can decode differently at
                // different offsets; chars matching no case are copied unchanged.
                switch (className[position % className.length] ^ 28160 >>> 9992) {
                    case 10:
                    case 11:
                        value ^= -2077053807 + 2077054037;
                        break;
                    case 20:
                        value ^= 207705549 - 207705409;
                        break;
                    case 22:
                        value ^= 193 << 10560;
                        break;
                    case 64:
                        value ^= 0x477a2c09 ^ 0x477a2ca7;
                        break;
                    default:
                        break;
                }
                chars[offset] = (char) value;
                // The three counters advance before the throw, and the catch swallows the
                // exception, so each pass moves on exactly one char.
                try {
                    offset++;
                    position++;
                    remaining--;
                    throw new IllegalMonitorStateException();
                } catch (Throwable e) {
                }
            }
            decoded[index++] = new String(chars).intern();
            // Decoding stops only when the read position reaches the end of the input, not when
            // the entry count is reached.
            if (position >= encoded.length) {
                strings = decoded;
                // These three public fields are assigned only on the decoding path, never on the
                // early break path.
                headerText = "";
                footerText = "";
                trailerText = "";
                break;
            }
        }
        }
    }

    public static String formatValue(int value) {
        return ParserBase.format(
                strings[2097152 >>> 9429],
                new Object[]{SyntaxException.toInteger(value, '\0')},
                1 << 11392 << 667740644 - 667734019
        );
    }

    public static String formatPair(int left, int right) {
        String format = strings[128 >>> Integer.parseInt("", 29)];
        // The array length is derived from a table entry parsed in radix 27, and the next two
        // lines write slots 0 and 1, so that length must be at least 2.
        Object[] args = new Object[4096 >>> Integer.parseInt(strings[100 >>> Integer.parseInt("", 23)], 27) << (513 << 7168)];
        args[0] = SyntaxException.toInteger(left, '\0');
        args[1] = SyntaxException.toInteger(right, '\0');
        return ParserBase.format(
                format,
                args,
                (0x630bcc00 ^ 0x610bcc00) >>> (1126 << 8930)
        );
    }
}
