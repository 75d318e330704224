/*
 * A parse node that holds an ordered list of child handlers and runs them in turn. dispatch pushes
 * this node on the scope's stack, calls execute on each child with the same scope in list order,
 * and then pops. toString formats the child list through ParserBase.format, using a string from
 * this class's table.
 */
package app.parse;

import java.util.Iterator;
import java.util.List;

public class GroupNode extends Handler
{
    private static final String[] strings;
    /**
     * Holds the very list passed to the constructor, so later changes made to that list affect
     * what dispatch runs.
     */
    public List<Handler> children;
    
    static {
        // Decodes the string table; the key is taken from the calling frame's class and method name.
        final char[] value = "\u0e89\u0ee4V$\u00ad\u00ef\u008fh5\u00a2\u00ef\u00a6l#\u00b8\u00b3\u0099q1\u00b8\u00fe\u0087`>\u00b8\u00e8\u00d7 #\u00e5\u0efb\u00d8md".toCharArray();
        // value[0] gives the entry count, so entries are read from index 1.
        int offset = 1;
        final StackTraceElement element = new Throwable().getStackTrace()[0];
        final int hashCode = element.getMethodName().hashCode() & 0xFFFF;
        final char[] charArray = element.getClassName().toCharArray();
        final String[] array = new String[value[0] ^ 34 ^ hashCode];
        int n2 = 0;
        while (true) {
            // Each entry is its encoded length followed by that many characters, each XORed by a
            // mask chosen from the class name.
            int length = value[offset++] ^ 81 ^ hashCode;
            final char[] value2 = new char[length];
            int n3 = 0;
            while (length > 0) {
                int n4 = value[offset];
                switch (charArray[offset % charArray.length] ^ 169) {
                    case 135: {
                        n4 ^= 5;
                        break;
                    }
                    case 193: {
                        n4 ^= 80;
                        break;
                    }
                    case 204: {
                        n4 ^= 155;
                        break;
                    }
                    case 211: {
                        n4 ^= 234;
                        break;
                    }
                    case 253: {
                        n4 ^= 204;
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
            // The table is assigned only after the last entry has been decoded.
            if (offset >= value.length) {
                strings = array;
                break;
            }
        }
    }
    
    public GroupNode(final Session session, final int position, final List<Handler> children) throws ParseFailure {
        super(session, position);
        this.children = children;
    }
    
    @Override
    public String toString() {
        try {
            return ParserBase.format(GroupNode.strings[88 << 9437], new Object[] { this.children }, Integer.parseInt(GroupNode.strings[1 << 15104], 28) >>> 16043 << 1218840825 - 1218836440);
        }
        catch (ParseFailure parseFailure) {
            // toString cannot throw the checked ParseFailure, so the failure is passed through
            // ErrorMap.recordError and thrown from there.
            throw ErrorMap.recordError(parseFailure);
        }
    }
    
    @Override
    public void dispatch(final ScopeBase scopeBase, final TypeDescriptor<?> typeDescriptor) throws SyntaxException {
        try {
            // The pop below is reached only if every child runs without throwing.
            scopeBase.stack.push(this);
            final Iterator<Handler> iterator = this.children.iterator();
            while (iterator.hasNext()) {
                // Children run strictly in list order. An empty list simply pushes and pops.
                iterator.next().execute(scopeBase);
            }
            scopeBase.stack.pop();
        }
        catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked exceptions included.
            throw sneakyThrow(t);
        }
    }
    
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
