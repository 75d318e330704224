package app.parse;

/**
 * The checks that handlers make while they run; each ends in a SyntaxException where it fails.
 */
public class Checker {
    // The value's descriptor must be the expected one.
    public static void check(TypeDescriptor<?> expected, TypeDescriptor<?> actual) throws SyntaxException {
        // expected must not be null. A null actual is a mismatch and is reported as "null".
        if (!expected.equals(actual)) {
            throw new SyntaxException(expected.getName() + " != " + (actual == null ? null : actual.getName()));
        }
    }

    // The handler on top of the scope's stack must accept the scope.
    public static void checkScope(ScopeBase scope) throws SyntaxException {
        if (!scope.stack.peek().accepts(scope)) {
            // The message is the simple class name of the handler that refused the scope.
            throw new SyntaxException(scope.stack.peek().getClass().getSimpleName());
        }
    }
}
