/*
 * A parse node that evaluates an inner link and then looks up a named member on that link's value.
 * The constructor takes the name and the inner link from a Selector. dispatch pushes this node on
 * the scope's stack, dispatches the inner link, stores the member found under name in result, and
 * pops. getValue, isResolved and resolveTarget all read result, so they report nothing until a
 * dispatch has completed.
 */
package app.parse;

public class CallNode extends BaseLink
{
    /**
     * Table of interned strings, filled once by the static initializer and indexed by constant
     * expressions in the methods below.
     */
    private static final String[] strings;
    /**
     * Member found by the last dispatch. It is null before dispatch runs and stays null if the
     * lookup itself returned null.
     */
    public Token2<?> result;
    public String name;
    public BaseLink inner;
    
    @Override
    public void dispatch(final ScopeBase scopeBase, final TypeDescriptor<?> typeDescriptor) throws SyntaxException {
        try {
            // Pushed before the inner link runs, so nested dispatches see this node on the stack.
            // The matching pop is reached only when nothing below throws.
            scopeBase.stack.push(this);
            this.inner.dispatch(scopeBase, typeDescriptor);
            // Depends on the inner dispatch just above having set the inner link's value, so these
            // two steps must stay in this order.
            this.result = this.inner.getValue().getMember(this.name, null);
            scopeBase.stack.pop();
        }
        catch (Throwable t) {
            // Any throwable, checked or not, is rethrown as it is, so callers see the original
            // SyntaxException or error rather than a wrapper.
            throw sneakyThrow(t);
        }
    }
    
    @Override
    public TypeDescriptor<?> resolveTarget() {
        try {
            // Returns null while unresolved, the same answer as for a resolved member with no
            // descriptor.
            return (this.result != null) ? this.result.getDescriptor() : null;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public CallNode(final Selector<?> selector) throws ParseFailure {
        super(selector.getParent(), selector.getIndex());
        // Only the first result of the query is used, and its value is taken as the member name.
        this.name = (String)selector.query(CallNode.strings[65536 >>> 878], 1, 1 << 7776 << (11297 << (CallNode.strings[3 << 5664].hashCode() ^ 0x3EBA))).get(0).getValue();
        this.inner = (BaseLink)selector.query(CallNode.strings[1 << Integer.parseInt("3pn", 31)], 1, 128 << 3586 >>> (0xD4B7DE99 ^ 0xD4B7DB51)).get(0);
    }
    
    @Override
    public Token2<?> getValue() {
        return this.result;
    }
    
    @Override
    public boolean isResolved() {
        return this.result != null;
    }
    
    @Override
    public String toString() {
        try {
            // With empty source text, only the inner link is formatted. Otherwise the text and the
            // inner link are formatted together, each case with its own format string.
            return this.getText().isEmpty() ? ParserBase.format(CallNode.strings[20480 >>> 4940], new Object[] { this.inner }, (Integer.parseInt(CallNode.strings[1 << 8736], 31) ^ 0x93D92761) >>> (233308160 >>> 7951)) : ParserBase.format(CallNode.strings[90 >>> 10503], new Object[] { this.getText(), this.inner }, 131072 >>> 14531 >>> -285935286 + 285942851);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * The RuntimeException return type lets callers write "throw sneakyThrow(t)". The unchecked
     * cast lets a checked throwable leave without being declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    static {
        // Decodes the string table; the key is taken from the calling frame's class and method name.
        final char[] value = "\u0eef\u0ec7\u00d59\u00a5qu\u00e8\u0012\u00abdu\u00f9$\u00a0}h\u00f2\u007f\u00a7u`\u00a1u\u00f6g%\u00b0w\u00b6lw\u00ee2\u00a0gn\u00f39\u00ee1t\u00b5\u0ee6\u00fe&6\u00fe>\u00bdrs\u0ee3;\u00bcsn\u00ff6\u00bfKq\u00fd;\u00a6q\u0eec\u00abf\u0ee8}i\u00ea2\u00a1`\u0ef1\u00d59\u00a5qu\u00e8\u0012\u00abdu\u00f9$\u00a0}h\u00f2\u007f\u00b6lw\u00ee2\u00a0gn\u00f39\u00ee1t\u00b5".toCharArray();
        // value[0] gives the number of entries, so reading starts at index 1.
        int offset = 1;
        // Frame 0 is this static initializer, so the key comes from this class's name and the
        // initializer's method name.
        final StackTraceElement element = new Throwable().getStackTrace()[0];
        final int hashCode = element.getMethodName().hashCode() & 0xFFFF;
        final char[] charArray = element.getClassName().toCharArray();
        final String[] array = new String[value[0] ^ 64 ^ hashCode];
        int n2 = 0;
        while (true) {
            // Each entry starts with its encoded length, followed by that many encoded characters.
            int length = value[offset++] ^ 71 ^ hashCode;
            final char[] value2 = new char[length];
            int n3 = 0;
            while (length > 0) {
                int n4 = value[offset];
                // Each character is XORed with a mask chosen by the class-name character at the
                // same offset. When no case matches, the character is left unchanged.
                switch (charArray[offset % charArray.length] ^ 193) {
                    case 149: {
                        n4 ^= 211;
                        break;
                    }
                    case 164: {
                        n4 ^= 20;
                        break;
                    }
                    case 171: {
                        n4 ^= 87;
                        break;
                    }
                    case 187: {
                        n4 ^= 7;
                        break;
                    }
                    case 239: {
                        n4 ^= 156;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                value2[n3] = (char)n4;
                n3++;
                offset++;
                length--;
            }
            array[n2++] = new String(value2).intern();
            // The table is published only once all the data has been read.
            if (offset >= value.length) {
                strings = array;
                break;
            }
        }
    }
}
