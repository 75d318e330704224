/*
 * Checks the tokenizer and the parser combinators on small inputs built from number, word, plus
 * and space patterns. Each test builds a fresh session through the helper, runs a combinator from
 * position 0, and asserts end indexes, values or null for no match. Later tests cover memoization,
 * the trace tree of parsers tried, labelled queries, session attributes, parser display, and that
 * every compiled class loads.
 */
package app.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import me.iska.apij.parser.AbstractParser;

class ParsingTest {
    static final PatternToken NUMBER = new PatternToken("number", "[0-9]+");
    static final PatternToken WORD = new PatternToken("word", "[a-z]+");
    static final PatternToken PLUS = new PatternToken("plus", "[+]");
    /**
     * Space tokens never show up in the results: "12 + ab" gives three tokens.
     */
    static final PatternToken SPACES = new PatternToken("spaces", "\\s+", null, true);

    final AbstractParser number = new NodeParser(NUMBER);
    final AbstractParser word = new NodeParser(WORD);
    final AbstractParser plus = new NodeParser(PLUS);

    /**
     * Builds the token list with all four patterns in this order; memo selects whether parsers
     * reuse results stored in the session.
     */
    static Session session(String input, boolean memo) throws PositionException {
        return new Session(new Tokenizer(new PatternToken[] { NUMBER, WORD, PLUS, SPACES }).parse(input), memo);
    }

    static String text(Selector<?> token) {
        return ((Token) token.getValue()).getText();
    }

    /**
     * A mapper for the fold and mapped-sequence parsers: it wraps the pair in a Selector on the
     * second part's session that ends where the second part ends.
     */
    static Selector<?> pairOf(Pair<?, ?> pair) {
        return new Selector<>(pair.getSecond().getParent(), pair, pair.getSecond().getIndex());
    }

    @Test
    void tokenizesWithTheCallersPatterns() throws PositionException {
        List<Token> tokens = new Tokenizer(List.of(NUMBER, WORD, PLUS, SPACES)).parse("12 + ab");
        assertEquals(3, tokens.size());
        assertEquals(List.of("12", "+", "ab"), List.of(tokens.get(0).getText(), tokens.get(1).getText(), tokens.get(2).getText()));
        // Positions are character offsets in the input, not token indexes: '+' starts at offset 3,
        // after "12 ".
        assertEquals(List.of(0, 3, 5), List.of(tokens.get(0).getPosition(), tokens.get(1).getPosition(), tokens.get(2).getPosition()));
        assertSame(PLUS, tokens.get(1).getType());
    }

    @Test
    void tokenizerRules() throws PositionException {
        // the first pattern that matches wins, in the order given
        PatternToken any = new PatternToken("any", "[a-z0-9]+");
        assertSame(any, new Tokenizer(List.of(any, WORD)).parse("ab").get(0).getType());
        assertSame(WORD, new Tokenizer(List.of(WORD, any)).parse("ab").get(0).getType());
        // a named group yields that group's text, the whole match is consumed
        PatternToken quoted = new PatternToken("quoted", "'(?<body>[a-z]*)'", "body");
        List<Token> tokens = new Tokenizer(List.of(quoted, NUMBER)).parse("'abc'7");
        assertEquals("abc", tokens.get(0).getText());
        assertEquals("7", tokens.get(1).getText());
        // The whole quoted match reaches offset 5, so the following number starts there even
        // though the first token's text is only three letters.
        assertEquals(5, tokens.get(1).getPosition());
    }

    @Test
    void parsesFromTheStartAndStoresTheResult() throws PositionException {
        Session session = session("1 + 22", true);
        Selector<?> result = number.sequence(plus.sequence(number)).parse(session);
        // The end index counts tokens, not characters: three tokens consumed.
        assertEquals(3, result.getIndex());
        Pair<?, ?> pair = (Pair<?, ?>) result.getValue();
        assertEquals("1", text(pair.getFirst()));
        assertEquals("22", text(((Pair<?, ?>) pair.getSecond().getValue()).getSecond()));
        // The session keeps the result and stays running, after a failed parse as well.
        assertSame(result, session.getResult());
        assertTrue(session.isRunning());
        // a parse that matches nothing gives null
        Session other = session("+", true);
        assertNull(number.parse(other));
        assertTrue(other.isRunning());
    }

    @Test
    void sequenceNeedsBothParts() throws PositionException {
        assertNull(number.sequence(plus).parse(session("1", false)));
        // With "1 2" the plus is missing after the number, so the sequence fails rather than
        // returning the first part.
        assertNull(number.sequence(plus).parse(session("1 2", false)));
    }

    @Test
    void choices() throws PositionException {
        AbstractParser numberPlus = number.sequence(plus);
        // then: the first alternative that matches, even when the second reaches further
        assertEquals(1, number.then(numberPlus).parse(session("1 + 2", false)).getIndex());
        // Here plus fails at "1", so the second alternative is used.
        assertEquals(2, plus.then(numberPlus).parse(session("1 + 2", false)).getIndex());
        // chain(p, true): both are tried and the one that reaches further wins
        assertEquals(2, number.chain(numberPlus, true).parse(session("1 + 2", false)).getIndex());
        // Order doesn't matter for chain: in both orders numberPlus wins with index 2.
        assertEquals(2, numberPlus.chain(number, true).parse(session("1 + 2", false)).getIndex());
        // also when the longer one ends at the last token
        assertEquals(2, number.chain(numberPlus, true).parse(session("1 +", false)).getIndex());
        // Index 2 equals the token count of "1 +", so wrap accepts it.
        assertNotNull(number.chain(numberPlus, true).wrap().parse(session("1 +", false)));
        assertNull(word.then(plus).parse(session("1", false)));
    }

    @Test
    void repeats() throws PositionException {
        // The repetition takes the three numbers and stops at the plus, leaving it unconsumed.
        Selector<?> result = number.many().parse(session("1 2 3 +", false));
        assertEquals(3, result.getIndex());
        assertEquals(3, ((ExprList) result.getValue()).size());
        Selector<?> none = number.many().parse(session("+", false));
        assertEquals(0, none.getIndex());
        assertTrue(((ExprList) none.getValue()).isEmpty());
        // a repeated empty match ends instead of looping
        assertEquals(0, word.capture().many().parse(session("1", false)).getIndex());
    }

    @Test
    void mapFilterAndExcept() throws PositionException {
        // map returns its mapper's result, here the same result relabelled "n". When the parser
        // fails, the mapper isn't reached and null is returned.
        assertEquals("n", number.map(r -> r.withText("n")).parse(session("1", false)).getText());
        assertNull(word.map(r -> r.withText("n")).parse(session("1", false)));
        AbstractParser one = number.filter(r -> text(r).equals("1"));
        assertEquals(1, one.parse(session("1", false)).getIndex());
        assertNull(one.parse(session("2", false)));
        // except refuses tokens that one matches, so "1" fails and "2" passes.
        AbstractParser notOne = number.except(one);
        assertNull(notOne.parse(session("1", false)));
        assertEquals(1, notOne.parse(session("2", false)).getIndex());
    }

    @Test
    void skipUntilAndCombine() throws PositionException {
        assertEquals(2, number.skip().parse(session("1 2 +", false)).getIndex());
        assertEquals(0, number.skip().parse(session("+", false)).getIndex());
        // until: repeats up to the stop, which it does not consume, and needs the stop
        Selector<?> upToPlus = number.until(plus).parse(session("1 2 + 3", false));
        assertEquals(2, upToPlus.getIndex());
        assertEquals(2, ((ExprList) upToPlus.getValue()).size());
        // Without a plus, the required stop is never found, so until fails even though both
        // numbers match.
        assertNull(number.until(plus).parse(session("1 2", false)));
        // an optional stop may be missing
        assertEquals(2, number.combine(plus, true).parse(session("1 2", false)).getIndex());
    }

    @Test
    void captureAndWrap() throws PositionException {
        Selector<?> absent = word.capture().parse(session("1", false));
        assertEquals(0, absent.getIndex());
        assertNull(absent.getValue());
        assertEquals(1, word.capture().parse(session("a", false)).getIndex());
        assertEquals(2, number.many().wrap().parse(session("1 2", false)).getIndex());
        // a parse that stops before the last token is refused
        assertNull(number.wrap().parse(session("1 2", false)));
    }

    @Test
    void lazyParserResolvesOnUse() throws PositionException {
        List<AbstractParser> target = new ArrayList<>(List.of(number));
        AbstractParser lazy = new LazyParser(() -> target.get(0));
        // The supplier is called at parse time, so changing the list after construction switches
        // the lazy parser from number to word.
        target.set(0, word);
        assertEquals(1, lazy.parse(session("a", false)).getIndex());
        assertNull(lazy.parse(session("1", false)));
        assertEquals(1, number.lazyParser().parse(session("1", false)).getIndex());
    }

    @Test
    void anyOfFoldsEachFollowingMatch() throws PositionException {
        AbstractParser sum = number.anyOf(new AbstractParser[] { plus.sequence(number) }, ParsingTest::pairOf);
        Selector<?> result = sum.parse(session("1 + 2 + 3 4", false));
        // On "1 + 2 + 3 4" two plus-number folds happen, ending at 5 before the trailing "4"; the
        // outer pair's first part holds the inner fold's pair.
        assertEquals(5, result.getIndex());
        Pair<?, ?> outer = (Pair<?, ?>) result.getValue();
        assertInstanceOf(Pair.class, outer.getFirst().getValue());
        // No number follows the plus, so nothing folds and the base result ending at 1 is
        // returned.
        assertEquals(1, number.anyOfList(List.of(plus.sequence(number)), ParsingTest::pairOf).parse(session("1 +", false)).getIndex());
        assertNull(number.anyOfList(List.of(plus), ParsingTest::pairOf).parse(session("+", false)));
    }

    @Test
    void mappedSequences() throws PositionException {
        // sequenceMapped passes both results to the mapper: "1 +" ends at 2, while a missing plus
        // gives null.
        Selector<?> both = number.sequenceMapped(plus, ParsingTest::pairOf, false).parse(session("1 +", false));
        assertEquals(2, both.getIndex());
        assertNull(number.sequenceMapped(plus, ParsingTest::pairOf, false).parse(session("1 2", false)));
        // orMap keeps the first result where the second part is missing
        assertEquals(1, number.orMap(plus, ParsingTest::pairOf).parse(session("1 2", false)).getIndex());
        assertEquals(2, number.orMap(plus, ParsingTest::pairOf).parse(session("1 +", false)).getIndex());
        // a chain folds its parsers one after the other
        Selector<?> chained = new ChainParser(number, List.of(plus, number), ParsingTest::pairOf).parse(session("1 + 2", true));
        assertEquals(3, chained.getIndex());
        // The list and array constructors behave alike; "1 +" lacks the final number, so the chain
        // fails.
        assertNull(new ChainParser(number, new AbstractParser[] { plus, number }, ParsingTest::pairOf).parse(session("1 +", true)));
    }

    @Test
    void memoizedParsingReusesResults() throws PositionException {
        AtomicInteger calls = new AtomicInteger();
        AbstractParser counted = number.map(r -> {
            calls.incrementAndGet();
            return r;
        });
        // counted runs at position 0 in both alternatives: first inside the sequence, which then
        // fails at the missing plus, then as the second alternative.
        AbstractParser twice = counted.sequence(plus).then(counted);
        Session memo = session("1", true);
        Selector<?> result = twice.parse(memo);
        // With memo on, the second use at position 0 reuses the stored result, so the mapper ran
        // once.
        assertEquals(1, calls.get());
        assertTrue(memo.hasParser(0, counted));
        assertSame(result, memo.getParser(0, counted));
        Session plain = session("1", false);
        twice.parse(plain);
        // Without memo both uses run again, adding two calls, and nothing is stored.
        assertEquals(3, calls.get());
        assertFalse(plain.hasParser(0, counted));
        assertNull(plain.getParser(0, counted));
    }

    @Test
    void memoTellsMappedSequencesApart() throws PositionException {
        Function<Pair<?, ?>, Selector<?>> mapper = ParsingTest::pairOf;
        Session memo = session("1 a", true);
        assertNull(number.sequenceMapped(plus, mapper, false).parse(memo));
        // The memo must tell apart two mapped sequences that share number and mapper; reusing the
        // failed plus result would make the word sequence fail too.
        assertEquals(2, number.sequenceMapped(word, mapper, false).parse(memo).getIndex());
    }

    @Test
    void traceRecordsTheParsersTried() throws PositionException {
        Session session = session("1 a", false);
        AbstractParser parser = number.sequence(plus).then(number.sequence(word));
        parser.parse(session);
        // The trace tree's top node is the outermost parser called, with one child for each parser
        // it tried.
        ParseNode root = session.instances.getTop();
        assertSame(parser, root.getParser());
        assertTrue(root.isComplete());
        assertEquals(2, root.getResult().getIndex());
        List<ParseNode> tried = root.getChildren();
        assertEquals(2, tried.size());
        // The number-plus alternative fails at "a", so its node is incomplete with no result.
        assertFalse(tried.get(0).isComplete());
        assertNull(tried.get(0).getResult());
        assertTrue(tried.get(1).isComplete());
        ParseNode wordNode = tried.get(1).getChildren().get(1);
        assertSame(word, wordNode.getParser());
        // The word node records where it started: position 1, after the number.
        assertEquals(1, wordNode.getPosition());
    }

    @Test
    void queriesFindLabelledResults() throws PositionException {
        AbstractParser term = number.map(r -> r.withText("n"));
        // Each term is labelled "n"; the final map wraps the whole result in one more Selector
        // level.
        Selector<?> result = term.sequence(plus.sequence(term).many()).map(r -> new Selector<>(r.getParent(), r, r.getIndex())).parse(session("1 + 2 + 3", false));
        // Lookup by label ignores case: "N" finds all three terms.
        assertEquals(3, result.queryAll("N").size());
        assertEquals(2, result.queryDepth("n", 2).size());
        assertEquals("1", text(result.queryDepth("n", 1).get(0)));
        // the first number is two levels down, the others deeper
        assertEquals(1, result.query("n", -1, 3).size());
        assertTrue(result.query("n", -1, 2).isEmpty());
        assertTrue(result.queryAll("x").isEmpty());
    }

    @Test
    void sessionAttributes() throws PositionException {
        Session session = session("", false);
        session.setAttribute("a", 1);
        session.getAttributes().put("b", 2);
        assertEquals(1, session.getAttribute("a"));
        // Writing into the map returned by getAttributes doesn't reach the session, so "b" stays
        // unset.
        assertNull(session.getAttribute("b"));
        session.removeAttribute("a");
        assertTrue(session.getAttributes().isEmpty());
    }

    @Test
    void parserDisplay() {
        assertEquals("NodeParser", number.toString());
        // An empty text shows like no text at all: just the class's simple name.
        assertEquals("NodeParser", new NodeParser(NUMBER).withText("").toString());
        String shown = new NodeParser(NUMBER).withText("num").toString();
        assertTrue(shown.startsWith("NodeParser") && shown.contains("num"), shown);
        assertTrue(number.isEmpty());
        assertTrue(new NodeParser(NUMBER).withText("").isEmpty());
        // isEmpty is true without text or with empty text, and false once text is set.
        assertFalse(new NodeParser(NUMBER).withText("num").isEmpty());
    }

    @Test
    void everyClassLoads() throws Exception {
        List<String> names = new ArrayList<>();
        for (String folder : new String[] { "app/parse", "me/iska/apij/parser" }) {
            // Reads compiled classes from target/classes relative to the working directory, so the
            // test depends on where the build runs.
            for (java.io.File file : new java.io.File("target/classes/" + folder).listFiles()) {
                names.add(folder.replace('/', '.') + "." + file.getName().replace(".class", ""));
            }
        }
        assertTrue(names.size() > 80);
        for (String name : names) {
            // Class.forName with true also runs each class's static initializers, so a failing
            // initializer fails the test.
            assertNotNull(Class.forName(name, true, getClass().getClassLoader()), name);
        }
    }
}
