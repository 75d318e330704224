/*
 * Builds a link node from a parsed Selector by reading two of its direct children. One child's
 * value names a kind, which becomes a TypeDescriptor, and the other child is itself a BaseLink.
 * Running, resolution and value lookup are all forwarded to that inner link, while resolveTarget
 * reports the kind read at construction.
 */
package app.parse;

public class RuleRef extends BaseLink {
    private static final String[] strings;

    // Decodes the string table.
    static {
        decode: {
        char[] encoded = ""
                .toCharArray();
        if (encoded.length == 0) {
            strings = new String[0];
            break decode;
        }
        int pos = 35 >>> 16166;
        StackTraceElement element;
        // The key is the masked hash of the method name found on a fresh stack trace. Entries are
        // then read as a length char followed by that many chars.
        int key = (element = new Throwable().getStackTrace()[112 >>> 8711]).getMethodName().hashCode()
                & -1433418322 + ("".hashCode() ^ 0x55713d46);
        char[] className = element.getClassName().toCharArray();
        int countIndex = 34 >>> Integer.parseInt("", 20);
        pos++;
        String[] decoded = new String[encoded[countIndex] ^ (0x8f47eca3 ^ 0x8f47ec1c) ^ key];
        int index = 56 >>> 3494;
        while (true) {
            int remaining;
            char[] chars = new char[remaining = encoded[pos++] ^ Integer.parseInt("", 30) << 11712 ^ key];
            int charIndex = 32 << 5243;
            while (remaining > 0) {
                int value = encoded[pos];
                switch (className[pos % className.length] ^ 15 << 14499) {
                    case 2:
                        value ^= 1163264 >>> 12782;
                        break;
                    case 29:
                        value ^= 83 << 8032;
                        break;
                    case 59:
                        value ^= -1732577481 - -1732577728;
                        break;
                    case 86:
                        value ^= 43 << 11392;
                        break;
                    case 92:
                        value ^= 24903680 >>> 5874;
                        break;
                    default:
                        break;
                }
                chars[charIndex] = (char) value;
                try {
                    charIndex++;
                    pos++;
                    remaining--;
                    throw new IllegalMonitorStateException();
                } catch (RuntimeException e) {}
            }
            decoded[index++] = new String(chars).intern();
            if (pos >= encoded.length) {
                strings = decoded;
                break;
            }
        }
        }
    }

    public TypeDescriptor<?> target;
    public BaseLink inner;

    public RuleRef(Selector<?> selector) throws ParseFailure {
        super(selector.getParent(), selector.getIndex());

        // The query looks only one level down and takes the first match. That child's value must
        // be a String, and Kind.fromName maps it to the target.
        target = Kind.fromName((String) selector.queryDepth(strings[("".hashCode() ^ 0x671f) >>> 173], 1).get(0).getValue());
        // The second query's first match must already be a BaseLink, or the cast fails and
        // construction stops.
        inner = (BaseLink) selector.queryDepth(strings[Integer.parseInt("", 30) << ("".hashCode() ^ 0x181f)], 1).get(0);
    }

    @Override
    public void dispatch(ScopeBase stack, TypeDescriptor<?> target) throws SyntaxException {
        // The target parameter shadows the field and is not passed on, so the inner link runs with
        // the stack alone.
        inner.execute(stack);
    }

    @Override
    public boolean isResolved() {
        return inner.isResolved();
    }

    @Override
    public TypeDescriptor<?> resolveTarget() {
        // Returns the kind read in the constructor, not anything taken from the inner link.
        return target;
    }

    @Override
    public Token2 getValue() {
        return inner.getValue();
    }

    @Override
    public String toString() {
        String format = strings[1 << Integer.parseInt("", 21)];
        // The array needs at least two slots, for the kind name and the inner link written below.
        Object[] args = new Object[1 << 10112 << (strings[1 << 5216].hashCode() ^ 0x67799c5) - 108493990];
        args[0] = target.getName();
        args[1] = inner;
        return ParserBase.format(format, args, 268435456 >>> 15499 >>> (907 << (strings[2 << 13921].hashCode() ^ 0x11b)));
    }
}
