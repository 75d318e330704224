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
        session.instances.push(this, position);
        Selector<?> result = session.getParser(position, this);
        if (session.hasParser(position, this)) {
            session.instances.pop(result != null, true, result);
            return result;
        }
        result = null;
        Selector<?> left = this.first.doParse(session, position);
        if (left != null) {
            Selector<?> right = this.second.doParse(session, left.getIndex());
            if (right != null) {
                result = new Selector<>(session, new Pair(left, right), right.getIndex());
            }
        }
        session.putParser(position, this, result);
        session.instances.unwind(result != null, result);
        return result;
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
