package app.parse;

/**
 * The node that ParserPipeline's rule folds a result and a following match into.
 */
public class RootSelector extends PairSelector {
    /**
     * Passes the pair straight to PairSelector and adds no state.
     */
    public RootSelector(Pair<?, ?> pair) {
        super(pair);
    }
}
