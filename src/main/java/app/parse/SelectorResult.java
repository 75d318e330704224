package app.parse;

/**
 * The node that ParserLinker's rule builds from its parse.
 */
public class SelectorResult extends SelectorWrapper {
    /**
     * Adds nothing to SelectorWrapper; only its type tells it apart.
     */
    public SelectorResult(Selector<?> selector) {
        super(selector);
    }
}
