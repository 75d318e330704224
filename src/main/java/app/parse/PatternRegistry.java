/*
 * Builds a shared, ordered array of PatternToken rules once, at class initialization. A decoded
 * string table comes first, because the three custom rules take their arguments from it and some
 * array slots are computed from its entries. The primary rule also uses GrammarSpec's base
 * pattern. The custom rules are then placed among the built-in KEYWORD, WORD, SPACE, NUMBER,
 * SYMBOL and STRING tokens, and any failure during the block is rethrown unchanged.
 */
package app.parse;

public class PatternRegistry {
    /**
     * Public, static and writable. It is assigned in the static block, and the same instance is
     * also stored in rules, so replacing this field later does not update the array.
     */
    public static PatternToken tertiaryRule;
    public static PatternToken secondaryRule;
    public static PatternToken primaryRule;
    public static PatternToken[] rules;
    private static final String[] strings;

    static {
        // Wraps the whole initialization so that any Throwable, checked or not, leaves through
        // rethrow; from a static initializer the JVM then reports a non-Error wrapped in
        // ExceptionInInitializerError.
        try {
            // Decodes the string table, keyed by the caller's method and class name
            decode: {
            char[] data = "".toCharArray();
            if (data.length == 0) {
                strings = new String[0];
                break decode;
            }
            int pos = 28 << 8734;
            StackTraceElement element;
            int key = (element = new Throwable().getStackTrace()[78 << 12127]).getMethodName().hashCode()
                    & (0x3b8c43ef ^ Integer.parseInt("", 20));
            char[] className = element.getClassName().toCharArray();
            int countIndex = 9 >>> ("".hashCode() ^ 0x32a1);
            pos++;
            String[] table = new String[data[countIndex] ^ 1203643177 - 1203643048 ^ key];
            int next = 58 << 8479;
            while (true) {
                int length;
                // Each entry is a length character mixed with the key, followed by that many
                // encoded characters.
                char[] chars = new char[length = data[pos++] ^ 38912 >>> 8584 ^ key];
                int out = 96 << 3355;
                while (length > 0) {
                    int c = data[pos];
                    // The mask is chosen from the class-name character at this position; other
                    // characters pass through.
                    switch (className[pos % className.length] ^ Integer.parseInt("", 28) << 9729) {
                        case 4:
                            c ^= Integer.parseInt("", 27) << 16161;
                            break;
                        case 44:
                            c ^= -45865101 - -45865284;
                            break;
                        case 46:
                            c ^= 7 << 5248;
                            break;
                        case 49:
                            c ^= 29 << 4032;
                            break;
                        case 122:
                            c ^= 512 >>> 4581;
                            break;
                        default:
                            break;
                    }
                    chars[out] = (char) c;
                    out++;
                    try {
                        pos++;
                        length--;
                        className.getClass();
                        throw new IllegalMonitorStateException();
                    } catch (Exception e) {}
                }
                // Interned so that equal decoded strings share one instance.
                table[next++] = new String(chars).intern();
                if (pos >= data.length) {
                    break;
                }
            }
            strings = table;

            // Only the first two tokens are guarded. A PatternSyntaxException there goes to
            // ErrorMap.recordError, and whatever that returns is thrown; errors from the third
            // rule fall through to the outer catch.
            try {
                primaryRule = new PatternToken(strings[9 << 3584], GrammarSpec.basePattern.pattern());
                secondaryRule = new PatternToken(strings[5 << Integer.parseInt("", 27)], strings[3 << 3072],
                        strings[83 >>> 7975]);
            } catch (java.util.regex.PatternSyntaxException e) {
                throw ErrorMap.recordError(e);
            }
            tertiaryRule = new PatternToken(strings[1 << Integer.parseInt("", 31)], strings[Integer.parseInt("", 32) << 12482],
                    strings[96 << 15515]);
            // KEYWORD and WORD fill slots 0 and 1. Every other slot index comes from a computed
            // expression, several of which read decoded strings, so the array can only be filled
            // after the table is set.
            PatternToken[] ordered = new PatternToken[18874368 >>> 1301 << -1260731735 + 1260747287];
            ordered[0] = PatternToken.KEYWORD;
            ordered[1] = PatternToken.WORD;
            ordered[1 << 13760 << (0x86cfe4d0 ^ 0x86cfd271)] = tertiaryRule;
            ordered[3072 << (strings[3072 >>> Integer.parseInt("", 24)].hashCode() ^ 0x28ee)
                    >>> Integer.parseInt(strings[("".hashCode() ^ 0x20661) >>> 721], 30) - 789973681] = secondaryRule;
            ordered[16777216 >>> 7031 << -922350892 - -922362701] = PatternToken.SPACE;
            ordered[Integer.parseInt(strings[Integer.parseInt("", 21) << 16096], 22) >>> 14167
                    << 461585988 - 461570660] = primaryRule;
            int numberSlot = 3 << 1888 << -113373890 + 113380867;
            ordered[numberSlot] = PatternToken.NUMBER;
            ordered[28 << 5614 >>> 1355216779 - 1355211195] = PatternToken.SYMBOL;
            ordered[32768 >>> (strings[2 << 385].hashCode() ^ 0x122b) << (0x34260d4c ^ 0x34260fed)] = PatternToken.STRING;
            // Assigned last, after every slot has been written.
            rules = ordered;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Generic erasure lets T stand for any Throwable, so the checked-exception rule is satisfied
     * and the original exception propagates unwrapped. The RuntimeException return type only lets
     * callers write throw rethrow(...), since the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
