/*
 * A checked exception carrying only a message. toInteger boxes its int and ignores the char.
 */
package app.parse;

public class SyntaxException extends Exception
{
    public SyntaxException(final String message) {
        super(message);
    }
    
    public static Integer toInteger(final int value, final char c) {
        return value;
    }
}
