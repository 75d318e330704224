/*
 * A literal value together with the TypeDescriptor it belongs to. It counts as resolved,
 * dispatching it does nothing, and it returns itself as its value. Values come either straight
 * from the caller or from a lexer token's text through the descriptor's convert, and member
 * lookups go to the descriptor.
 */
package app.parse;

import java.util.Objects;

/**
 * A typed value: a literal link that holds a value and the TypeDescriptor it is of.
 */
public class Token2<T> extends BaseLink {
    public TypeDescriptor<T> descriptor;

    public Token2(Session session, T value, TypeDescriptor<T> descriptor, int position) {
        super(session, position);
        // value is not declared here but inherited; evaluate reads it back with an unchecked cast.
        this.value = value;
        this.descriptor = descriptor;
    }

    public Token2(T value, TypeDescriptor<T> descriptor) {
        this(null, value, descriptor, 0);
    }

    // The value of a lexer token, converted by the descriptor.
    public static <T> Token2<T> create(Session session, Token token, TypeDescriptor<T> descriptor, int position) {
        return new Token2<>(session, descriptor.convert(token.getText()), descriptor, position);
    }

    @SuppressWarnings("unchecked")
    public T evaluate() {
        return (T) this.value;
    }

    public TypeDescriptor<T> getDescriptor() {
        return this.descriptor;
    }

    public Token2<?> getMember(String name, Token2<?> member) throws SyntaxException {
        return this.descriptor.resolve(name, this, member);
    }

    public Token2<T> copy() {
        // The copy keeps the session, index and descriptor and reuses the same value object.
        return new Token2<>(getParent(), evaluate(), this.descriptor, getIndex());
    }

    @Override
    public Token2<?> getValue() {
        return this;
    }

    @Override
    public TypeDescriptor<?> resolveTarget() {
        return this.descriptor;
    }

    @Override
    public boolean isResolved() {
        return true;
    }

    // A literal holds its value already: running it has nothing to resolve.
    @Override
    public void dispatch(ScopeBase scope, TypeDescriptor<?> target) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Token2<?> other = (Token2<?>) o;
        // Equality uses only value and descriptor, so two literals from different positions or
        // sessions are equal.
        return Objects.equals(this.value, other.value) && Objects.equals(this.descriptor, other.descriptor);
    }

    @Override
    public int hashCode() {
        return Hashing.hash(new Object[]{this.value, this.descriptor}, (char) 3);
    }
}
