package app.parse;

/**
 * A handler that yields a typed value once it has run: a literal, a name, or a node built on them.
 */
public abstract class BaseLink extends Handler {
    public BaseLink(Session session, int position) throws ParseFailure {
        super(session, position);
    }

    /**
     * May be null before the handler has run, as it is in NamedLink.
     */
    public abstract Token2<?> getValue();

    public abstract TypeDescriptor<?> resolveTarget();

    public abstract boolean isResolved();
}
