package app.parse;

/**
 * The node that ParserBuilder's rule folds a result and a following match into: it holds the Pair and
 * ends where the match ends.
 */
public class PairSelector extends Selector<Pair<?, ?>> {
    public PairSelector(Pair<?, ?> pair) {
        // The session and the end index both come from the second part; where the first part ends
        // is not used.
        super(pair.getSecond().getParent(), pair, pair.getSecond().getIndex());
    }
}
