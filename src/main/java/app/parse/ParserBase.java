package app.parse;

import java.util.function.Supplier;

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

    // The trace and memo steps of a combinator around its own parse: a result that the session keeps
    // for this parser at the position is reused, else the parse runs and the session keeps its result.
    public Selector<?> memoized(Session session, int position, Supplier<Selector<?>> parse) {
        session.instances.push(this, position);
        Selector<?> result = session.getParser(position, this);
        if (session.hasParser(position, this)) {
            session.instances.pop(result != null, true, result);
            return result;
        }
        result = parse.get();
        session.putParser(position, this, result);
        session.instances.unwind(result != null, result);
        return result;
    }
}
