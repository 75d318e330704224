package app.parse;

import java.util.List;

/**
 * The node that ParserLinks' rule builds from its parse; NodeWrapper runs it.
 */
public class Node extends Handler {
    public Selector<?> source;

    public Node(Selector<?> selector) throws ParseFailure {
        super(selector.getParent(), selector.getIndex());
        this.source = selector;
    }

    // Runs, in order, the handlers among the parts of the parse.
    @Override
    public void dispatch(ScopeBase scope, TypeDescriptor<?> target) throws SyntaxException {
        Object parse = this.source.getValue();
        // Only the two halves of a Pair or the entries of an ExprList are checked. Handlers nested
        // deeper are not reached from here, and any other value runs nothing.
        List<?> parts = parse instanceof Pair ? List.of(((Pair<?, ?>) parse).getFirst(), ((Pair<?, ?>) parse).getSecond())
                : parse instanceof ExprList ? (ExprList) parse : List.of();
        for (Object part : parts) {
            if (part instanceof Handler) {
                ((Handler) part).execute(scope);
            }
        }
    }
}
