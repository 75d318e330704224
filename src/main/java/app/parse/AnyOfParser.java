/*
 * Parses a base result and then keeps extending it. At each step the parsers are tried in list
 * order from where the result ends, and the first that consumes at least one token is combined
 * with the result through the mapper. The loop restarts from the first parser after each fold and
 * stops when a full pass folds nothing, so the result nests to the left.
 */
package app.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import me.iska.apij.parser.AbstractParser;

/**
 * Parses the base, then, while one of the parsers matches where the result ends, folds that match
 * into the result: the result becomes mapper(new Pair(result, match)).
 */
public class AnyOfParser extends ParserBase {

    public AbstractParser base;

    public List<AbstractParser> parsers;

    public Function<Pair<?, ?>, Selector<?>> mapper;

    public AnyOfParser(AbstractParser base, List<AbstractParser> parsers, Function<Pair<?, ?>, Selector<?>> mapper) {
        this.base = base;
        // The list is copied, so later changes to the caller's list don't alter this parser.
        this.parsers = new ArrayList<>(parsers);
        this.mapper = mapper;
    }

    public AnyOfParser(AbstractParser base, AbstractParser[] parsers, Function<Pair<?, ?>, Selector<?>> mapper) {
        this(base, ParserSupport.asList(parsers.clone(), (char) 3), mapper);
    }

    @Override
    public Selector<?> doParse(Session session, int position) {
        return memoized(session, position, () -> {
            // If the base fails, folded starts false and the null result is returned as is.
            Selector<?> result = this.base.doParse(session, position);
            boolean folded = result != null;
            while (folded) {
                folded = false;
                for (AbstractParser parser : this.parsers) {
                    Selector<?> match = parser.doParse(session, result.getIndex());
                    // an empty match would fold forever
                    if (match != null && match.getIndex() > result.getIndex()) {
                        // With plus-number on "1 + 2 + 3 4", the result ends at 1, then 3, then 5,
                        // where the plus fails at "4". The mapper runs twice, and the outer
                        // result's first part is the earlier fold.
                        result = this.mapper.apply(new Pair(result, match));
                        folded = true;
                        break;
                    }
                }
            }
            return result;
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
        AnyOfParser that = (AnyOfParser) obj;
        return this.base.equals(that.base) && this.parsers.equals(that.parsers) && this.mapper.equals(that.mapper);
    }

    @Override
    public int hashCode() {
        return Hashing.hash(new Object[]{this.base, this.parsers, this.mapper}, (char) 3);
    }
}
