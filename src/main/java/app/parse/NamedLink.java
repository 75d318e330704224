/*
 * Holds a name and, when dispatched in a scope, looks it up there and keeps the NamedValue found;
 * its value and type then come from that owner.
 */
package app.parse;

/**
 * A name, resolved to the NamedValue it names in the scope it runs in (or in the scope's parents).
 */
public class NamedLink extends BaseLink {
    public String name;
    /**
     * Null until dispatch finds the name; getValue, resolveTarget and isResolved all read it.
     */
    public NamedValue owner;

    public NamedLink(Session session, int position, String name) throws ParseFailure {
        super(session, position);
        this.name = name;
    }

    public NamedLink(Selector<?> selector) throws ParseFailure {
        // The selector's session and end index become this link's, and its token's text becomes
        // the name.
        this(selector.getParent(), selector.getIndex(), ((Token) selector.getValue()).getText());
    }

    public String getName() {
        return this.name;
    }

    public NamedValue getOwner() {
        return this.owner;
    }

    @Override
    public void dispatch(ScopeBase scope, TypeDescriptor<?> target) throws SyntaxException {
        // Casts to Scope, so any other ScopeBase fails here; a name lookup can't find raises
        // SyntaxException carrying the name.
        this.owner = ((Scope) scope).lookup(this.name);
        if (this.owner == null)
            throw new SyntaxException(this.name);
    }

    @Override
    public Token2<?> getValue() {
        return this.owner == null ? null : this.owner.getValue();
    }

    @Override
    public TypeDescriptor<?> resolveTarget() {
        return getValue() == null ? null : getValue().getDescriptor();
    }

    @Override
    public boolean isResolved() {
        return this.owner != null;
    }
}
