/*
 * Collects static helpers used by the parser classes: null-safe equality, boxing, array-to-list
 * wrapping and a min/max chooser. It is itself a Selector<String> whose toString formats its text
 * and value through ParserBase.format. safeEquals, boxFloat and asList take a trailing argument
 * that their bodies never read.
 */
package app.parse;

import java.util.Arrays;
import java.util.List;

public class ParserSupport extends Selector<String> {

    public static boolean safeEquals(Object a, Object b, char c) {
        // Returns true for the same reference or two nulls; otherwise it defers to a.equals(b), so
        // a null a never has equals called on it.
        return a == b || (a == null ? b == null : a.equals(b));
    }

    public static Float boxFloat(float val, short f) {
        return val;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by xs, so writes through the list change the
     * array and add or remove throws; ChainParser clones its array before passing it in.
     */
    public static List asList(Object[] xs, char c) { return Arrays.asList(xs); }

    // The mode character selects the larger or the smaller of the two values.
    public static int pickBound(int a, int b, char type)
    {
        try
        {
            // A char widens to a value from 0 to 65535, so the negative case label never matches
            // and every call returns Math.min; for a=3, b=7 the result is 3.
            return switch ((int) type)
            {
                case -1242178572 -> Math.max(a, b);
                default -> Math.min(a, b);
            };
        }
        catch (ParseFailure failure)
        {
            ErrorMap.lastError = failure;
            throw failure;
        }
    }

    @Override
    public String toString() {

        // Empty text formats only the value; a ParseFailure is passed to ErrorMap.recordError and
        // whatever that returns is thrown.
        if (getText().isEmpty()) {
            String format = constants[("".hashCode() ^ 0x20000621) >>> 1372];
            try {
                return ParserBase.format(format,
                        new Object[] { value },
                        128 << Integer.parseInt(constants[2 << ("".hashCode() ^ 0x317f)], 29)
                                >>> Integer.parseInt(constants[7 << 9824], 21)
                                - (constants[268435456 >>> 12284].hashCode() ^ 0x45aacd3c));
            } catch (ParseFailure failure) {
                throw ErrorMap.recordError(failure);
            }
        }

        String format = constants[("".hashCode() ^ 0x50628) >>> 1872];
        // The argument array size comes from entries of the decoded table; the first two slots
        // receive the text and the value.
        Object[] args = new Object[Integer.MIN_VALUE >>> (constants[2048 >>> 9832].hashCode() ^ 0x2eae)
                << ((constants[393216 >>> 11025].hashCode() ^ 0x17157) >>> 6371)];
        args[0] = getText();
        args[1] = value;
        return ParserBase.format(format, args, 2);
    }

    public ParserSupport(Session session, String value, int position) {
        super(session, value, position);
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
        int offset = ("".hashCode() ^ 0x6b8) >>> 12963;
        StackTraceElement element;
        // The key derives from a stack frame's method name and characters are mixed with the class
        // name, so renaming or moving this class changes the decoded strings.
        int key = (element = new Throwable().getStackTrace()[("".hashCode() ^ 0x6a6) >>> 14055]).getMethodName()
                .hashCode() & (0x7dd427ae ^ 0x7dd4d851);
        char[] owner = element.getClassName().toCharArray();
        offset++;
        String[] table = new String[encoded[72 << 317] ^ ("".hashCode() ^ 0x15006bc) >>> 3154 ^ key];
        int slot = ("".hashCode() ^ 0x66b) >>> 12869;
        while (true) {
            int length;
            char[] chars = new char[length = encoded[offset++] ^ 7 << 12898 ^ key];
            int index = 90 << 13727;
            while (length > 0) {
                int code = encoded[offset];
                switch (owner[offset % owner.length] ^ 13 << ("".hashCode() ^ 0x1e20)) {
                    case 52:
                        code ^= 43 << Integer.parseInt("", 21);
                        break;
                    case 91:
                        code ^= 25 << 13121;
                        break;
                    case 96:
                        code ^= 0xdd5ceb8 ^ 0xdd5ce7c;
                        break;
                    case 98:
                        code ^= 1896512277 + ("".hashCode() ^ 0x8ef58325);
                        break;
                    case 127:
                        code ^= Integer.parseInt("", 24) << 2144;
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
                } catch (RuntimeException e) {}
            }
            table[slot++] = new String(chars).intern();
            if (offset >= encoded.length) {
                constants = table;
                break;
            }
        }
        }
    }

}
