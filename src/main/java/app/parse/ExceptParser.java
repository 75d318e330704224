/*
 * Guards a parser with a negative check: the excluded parser is tried first at the same position,
 * and only if it fails is the parser run and its result returned.
 */
package app.parse;

import me.iska.apij.parser.AbstractParser;

/**
 * Matches what the parser matches, unless the excluded parser matches at the same position.
 */
public class ExceptParser extends ParserBase {

    public AbstractParser parser;

    public AbstractParser excluded;

    public ExceptParser(AbstractParser parser, AbstractParser excluded) {
        this.parser = parser;
        this.excluded = excluded;
    }

    @Override
    public Selector<?> doParse(Session session, int position) {
        // Only whether the excluded parser matches counts, not how far it reaches. With excluded
        // matching "1", the token "1" gives null while "2" is matched normally.
        return memoized(session, position,
                () -> this.excluded.doParse(session, position) == null ? this.parser.doParse(session, position) : null);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        ExceptParser that = (ExceptParser) obj;
        return this.parser.equals(that.parser) && this.excluded.equals(that.excluded);
    }

    @Override
    public int hashCode() {
        return Hashing.hash(new Object[]{this.parser, this.excluded}, (char) 3);
    }
}
