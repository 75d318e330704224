/*
 * Parses and runs a repeat-while construct. The constructor takes a boolean test link and a body
 * group from a selector, and dispatch runs the body while the test holds. The parser sits on the
 * context stack while its loop runs. equals and hashCode both use only test and body, and toString
 * formats the two through a pattern from the string table that the static initializer fills.
 */
package app.parse;

public class RepeatParser extends Handler {
    private static final String[] strings;
    /**
     * Condition link; its type is checked against BOOLEAN at parse time when already resolved, and
     * again on every pass.
     */
    public BaseLink test;
    /**
     * Block dispatched on each pass where the test is true.
     */
    public GroupNode body;

    /**
     * Each pass dispatches the test as BOOLEAN before reading its value and runs the body only
     * when the value is true; the body receives the caller's kind.
     */
    @Override
    public void dispatch(ScopeBase context, TypeDescriptor<?> kind) throws SyntaxException {
        try {
            try {
                // The matching pop is reached only when the loop finishes without throwing.
                context.stack.push(this);
            } catch (IllegalMonitorStateException e) {
                // The exception is stored in ErrorMap.lastError before it goes on up.
                ErrorMap.lastError = e;
                throw e;
            }
            do {
                try {
                    test.dispatch(context, Kind.BOOLEAN);
                    // Checker.check verifies that the test resolved to BOOLEAN before its value is
                    // cast.
                    Checker.check(Kind.BOOLEAN, test.getValue().resolveTarget());
                    if ((Boolean) test.getValue().evaluate()) {
                        body.dispatch(context, kind);
                    }
                } catch (IllegalMonitorStateException e) {
                    ErrorMap.lastError = e;
                    throw e;
                }
            } while ((Boolean) test.getValue().evaluate());
            context.stack.pop();
        } catch (Throwable undeclared) {
            // Checked or not, throwables propagate unchanged through rethrow.
            throw rethrow(undeclared);
        }
    }

    /**
     * The test is the first match from queryDepth at depth 1. It is rejected only when its type is
     * resolved and is not BOOLEAN, so an unresolved test passes here and is checked again at
     * dispatch. The body is the first match from query.
     */
    public RepeatParser(Selector<?> selector) throws ParseFailure {
        super(selector.getParent(), selector.getIndex());
        test = (BaseLink) selector.queryDepth(strings[13 << 15744], 1).get(0);
        if (test.resolveTarget() != null && !test.resolveTarget().equals(Kind.BOOLEAN)) {
            // The failure carries the test's index as its position.
            throw new ParseFailure(strings[Integer.parseInt("", 26) << 9216], test.getIndex());
        }
        body = (GroupNode) selector.query(strings[20971520 >>> 15318], 1,
                12288 << (strings[7 << 10432].hashCode() ^ 0x2909) >>> -694166983 + 694177916).get(0);
    }

    /**
     * Built from test and body through Hashing.hash, which calls Objects.hash, so it uses the same
     * fields equals compares.
     */
    @Override
    public int hashCode() {
        Object[] values = new Object[2];
        values[0] = test;
        values[1] = body;
        return Hashing.hash(values,
                (char) 3);
    }

    @Override
    public String toString() {
        // Formats test and then body into the pattern taken from the table.
        String pattern = strings[102 >>> 1127];
        Object[] values = new Object[(strings[9 << 7488].hashCode() ^ 0x680) << 11456
                << (1505 << Integer.parseInt(strings[65536 >>> 11022], 20))];
        values[0] = test;
        values[1] = body;
        return ParserBase.format(pattern, values,
                1 << 6656 << Integer.parseInt(strings[1073741824 >>> 59], 33)
                + (strings[1 << ("".hashCode() ^ 0x14c1)].hashCode() ^ 0x9c30d30b));
    }

    @Override
    public boolean equals(Object other) {
        // Requires exactly the same class, so a subclass instance never equals a RepeatParser;
        // test and body are compared with their own equals.
        if (this == other) {
            return true;
        }
        if (other != null && getClass() == other.getClass()) {
            RepeatParser that = (RepeatParser) other;
            if (test.equals(that.test) && body.equals(that.body)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decodes the string table.
    static {
        // Same decoding scheme as ParserLinker's table, but with its own key cases and a catch of
        // Throwable around the advance step.
        decode: {
        char[] encoded = ""
                .toCharArray();
        if (encoded.length == 0) {
            strings = new String[0];
            break decode;
        }
        int pos = 43 >>> ("".hashCode() ^ 0xd5f);
        StackTraceElement element;
        int seed = (element = new Throwable().getStackTrace()[99 >>> 12423]).getMethodName().hashCode()
                & 262140 >>> 258;
        char[] classChars = element.getClassName().toCharArray();
        pos++;
        String[] decoded = new String[encoded[82 >>> 11591] ^ Integer.parseInt("", 23) >>> 15958 ^ seed];
        int slot = 37 >>> 6982;
        while (true) {
            int length;
            char[] chars = new char[length = encoded[pos++] ^ 1114112 >>> 15823 ^ seed];
            int index = ("".hashCode() ^ 0x616) >>> 15911;
            while (length > 0) {
                int value = encoded[pos];
                switch (classChars[pos % classChars.length] ^ -934018186 - -934018394) {
                    case 156:
                        value ^= ("".hashCode() ^ 0x320006c2) >>> ("".hashCode() ^ 0x15c0);
                        break;
                    case 168:
                        value ^= 77 << ("".hashCode() ^ 0x2862);
                        break;
                    case 170:
                        value ^= Integer.parseInt("", 27) ^ 0xcb955d0f;
                        break;
                    case 181:
                        value ^= 86 << 4513;
                        break;
                    case 254:
                        value ^= 34 << 8993;
                        break;
                    default:
                        break;
                }
                chars[index] = (char) value;
                try {
                    index++;
                    pos++;
                    length--;
                    classChars.getClass();
                    throw new IllegalMonitorStateException();
                } catch (Throwable ignored) {}
            }
            decoded[slot++] = new String(chars).intern();
            if (pos >= encoded.length) {
                break;
            }
        }
        strings = decoded;
        }
    }
}
