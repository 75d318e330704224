/*
 * Represents a matched piece of text with its value, as a Selector<String> built from a session,
 * text and position. It renders itself through ParserBase.format, using format strings taken from
 * the class's decoded table. toString picks one format when the text is empty and another carrying
 * both text and value otherwise.
 */
package app.parse;

public class LiteralParser extends Selector<String> {

    @Override
    public String toString() {
        // With empty text only the value is formatted; a ParseFailure from formatting is stored in
        // ErrorMap.lastError and rethrown.
        try {
            if (getText().isEmpty())
                return ParserBase.format(constants[1 << 6369], new Object[] { value },
                        (0x13e78b92 ^ (constants[125 >>> Integer.parseInt("", 24)].hashCode() ^ 0x13e7cdd1)) >>> 13);
        } catch (ParseFailure failure) {
            ErrorMap.lastError = failure;
            throw failure;
        }

        // Non-empty text: the text comes first in the arguments, the value second.
        String format = constants[3 << Integer.parseInt("", 29)];
        Object[] args = { getText(), value };

        try {
            return ParserBase.format(format, args,
                    (constants[1].hashCode() ^ 0x9d325caf ^ 0x9d365a2a) >>> 17);
        } catch (ParseFailure failure) {
            ErrorMap.lastError = failure;
            throw failure;
        }
    }

    private static final String[] constants;

    // Decodes the string table.
    static {
        decode: {
        char[] encoded = ""
                .toCharArray();
        if (encoded.length == 0) {
            constants = new String[0];
            break decode;
        }
        int offset = ("".hashCode() ^ 0x64d) << ("".hashCode() ^ 0xe87);
        StackTraceElement element;
        // The key depends on a stack frame's method name and each character on the owning class
        // name, so the decoded table is tied to this class's name and package.
        int key = (element = new Throwable().getStackTrace()[103 >>> 6951]).getMethodName().hashCode()
                & 33553920 >>> 10025;
        char[] owner = element.getClassName().toCharArray();
        offset++;
        String[] table = new String[encoded[68 >>> 8391] ^ ("".hashCode() ^ 0x168069f) >>> 18 ^ key];
        int slot = ("".hashCode() ^ 0x666) << Integer.parseInt("", 28);
        while (true) {
            int length;
            // Each entry starts with a length word, XORed with the key, followed by that many
            // characters.
            char[] chars = new char[length = encoded[offset++] ^ ("".hashCode() ^ 0x3b1a) >>> 8137 ^ key];
            int index = Integer.parseInt("", 21) >>> 9255;
            while (length > 0) {
                int code = encoded[offset];
                switch (owner[offset % owner.length] ^ 1124073472 >>> 16344) {
                    case 38:
                        code ^= 654311424 >>> ("".hashCode() ^ 0x19bc);
                        break;
                    case 57:
                        code ^= ("".hashCode() ^ 0x15c00621) >>> Integer.parseInt("", 22);
                        break;
                    case 103:
                        code ^= Integer.parseInt("", 29) << 7553;
                        break;
                    case 109:
                        code ^= 17956864 >>> 6161;
                        break;
                    default:
                        break;
                }
                chars[index] = (char) code;
                try {
                    index++;
                    offset++;
                    length--;
                    throw new IllegalMonitorStateException();
                } catch (Exception e) {}
            }
            table[slot++] = new String(chars).intern();
            if (offset >= encoded.length) {
                constants = table;
                break;
            }
        }
        }
    }

    /**
     * Only boxes the long; the character argument is not used.
     */
    public static Long toLong(long val, char type) {
        return val;
    }

    public LiteralParser(Session session, String text, int position) {
        super(session, text, position);
    }
}
