package app.parse;

import java.util.regex.Pattern;

/**
 * Token patterns of the pipeline and builder rules; their text is kept in the emptied string tables.
 */
public class Patterns {
    /**
     * These fields start null and are public and not final, so each holds what was assigned to it
     * last.
     */
    public static Pattern CHAIN;
    public static Pattern INDEX;
    public static Pattern PIPE_START;
    public static Pattern PIPE_END;
    public static Pattern CALL_START;
    public static Pattern CALL_END;
    public static Pattern BLOCK_START;
    public static Pattern BLOCK_END;
    public static Pattern prefix;
    public static Pattern open;
    public static Pattern close;
    public static Pattern firstAlternative;
    public static Pattern secondAlternative;
}
