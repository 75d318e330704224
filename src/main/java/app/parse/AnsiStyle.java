/*
 * Holds ANSI terminal escape sequences for bold, underline, italic, strikethrough and reverse text
 * as static strings, assigned once when the class loads.
 */
package app.parse;

public class AnsiStyle
{
    public static String bold;
    public static String underline;
    public static String italic;
    public static String strikethrough;
    public static String reverse;
    
    static {
        AnsiStyle.bold = "\u001b[1m";
        AnsiStyle.underline = "\u001b[4m";
        AnsiStyle.italic = "\u001b[3m";
        AnsiStyle.strikethrough = "\u001b[9m";
        AnsiStyle.reverse = "\u001b[7m";
    }
}
