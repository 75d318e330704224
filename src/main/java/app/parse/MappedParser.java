/*
 * Wraps one parser and transforms its successful result with a mapper function, storing the
 * transformed outcome in the session by position. doParse first pushes itself and the position
 * onto session.instances. It then pops when the session already knows this parser at that
 * position, and otherwise parses, stores and unwinds. Failures thrown by the session calls are
 * saved in ErrorMap.lastError before being rethrown.
 */
package app.parse;

import java.util.function.Function;

import me.iska.apij.parser.AbstractParser;

public class MappedParser extends AbstractParser {

    /**
     * Receives the inner parser's result only when that result is non-null.
     */
    public Function<Selector<?>, Selector<?>> mapper;

    public AbstractParser parser;

    private static final String[] constants;

    // Decodes the string table.
    static {
        decode: {
        char[] encoded = "".toCharArray();
        if (encoded.length == 0) {
            constants = new String[0];
            break decode;
        }
        int offset = 82 << 5087;
        StackTraceElement element;
        // The key derives from a stack frame's method name and characters are mixed with the class
        // name, so the table depends on this class keeping its name and package.
        int key = (element = new Throwable().getStackTrace()[8 << 1853]).getMethodName().hashCode() & 33553920 >>> 14697;
        char[] owner = element.getClassName().toCharArray();
        offset++;
        String[] table = new String[encoded[66 >>> 6855] ^ -1506603751 + 1506603948 ^ key];
        int slot = Integer.parseInt("", 23) >>> Integer.parseInt("", 25);
        while (true) {
            int length;
            char[] chars = new char[length = encoded[offset++] ^ 138 >>> 2657 ^ key];
            int index = 121 >>> Integer.parseInt("", 20);
            while (length > 0) {
                int code = encoded[offset];
                switch (owner[offset % owner.length] ^ 1654784 >>> 4813) {
                    case 175:
                        code ^= 59 << 4544;
                        break;
                    case 176:
                        code ^= 21 << 2530;
                        break;
                    case 178:
                        code ^= 388 >>> 2562;
                        break;
                    case 228:
                        code ^= 1157465965 - 1157465746;
                        break;
                    case 238:
                        code ^= 0x77acfdac ^ ("".hashCode() ^ 0x77acfbec);
                        break;
                    default:
                        break;
                }
                chars[index] = (char) code;
                index++;
                offset++;
                length--;
                try {
                    throw new IllegalMonitorStateException();
                } catch (RuntimeException e) {}
            }
            // Entries are interned and filled in order until offset passes the last encoded
            // character.
            table[slot++] = new String(chars).intern();
            if (offset >= encoded.length) {
                constants = table;
                break;
            }
        }
        }
    }


    public MappedParser(AbstractParser parser, Function<Selector<?>, Selector<?>> mapper) {
        this.parser = parser;
        this.mapper = mapper;
    }


    public int hashCode() {
        Object[] values = new Object[2];
        values[0] = this.parser;
        values[1] = this.mapper;
        // Hash and equals both use exactly parser and mapper, so they agree. A mapper whose class
        // does not define equals compares by identity, so two wrappers over equal parsers are
        // equal only when they share the same mapper object.
        return Hashing.hash(values, (char) 3);
    }


    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        MappedParser that = ((MappedParser) obj);

        return this.parser.equals(that.parser) &&
                this.mapper.equals(that.mapper);
    }


    public Selector<?> doParse(Session session, int position) {

        Selector<?> result;

        try {
            session.instances.push(this, position);

            result = session.getParser(position, this);
        } catch (ParseFailure e) {
            ErrorMap.lastError = e;
            throw e;
        }

        // Already known at this position: pop the lock and return the stored result.
        if (session.hasParser(position, this)) {
            session.instances.pop(true, true, result);
            return result;
        }

        // The inner parser runs at the same position, and its result is what the mapper sees.
        result = this.parser.doParse(session, position);

        // A null result means failure and skips the mapper, so the mapper never receives null.
        if (result != null)
            result = this.mapper.apply(result);

        // The mapped value is what gets stored, so a later known hit returns it without calling
        // the mapper again.
        session.putParser(position, this, result);

        try {
            session.instances.unwind(result != null, result);
        } catch (ParseFailure e) {
            ErrorMap.lastError = e;
            throw e;
        }

        return result;
    }
}
