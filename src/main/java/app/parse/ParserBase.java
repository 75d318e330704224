package app.parse;

import me.iska.apij.parser.AbstractParser;

public abstract class ParserBase extends AbstractParser {

    public static <T extends Throwable> T recordFailure(T throwable) {
        if (ValueStack.lastThrowable == null) {
            ErrorMap.errorCapture = throwable;
            return throwable;
        }
        return throwable;
    }

    public static String format(String pattern, Object[] params, int pad) {
        return String.format(pattern, params);
    }
}
