package app.parse;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The built-in type descriptors. Each is named after its field: the language's own names for them
 * are kept in the emptied string tables.
 */
public class Kind {
    /**
     * BOOLEAN and DEFAULT convert with Boolean.valueOf, which gives true only for "true" in any
     * case and false for any other text. anyText accepts every text, so no descriptor here refuses
     * a token.
     */
    public static final TypeDescriptor<Object> BOOLEAN = new TokenRule(Boolean.class, "BOOLEAN", toBoolean(), anyText());
    public static final TypeDescriptor<Object> DEFAULT = new TokenRule(Boolean.class, "DEFAULT", toBoolean(), anyText());
    public static final TypeDescriptor<Object> up = new TokenRule(String.class, "up", Function.identity(), anyText());
    public static final TypeDescriptor<Object> Op = new TokenRule(String.class, "Op", Function.identity(), anyText());
    public static final TypeDescriptor<Object> alternate = new TokenRule(String.class, "alternate", Function.identity(), anyText());
    /**
     * EMPTY and TARGET are ObjectType over Object, not TokenRule.
     */
    public static final TypeDescriptor<Object> EMPTY = new ObjectType(Object.class, "EMPTY", Function.identity(), anyText());
    public static final TypeDescriptor<Object> TARGET = new ObjectType(Object.class, "TARGET", Function.identity(), anyText());

    // The descriptor of that name, or null where none has it.
    public static TypeDescriptor<?> fromName(String name) {
        // A linear search in declaration order. Names are compared with equals, so the match is
        // case-sensitive: "boolean" finds nothing.
        for (TypeDescriptor<?> kind : List.of(BOOLEAN, DEFAULT, up, Op, alternate, EMPTY, TARGET)) {
            if (kind.getName().equals(name)) {
                return kind;
            }
        }
        return null;
    }

    private static Function<String, Boolean> toBoolean() {
        return Boolean::valueOf;
    }

    private static Predicate<String> anyText() {
        return text -> true;
    }
}
