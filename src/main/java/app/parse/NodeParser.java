/*
 * Matches exactly one token whose type equals the given PatternToken, returning that token and the
 * next index.
 */
package app.parse;

/**
 * The leaf parser: matches one token of the given type at the position.
 */
public class NodeParser extends ParserBase {

    public PatternToken type;

    public NodeParser(PatternToken type) {
        this.type = type;
    }

    @Override
    public Selector<?> doParse(Session session, int position) {
        // Past the end of the tokens, or on another type, this gives null. A match at position 2
        // ends at 3, so each leaf consumes one token.
        return memoized(session, position, () -> position < session.getItemCount()
                && session.getItem(position).getType().equals(this.type)
                ? new Selector<>(session, session.getItem(position), position + 1) : null);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        return this.type.equals(((NodeParser) obj).type);
    }

    @Override
    public int hashCode() {
        return Hashing.hash(new Object[]{this.type}, (char) 3);
    }
}
