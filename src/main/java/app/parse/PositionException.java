/*
 * A checked exception that carries, along with its message, the position given at construction,
 * returned by getPosition.
 */
package app.parse;

public class PositionException extends Exception
{
    public int position;
    
    public int getPosition() {
        return this.position;
    }
    
    public PositionException(final String message, final int position) {
        super(message);
        this.position = position;
    }
}
