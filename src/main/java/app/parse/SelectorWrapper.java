package app.parse;

/**
 * The node that ParserSetup's, ParserHolder2's and ParserHub's rules build from their parse: it holds
 * the parse, in which the rule's parts are found by their labels.
 */
public class SelectorWrapper extends Selector<Selector<?>> {
    public SelectorWrapper(Selector<?> selector) {
        // Parent and index come from the wrapped parse, so the wrapper ends where that parse
        // ended.
        super(selector.getParent(), selector, selector.getIndex());
    }
}
