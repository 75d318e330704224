package app.parse;

import me.iska.apij.parser.AbstractParser;

/**
 * Repeats a parser, zero or more times, until the stop parser matches (the stop is not consumed).
 * Without a stop, or when the stop is optional, the repetition also ends where the parser no longer
 * matches; a required stop that is not found gives no match. The value is an ExprList of the matches.
 */
public class CombinedParser extends ParserBase {

    public AbstractParser parser;

    public AbstractParser stop;

    public boolean optional;

    public CombinedParser(AbstractParser parser, AbstractParser stop, boolean optional) {
        this.parser = parser;
        this.stop = stop;
        this.optional = optional;
    }

    @Override
    public Selector<?> doParse(Session session, int position) {
        return memoized(session, position, () -> {
            ExprList matches = new ExprList();
            int index = position;
            boolean stopped;
            // The stop is tested before every repetition, the first included, and index never
            // moves past it, so the stop is not consumed.
            while (!(stopped = this.stop != null && this.stop.doParse(session, index) != null)) {
                Selector<?> match = this.parser.doParse(session, index);
                // an empty match would repeat forever
                if (match == null || match.getIndex() == index) {
                    break;
                }
                matches.add(match);
                index = match.getIndex();
            }
            // With items "a a ;" and stop ";", the value is ExprList [a, a] ending before ";". If
            // the stop is found at once, the value is an empty list at position. A required stop
            // that never matches gives null.
            return stopped || this.optional ? new Selector<>(session, matches, index) : null;
        });
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        CombinedParser that = (CombinedParser) obj;
        // safeEquals is used because stop may be null.
        return this.parser.equals(that.parser) && ParserSupport.safeEquals(this.stop, that.stop, '\0')
                && this.optional == that.optional;
    }

    @Override
    public int hashCode() {
        return Hashing.hash(new Object[]{this.parser, this.stop, this.optional}, (char) 3);
    }
}
