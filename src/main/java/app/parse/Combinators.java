package app.parse;

import java.util.regex.Pattern;

/**
 * Token patterns of the grammar rules. Their text is kept in the emptied string tables, so only the
 * operators that the code itself names have a value.
 */
public class Combinators {
    /**
     * Only these two patterns are given text here.
     */
    public static Pattern equalsPattern = Pattern.compile("==");
    public static Pattern notEqualsPattern = Pattern.compile("!=");
    /**
     * The fields below start null and are public and not final, so each holds whatever was
     * assigned to it last. RepeatBuilder.buildParser reads LEADING, MIDDLE and TRAILING.
     */
    public static Pattern LEADING;
    public static Pattern MIDDLE;
    public static Pattern TRAILING;
    public static Pattern root;
    public static Pattern pattern;
    public static Pattern startPattern;
    public static Pattern endPattern;
    public static Pattern headPattern;
    public static Pattern tailPattern;
    public static Pattern leadingPattern;
    public static Pattern trailingPattern;
    public static Pattern middlePattern;
    public static Pattern separatorPattern;
    public static Pattern groupStartPattern;
    public static Pattern groupEndPattern;
    public static Pattern firstStartPattern;
    public static Pattern firstEndPattern;
    public static Pattern secondStartPattern;
    public static Pattern secondEndPattern;
}
