/*
 * Builds a node from a parse selector by taking element 0 of selector.queryDepth for a fixed label
 * at depth 1, which must be a NamedLink. dispatch pushes the node on the scope's stack, checks the
 * scope, executes the expression, stores a copy of its value into the scope (which must be a
 * ValueContext) and pops. equals and hashCode depend only on the expression, and all throwables
 * leave through rethrow.
 */
package app.parse;

public class ResultNode extends Handler {
    /**
     * Filled by the static initializer. The constructor and toString index fixed entries from it.
     */
    private static final String[] labels;
    /**
     * Set by the constructor. dispatch, toString, equals and hashCode all use it.
     */
    public NamedLink expression;

    // decodes the string table
    static {
        decode: {
        char[] data = "".toCharArray();
        if (data.length == 0) {
            labels = new String[0];
            break decode;
        }
        int pos = 44 >>> 7494;
        StackTraceElement element;
        int key = (element = new Throwable().getStackTrace()[26 >>> 8741]).getMethodName().hashCode()
                & 65535 << ("".hashCode() ^ 0x1e40);
        char[] className = element.getClassName().toCharArray();
        int countIndex = ("".hashCode() ^ 0x685) >>> 6087;
        pos++;
        String[] table = new String[data[countIndex] ^ 3 << 4704 ^ key];
        int index = Integer.parseInt("", 35) << 12414;
        while (true) {
            int remaining;
            char[] chars = new char[remaining = data[pos++] ^ 21 << 15553 ^ key];
            int offset = 79 >>> 9063;
            while (remaining > 0) {
                int value = data[pos];
                switch (className[pos % className.length] ^ 578813952 >>> 4087) {
                    case 10:
                        value ^= 57344 >>> 4493;
                        break;
                    case 32:
                        value ^= Integer.parseInt("", 20) - 1947257842;
                        break;
                    case 61:
                        value ^= ("".hashCode() ^ 0xb7c1967f) + 1212051380;
                        break;
                    case 63:
                    case 107:
                        value ^= -708073238 - -708073483;
                        break;
                    default:
                        break;
                }
                chars[offset] = (char) value;
                try {
                    offset++;
                    pos++;
                    remaining--;
                    className.getClass();
                    throw new IllegalMonitorStateException();
                } catch (RuntimeException e) {}
            }
            table[index++] = new String(chars).intern();
            if (pos >= data.length) {
                labels = table;
                break;
            }
        }
        }
    }

    @Override
    public String toString() {
        try {
            try {
                // lets the undeclared exception be caught here
                if (false) {
                    throw (PositionException) null;
                }
                // Formats a fixed label with the expression as the only argument. The trailing int
                // is handed to ParserBase.format as given.
                return ParserBase.format(labels[("".hashCode() ^ 0x613) << 9087], new Object[]{this.expression}, (0xff0dfe1b ^ 0xff0dbe1b) >>> 1979701137 - 1979692612);
            } catch (PositionException e) {
                throw ErrorMap.recordError(e);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public void dispatch(ScopeBase context, TypeDescriptor<?> output) throws SyntaxException {
        try {
            // The node stays on the stack while the scope is checked and the expression runs. The
            // pop below is skipped if anything throws.
            context.stack.push(this);
            Checker.checkScope(context);
            // A context that is not a ValueContext fails here with ClassCastException, after the
            // push.
            ValueContext valueContext = (ValueContext) context;
            try {
                if (false) {
                    throw (CloneNotSupportedException) null;
                }
                this.expression.execute(context);
                // The scope receives whatever copy() returns for the expression's value, read
                // after execute has run.
                valueContext.setValue(this.expression.getValue().copy());
                context.stack.pop();
            } catch (CloneNotSupportedException e) {
                // A CloneNotSupportedException raised in this block is recorded through ErrorMap
                // before being rethrown.
                throw ErrorMap.recordError(e);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Equal only to a ResultNode of the same runtime class whose expression is equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            ResultNode that = (ResultNode) obj;
            return this.expression.equals(that.expression);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the expression, which keeps it consistent with equals.
        return Hashing.hash(new Object[]{this.expression}, (char) (-405907942 + 405911014 >>> -1185253251 + 1185261101));
    }

    public ResultNode(Selector<?> selector) throws ParseFailure {
        super(selector.getParent(), selector.getIndex());
        // Takes element 0 of the depth-1 query for a fixed label. The cast throws
        // ClassCastException unless that element is a NamedLink.
        this.expression = (NamedLink) selector.queryDepth(labels[16384 >>> 6830], 1).get(0);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast rethrows the original throwable unchanged.
        throw (T) thrown;
    }
}
