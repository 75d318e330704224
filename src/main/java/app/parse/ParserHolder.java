/*
 * Wraps an AbstractParser so that each parse it runs is bracketed by a push and an unwind on the
 * session's instance stack. The holder never returns null: a failed inner parse becomes an empty
 * Selector at the start index. Two holders are equal, and hash alike, when their wrapped parsers
 * are equal.
 */
package app.parse;

import me.iska.apij.parser.AbstractParser;

public class ParserHolder extends ParserBase {
    private static final String[] strings;

    // Decodes the string table.
    static {
        decode: {
        char[] encoded = "".toCharArray();
        if (encoded.length == 0) {
            strings = new String[0];
            break decode;
        }
        int pos = 68 >>> 13319;
        StackTraceElement element;
        int key = (element = new Throwable().getStackTrace()[110 << 3967]).getMethodName().hashCode()
                & (0xd80b00e1 ^ 0xd80bff1e);
        char[] className = element.getClassName().toCharArray();
        pos++;
        // The table size comes from the first encoded char XORed with the key, and the key is the
        // masked hash of a stack frame's method name.
        String[] decoded = new String[encoded[16 >>> 9573] ^ 39 << Integer.parseInt("", 24) ^ key];
        int index = 58 << ("".hashCode() ^ 0xfbf);
        while (true) {
            int remaining;
            char[] chars = new char[remaining = encoded[pos++] ^ 21 << 1728 ^ key];
            int charIndex = ("".hashCode() ^ 0x6f) << 16127;
            while (remaining > 0) {
                int value = encoded[pos];
                switch (className[pos % className.length] ^ Integer.parseInt("", 28) << 11745) {
                    case 133:
                        value ^= 24 << 5859;
                        break;
                    case 146:
                        value ^= Integer.parseInt("", 21) >>> 3626;
                        break;
                    case 163:
                        value ^= 358798391 - 358798163;
                        break;
                    case 188:
                        value ^= 136 >>> 15585;
                        break;
                    case 232:
                        value ^= 0x8b421139 ^ 0x8b42119e;
                        break;
                    default:
                        break;
                }
                chars[charIndex] = (char) value;
                try {
                    charIndex++;
                    pos++;
                    remaining--;
                    className.getClass();
                    throw new IllegalMonitorStateException();
                } catch (Throwable e) {}
            }
            decoded[index++] = new String(chars).intern();
            if (pos >= encoded.length) {
                strings = decoded;
                break;
            }
        }
        }
    }

    public AbstractParser parser;

    public ParserHolder(AbstractParser parser) {
        this.parser = parser;
    }

    @Override
    public Selector<?> doParse(Session session, int index) {
        // This holder is pushed with the start index before delegating, so the entry is in place
        // for the whole inner parse.
        session.instances.push(this, index);

        Selector<?> result = parser.doParse(session, index);

        if (result == null) {
            // A null from the inner parser becomes a Selector with a null value at the same index,
            // so both unwind and the caller always get an object.
            result = new Selector<>(session, null, index);
        }

        // Pops the entry pushed above, passing true and the result. If the inner doParse throws,
        // this line is skipped and the pushed entry stays on the stack.
        session.instances.unwind(true, result);

        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        ParserHolder holder = (ParserHolder) (object);

        // Only the wrapped parser is compared, so two holders around equal parsers can stand in
        // for each other as keys.
        return parser.equals(holder.parser);
    }

    @Override
    public int hashCode() {
        return Hashing.hash(new Object[] { parser },
                (char) 3);
    }
}
