/*
 * Runs a fixed sequence of parsers from one input position and merges their results with a shared
 * combiner, storing each outcome in the session. The first parser and the rest list are folded
 * into one parser through sequenceMapped. An optional extra second step may follow, parsed where
 * the folded result ends. Every doParse call pushes this parser and position onto
 * session.instances, and each path then either pops or unwinds that entry.
 */
package app.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import me.iska.apij.parser.AbstractParser;

public class ChainParser extends ParserBase {

    public AbstractParser first;


    /**
     * Clones the array before wrapping it, so the list view from ParserSupport.asList is not
     * backed by the caller's array.
     */
    public ChainParser(AbstractParser first, AbstractParser[] parsers, Function<Pair<?, ?>, Selector<?>> combiner) {
        this(first, ParserSupport.asList(parsers.clone(),
                (char) 3), combiner);
    }

    public ChainParser(AbstractParser first, List<AbstractParser> rest, Function<Pair<?, ?>, Selector<?>> combiner) {
        this.first = first;
        // Copies the list, so later changes to the caller's list do not alter this chain.
        this.rest = new ArrayList<>(rest);
        this.combiner = combiner;
    }

    public ChainParser(AbstractParser first, AbstractParser second, Function<Pair<?, ?>, Selector<?>> combiner, boolean optional) {
        // Starts with an empty rest list, so the fold in doParse reduces to first alone and the
        // only extra step is second.
        this(first, new ArrayList<>(), combiner);
        this.second = second;
        this.optional = optional;
    }

    public List<AbstractParser> rest;

    // One step of the fold: the parser after first, and whether the step may end after first.
    public AbstractParser second;

    public boolean optional;



    public Function<Pair<?, ?>, Selector<?>> combiner;

    private static final String[] constants;

    // Decodes the string table.
    static {
        decode: {
        char[] encoded = "".toCharArray();
        if (encoded.length == 0) {
            constants = new String[0];
            break decode;
        }
        int offset = 82 << 10815;
        StackTraceElement element;
        // The key comes from the method name of a stack frame, and each character is mixed with
        // the owning class name, so renaming or moving this class changes every decoded string.
        int key = (element = new Throwable().getStackTrace()[("".hashCode() ^ 0x670) >>> 6470]).getMethodName()
                .hashCode() & 65535 << 15040;
        char[] owner = element.getClassName().toCharArray();
        int countIndex = Integer.parseInt("", 26) << ("".hashCode() ^ 0x1dc4);
        offset++;
        String[] table = new String[encoded[countIndex] ^ 1515855135 - ("".hashCode() ^ 0x5a5a1a38) ^ key];
        int slot = 16 << 6140;
        while (true) {
            int length;
            char[] chars = new char[length = encoded[offset++] ^ 139 << 1088 ^ key];
            int index = 62 >>> 3046;
            while (length > 0) {
                int code = encoded[offset];
                switch (owner[offset % owner.length] ^ 745472 >>> 13356) {
                    case 146:
                        code ^= ("".hashCode() ^ 0x355ebe7e) - 895399982;
                        break;
                    case 152:
                        code ^= 21 << ("".hashCode() ^ 0x1558);
                        break;
                    case 204:
                        code ^= 0x1b5ad375 ^ 0x1b5ad3bd;
                        break;
                    case 211:
                        code ^= 127 << 11200;
                        break;
                    case 247:
                        code ^= 7 << 8928;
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





    @Override
    public Selector<?> doParse(Session session, int position) {

        Selector<?> result;

        Selector<?> cachedResult;
        boolean known;

        try {
            session.instances.push(this, position);

            cachedResult = session.getParser(position, this);

            known = session.hasParser(position, this);
        } catch (ParseFailure e) {
            // Stores the failure in the shared static ErrorMap.lastError, overwriting any earlier
            // one, then rethrows it unchanged.
            ErrorMap.lastError = e;
            throw e;
        }

        // Already known at this position: pop the lock and return the stored result.
        if (known) {
            session.instances.pop(true, true, cachedResult);
            return cachedResult;
        }

        AbstractParser parser = this.first;

        // Folds left: with rest [b, c] the parser becomes first.sequenceMapped(b, ...), and that
        // result then gets .sequenceMapped(c, ...). The fold is rebuilt on each call that is not
        // already known.
        for (AbstractParser next : this.rest)
            parser = parser.sequenceMapped(next, this.combiner, false);

        result = parser.doParse(session, position);

        // The second step starts at the index where the chain's match ended. On success both
        // results go to the combiner. On failure the chain's result survives only when optional is
        // true, otherwise the parse yields null.
        if (result != null && this.second != null) {
            Selector<?> next = this.second.doParse(session, result.getIndex());
            if (next != null)
                result = this.combiner.apply(new Pair(result, next));
            else if (!this.optional)
                result = null;
        }

        // Stores the outcome for this position, null included, before unwinding the instance
        // stack.
        session.putParser(position, this, result);

        try {
            session.instances.unwind(result != null, result);
        } catch (ParseFailure e) {
            ErrorMap.lastError = e;
            throw e;
        }

        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        ChainParser that = ((ChainParser) obj);

        // Two chains are equal only when all five parts match; second may be null on either side,
        // so it is compared null-safely.
        return this.first.equals(that.first) &&
                this.combiner.equals(that.combiner) &&
                this.rest.equals(that.rest) &&
                ParserSupport.safeEquals(this.second, that.second, '\0') &&
                this.optional == that.optional;
    }


    public int hashCode() {
        // Hashes only first, combiner and rest, so chains that differ only in second or optional
        // still hash alike, which stays consistent with equals.
        Object[] values = new Object[3];
        values[0] = this.first;
        values[1] = this.combiner;
        values[2] = this.rest;
        return Hashing.hash(values,
                (char) 3);
    }

}
