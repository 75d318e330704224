package app.parse;

/**
 * The scope a ResultNode runs in: it takes the value the node yields.
 */
public class ValueContext extends Scope {
    public Token2<?> value;

    /**
     * The value is stored as given, null included.
     */
    public void setValue(Token2<?> value) {
        this.value = value;
    }
}
