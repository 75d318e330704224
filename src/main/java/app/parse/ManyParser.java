package app.parse;

import me.iska.apij.parser.AbstractParser;

/**
 * Zero or more matches of a parser, one after the other; the value is an ExprList of the matches.
 */
public class ManyParser extends CombinedParser {

    public ManyParser(AbstractParser parser) {
        // No stop and optional set, so this always matches. Where the parser fails at once, the
        // value is an empty ExprList.
        super(parser, null, true);
    }
}
