/*
 * Runs two parsers in turn, the second from where the first stopped, and succeeds only if both do.
 * The result holds both sub-results as a Pair and ends where the second ends.
 */
package app.parse;

import me.iska.apij.parser.AbstractParser;

/**
 * A sequence of two parsers: the second starts where the first ends, and the value is a Pair of both
 * results.
 */
public class ParseStep extends ParserBase {

    public AbstractParser first;

    public AbstractParser second;

    public ParseStep(AbstractParser first, AbstractParser second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public Selector<?> doParse(Session session, int position) {
        return memoized(session, position, () -> {
            Selector<?> left = this.first.doParse(session, position);
            // On "1 + 22" with number then plus-number, the first part ends at 1 and the second
            // runs from 1 to 3, so the whole ends at 3. A failure in either part gives null.
            Selector<?> right = left == null ? null : this.second.doParse(session, left.getIndex());
            return right == null ? null : new Selector<>(session, new Pair(left, right), right.getIndex());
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
        ParseStep that = (ParseStep) obj;
        return this.first.equals(that.first) && this.second.equals(that.second);
    }

    @Override
    public int hashCode() {
        return Hashing.hash(new Object[]{this.first, this.second}, (char) 3);
    }
}
