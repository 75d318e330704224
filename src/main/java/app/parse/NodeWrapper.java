/*
 * Adapts a Selector that is itself a Node into a Handler. The constructor takes the parent and
 * index from the selector and keeps that same object as a Node, and dispatch hands every call
 * straight to it. A static block fills a private string table once, when the class loads, and
 * toString takes its format pattern from that table.
 */
package app.parse;

public class NodeWrapper extends Handler {
    public Node node;

    private static final String[] strings;

    // Decodes the string table.
    static {
        decode: {
        char[] encoded = ""
                .toCharArray();
        // With an empty encoded array the table stays empty, and the labeled block is left before
        // any stack or key work is done.
        if (encoded.length == 0) {
            strings = new String[0];
            break decode;
        }
        int pos = 89 >>> 135;
        StackTraceElement element;
        // The key comes from the hash of a method name on the current stack trace, so the decoded
        // output depends on where this initializer runs.
        int key = (element = new Throwable().getStackTrace()[96 << 6043]).getMethodName().hashCode() & -65536 >>> 2928;
        char[] className = element.getClassName().toCharArray();
        pos++;
        String[] decoded = new String[encoded[119 >>> 8967] ^ (Integer.parseInt("", 21) ^ 0xf4321d88) ^ key];
        int index = Integer.parseInt("", 21) << Integer.parseInt("", 31);
        while (true) {
            int remaining;
            char[] chars = new char[remaining = encoded[pos++] ^ (0x9706e33 ^ Integer.parseInt("", 32)) ^ key];
            int charIndex = 110 >>> 5575;
            while (remaining > 0) {
                int value = encoded[pos];
                // The extra XOR for each char is chosen by the class-name char at pos modulo the
                // name length, and chars that match no case keep their encoded value.
                switch (className[pos % className.length] ^ -892759383 + 892759586) {
                    case 137:
                        value ^= Integer.parseInt("", 30) << 10626;
                        break;
                    case 174:
                        value ^= 14848 >>> 6889;
                        break;
                    case 177:
                        value ^= 1828716544 >>> ("".hashCode() ^ 0x3983);
                        break;
                    case 229:
                        value ^= "".hashCode() ^ 0x9979f79a ^ 0x9979f140;
                        break;
                    case 239:
                        value ^= Integer.parseInt("", 34) << 4448;
                        break;
                    default:
                        break;
                }
                chars[charIndex] = (char) value;
                charIndex++;
                try {
                    pos++;
                    remaining--;
                    throw new IllegalMonitorStateException();
                } catch (Exception e) {}
            }
            decoded[index++] = new String(chars).intern();
            if (pos >= encoded.length) {
                strings = decoded;
                break;
            }
        }
        }
    }

    public NodeWrapper(Selector<?> selector) throws ParseFailure {
        super(selector.getParent(), selector.getIndex());

        // This casts the very selector passed in, so construction fails with a ClassCastException
        // unless that object is also a Node.
        node = (Node) (selector);
    }

    @Override
    public String toString() {
        String format = strings[13 >>> ("".hashCode() ^ 0x2071)];
        return ParserBase.format(format, new Object[]{node}, 1038574845 - 1036477693 >>> -728495591 + 728497403);
    }

    @Override
    public void dispatch(ScopeBase stack, TypeDescriptor<?> target) throws SyntaxException {
        node.dispatch(stack, target);
    }
}
