/*
 * JUnit tests for the parser runtime. They cover scopes that fall back to a parent scope, equality
 * of named values, placeholders, type descriptors and their bindings, and equality operators
 * reached through a descriptor or through a member call on a value. They also cover group nodes
 * that resolve links against a scope chain, and checker calls that report mismatches as
 * SyntaxException. The shared field `one` is the common operand, and tests compare it with fresh
 * equal tokens to show that values are compared, not identities. Each test builds its own scopes
 * and sessions.
 */
package app.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class RuntimeTest {
    /**
     * A single integer value of kind up, reused by several tests as one operand.
     */
    final Token2<Object> one = new Token2<>(1, Kind.up);

    @Test
    void scopesLookThroughTheirParents() {
        Scope outer = new Scope();
        Scope inner = new Scope(outer);
        NamedValue x = new NamedValue("x", one);
        outer.add(x);
        inner.put("y", new NamedValue("y", one));
        assertSame(x, inner.lookup("x"));
        assertTrue(inner.containsKey("x"));
        assertFalse(outer.containsKey("y"));
        assertNull(inner.lookup("z"));
        // Removing a name from the inner scope leaves the parent's entry, so containsKey still
        // finds it through the parent.
        inner.remove("x");
        assertTrue(inner.containsKey("x"));
        // Clearing the inner scope empties only its own values; the parent keeps its one entry.
        inner.clear();
        assertTrue(inner.values().isEmpty());
        assertEquals(List.of(x), outer.values());
    }

    @Test
    void namedValuesAndPlaceholders() {
        NamedValue x = new NamedValue("x", one);
        // Two named values are equal when both the name and the wrapped value match, and equal
        // ones share a hash code.
        assertEquals(x, new NamedValue("x", new Token2<>(1, Kind.up)));
        assertEquals(x.hashCode(), new NamedValue("x", new Token2<>(1, Kind.up)).hashCode());
        assertNotEquals(x, new NamedValue("y", one));
        assertNotEquals(x, new NamedValue("x", new Token2<>(2, Kind.up)));
        PlaceholderNode first = new PlaceholderNode("p");
        // Each placeholder gets its own state object, even when two of them share a name.
        assertNotSame(first.getState(), new PlaceholderNode("p").getState());
        Token2<?> token = first.toToken();
        assertSame(Kind.EMPTY, token.getDescriptor());
        assertEquals("", token.evaluate());
    }

    @Test
    void typeDescriptorsAndBindings() {
        Function<String, Integer> parse = Integer::valueOf;
        // The pattern allows an optional leading minus and then digits, so "-42" and "7" pass and
        // "x" fails.
        Predicate<String> digits = text -> text.matches("-?[0-9]+");
        TypeDescriptor<Object> integer = new TokenRule(Integer.class, "integer", parse, digits);
        assertEquals(-42, integer.convert("-42"));
        assertTrue(integer.validate("7"));
        assertFalse(integer.validate("x"));

        // The binding's source is kind up, and its function casts the input to String before
        // parsing it, so "7" gives 7.
        Binding<Object, Object> fromText = new Binding<>(Kind.up, value -> Integer.valueOf((String) value));
        integer.addBinding(fromText);
        assertEquals(7, fromText.apply("7"));
        // bindings are kept by their source descriptor, found again through an equal one
        TypeDescriptor<Object> sameSource = new TokenRule(String.class, "up", Kind.up.converter, Kind.up.validator);
        assertSame(fromText, integer.getBinding(sameSource));
        assertTrue(integer.hasBindingFor(sameSource));
        assertTrue(integer.hasBinding(fromText));
        assertEquals(List.of(fromText), integer.getBindings());
        // Only a binding from kind up was added, so there is none for Op.
        assertFalse(integer.hasBindingFor(Kind.Op));
        // After removal, lookup by the source descriptor yields null and the list of bindings is
        // empty.
        integer.removeBinding(fromText);
        assertNull(integer.getBinding(Kind.up));
        assertFalse(integer.hasBinding(fromText));
        assertTrue(integer.getBindings().isEmpty());
    }

    @Test
    void equalityOperators() throws SyntaxException {
        // Resolving "==" on two equal values gives a BOOLEAN token that evaluates to true, and
        // "!=" on the same pair gives false.
        Token2<?> same = Kind.up.resolve("==", one, new Token2<>(1, Kind.up));
        assertSame(Kind.BOOLEAN, same.getDescriptor());
        assertEquals(true, same.evaluate());
        assertEquals(false, Kind.up.resolve("!=", one, new Token2<>(1, Kind.up)).evaluate());
        // a member call on a value reaches its descriptor
        Token2<?> differs = one.getMember("!=", new Token2<>(2, Kind.up));
        assertSame(Kind.BOOLEAN, differs.getDescriptor());
        assertEquals(true, differs.evaluate());
        assertEquals(false, one.getMember("==", new Token2<>(2, Kind.up)).evaluate());
        // where a value stands does not change it
        assertEquals(true, one.getMember("==", new Token2<>(null, 1, Kind.up, 4)).evaluate());
    }

    @Test
    void groupRunsItsChildrenInOneScope() throws PositionException, SyntaxException {
        PatternToken word = new PatternToken("word", "[a-z]+");
        // Tokenizes "x" with a single word pattern and wraps the tokens in a session for the
        // parser.
        Session session = new Session(new Tokenizer(List.of(word)).parse("x"), false);
        // The parsed word is mapped into a link that holds only its name and stays unresolved
        // until a group dispatches it.
        NamedLink x = (NamedLink) new NodeParser(word).map(NamedLink::new).parse(session);
        assertEquals("x", x.getName());
        assertFalse(x.isResolved());

        Scope outer = new Scope();
        outer.add(new NamedValue("x", new Token2<>(5, Kind.up)));
        Scope scope = new Scope(outer);
        // The group holds a plain boolean token followed by the link, and the inner scope has no
        // entry for x.
        GroupNode group = new GroupNode(session, 0, List.of(new Token2<>(true, Kind.BOOLEAN), x));
        group.dispatch(scope, null);
        // After dispatch the scope stack is empty, and the link is bound to the parent's entry, so
        // it evaluates to 5 with kind up.
        assertTrue(scope.stack.isEmpty());
        assertSame(outer.lookup("x"), x.getOwner());
        assertEquals(5, x.getValue().evaluate());
        assertSame(Kind.up, x.resolveTarget());

        // children run in order: an unknown name stops the ones after it
        NamedLink later = new NamedLink(session, 0, "x");
        GroupNode failing = new GroupNode(session, 0, List.of(new NamedLink(session, 0, "missing"), later));
        assertThrows(SyntaxException.class, () -> failing.dispatch(scope, null));
        assertFalse(later.isResolved());
    }

    @Test
    void checksFailWithSyntaxExceptions() throws SyntaxException {
        // Matching descriptors pass without error, while a mismatch or a null actual descriptor
        // throws.
        Checker.check(Kind.BOOLEAN, Kind.BOOLEAN);
        assertThrows(SyntaxException.class, () -> Checker.check(Kind.BOOLEAN, Kind.up));
        assertThrows(SyntaxException.class, () -> Checker.check(Kind.BOOLEAN, null));
        Scope scope = new Scope();
        scope.stack.push(new Token2<>(true, Kind.BOOLEAN));
        Checker.checkScope(scope);
        // The pushed group returns false from accepts for any argument, and checkScope then
        // throws.
        scope.stack.push(new GroupNode(null, 0, List.of()) {
            @Override
            public boolean accepts(ScopeBase other) {
                return false;
            }
        });
        assertThrows(SyntaxException.class, () -> Checker.checkScope(scope));
    }
}
