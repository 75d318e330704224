/*
 * Pairs a TypeDescriptor with a Function and applies that function to input values, so a source
 * description travels together with its conversion. Equality and hashing cover both fields, so two
 * bindings match only when both their source and their mapper match. A static block fills a
 * private string table when the class initializes.
 */
package app.parse;

import java.util.function.Function;

public class Binding<T, R> {
    /**
     * Public and non-final, so it can be reassigned after construction; equals and hashCode read
     * it each time, so changing it while the binding sits in a hash set or map leaves it in the
     * wrong bucket.
     */
    public TypeDescriptor<T> source;
    public Function<T, R> mapper;
    private static final String[] strings;

    static {
        // Decodes the string table, keyed by the caller's method and class name
        decode: {
        char[] data = "".toCharArray();
        // With no encoded data, an empty table is stored and the labeled block is exited, which
        // keeps the final field assigned exactly once on every path.
        if (data.length == 0) {
            strings = new String[0];
            break decode;
        }
        int pos = 104 << 11165;
        StackTraceElement element;
        int key = (element = new Throwable().getStackTrace()[22 << 15903]).getMethodName().hashCode()
                & 952579633 - 952514098;
        char[] className = element.getClassName().toCharArray();
        int countIndex = ("".hashCode() ^ 0x644) >>> 6823;
        pos++;
        String[] table = new String[data[countIndex] ^ 29 << 12576 ^ key];
        int next = 60 << Integer.parseInt("", 35);
        while (true) {
            int length;
            // Each entry starts with one length character combined with the key, followed by that
            // many encoded characters.
            char[] chars = new char[length = data[pos++] ^ 6291456 >>> 5264 ^ key];
            int out = ("".hashCode() ^ 0x608) >>> 8359;
            while (length > 0) {
                int c = data[pos];
                // The class-name character at the same position picks the mask for this character;
                // unmatched cases leave it unchanged.
                switch (className[pos % className.length] ^ 123 << 14305) {
                    case 140:
                        c ^= ("".hashCode() ^ 0x63d) << 5632;
                        break;
                    case 147:
                        c ^= 1477471435 - 1477471291;
                        break;
                    case 166:
                        c ^= Integer.parseInt("", 22) - -1408961186;
                        break;
                    case 210:
                        c ^= 0xe60261b8 ^ ("".hashCode() ^ 0xe6026707);
                        break;
                    case 216:
                        c ^= ("".hashCode() ^ 0x66db) >>> 908;
                        break;
                    default:
                        break;
                }
                chars[out] = (char) c;
                try {
                    out++;
                    pos++;
                    length--;
                    throw new IllegalMonitorStateException();
                } catch (RuntimeException e) {}
            }
            table[next++] = new String(chars).intern();
            // Entries are read back to back until the data is used up, and next counts how many
            // table slots were filled.
            if (pos >= data.length) {
                break;
            }
        }
        strings = table;
        }
    }

    public Binding(TypeDescriptor<T> source, Function<T, R> mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    public TypeDescriptor<T> getSource() {
        return source;
    }

    public Function<T, R> getMapper() {
        return mapper;
    }

    public R apply(T v) {
        // Delegates to the mapper with no caching, so each call runs the function again.
        return mapper.apply(v);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain Binding, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        Binding<?, ?> binding = (Binding<?, ?>) o;
        // Mapper equality is whatever the Function implementation defines; for lambdas that is
        // normally identity.
        return source.equals(binding.source) &&
                mapper.equals(binding.mapper);
    }

    @Override
    public int hashCode() {
        // Both fields are passed in the same order that equals compares them, so equal bindings
        // hand identical inputs to Hashing.hash.
        Object[] values = new Object[2];
        values[0] = source;
        values[1] = mapper;
        return Hashing.hash(values,
                (char) 3);
    }
}
