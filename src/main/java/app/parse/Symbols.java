package app.parse;

import java.util.regex.Pattern;

/**
 * Token patterns of ParserHub's rule; their text is kept in the emptied string tables.
 */
public class Symbols {
    /**
     * The fields are public and non-final; each stays null until some code assigns it.
     */
    public static Pattern LEADING;
    public static Pattern MIDDLE;
    public static Pattern TRAILING;
}
