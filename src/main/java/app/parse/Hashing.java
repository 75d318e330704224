/*
 * Boxes a boolean and hashes an object array with Objects.hash; both methods ignore their char
 * tag.
 */
package app.parse;

import java.util.Objects;

public class Hashing<T> {
    public static Boolean toBoolean(boolean value, char tag) {
        return value;
    }

    public static int hash(Object[] values, char tag) {
        return Objects.hash(values);
    }
}
