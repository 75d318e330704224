package app.parse;

import java.util.regex.Pattern;

/**
 * Token patterns of ParserRegistry's built-in parsers; their text is kept in the emptied string tables.
 */
public class GrammarPatterns {
    /**
     * These fields start null and are public and not final, so each holds what was assigned to it
     * last.
     */
    public static Pattern startPattern;
    public static Pattern bodyPattern;
    public static Pattern continuationPattern;
    public static Pattern endPattern;
    public static Pattern suffixPattern;
}
