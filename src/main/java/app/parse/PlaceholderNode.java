/*
 * A named value with no payload. Its token is an empty token of kind EMPTY, and each instance
 * carries its own Scope, created fresh at construction.
 */
package app.parse;

public class PlaceholderNode extends NamedValue
{
    public Scope state;
    
    @Override
    public Token2 toToken() {
        return new Token2<>("", Kind.EMPTY);
    }
    
    public PlaceholderNode(final String s) {
        super(s, null);
        this.state = new Scope();
    }
    
    public Scope getState() {
        return this.state;
    }
}
