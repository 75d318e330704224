package app.parse;

import java.util.regex.Pattern;

/**
 * The pattern of PatternRegistry's primary rule; its text is kept in the emptied string tables.
 */
public class GrammarSpec {
    /**
     * Starts null and is public and not final, so it holds what was assigned to it last.
     */
    public static Pattern basePattern;
}
