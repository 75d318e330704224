package app.parse;

/**
 * The node that ParserSet's rule folds a result and a following match into.
 */
public class SourceReader extends PairSelector {
    /**
     * Passes the pair straight to PairSelector and adds no state.
     */
    public SourceReader(Pair<?, ?> pair) {
        super(pair);
    }
}
