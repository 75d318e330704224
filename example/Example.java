/*
 * Splits each input into number, plus and space tokens and prints them. It then parses them as a
 * number followed by any count of plus-number pairs that must end at the last token. On success it
 * prints every labelled number and their total, otherwise "no parse". With no arguments, two
 * sample inputs are used.
 */
import java.util.List;

import app.parse.NodeParser;
import app.parse.PatternToken;
import app.parse.PositionException;
import app.parse.Selector;
import app.parse.Session;
import app.parse.Token;
import app.parse.Tokenizer;
import me.iska.apij.parser.AbstractParser;

/**
 * Tokenizes sums such as "1 + 22 + 333", parses them with NodeParsers and combinators, and prints
 * the tokens and the numbers that the parse matched.
 */
public class Example {
    public static void main(String[] args) throws PositionException {
        PatternToken number = new PatternToken("number", "[0-9]+");
        PatternToken plus = new PatternToken("plus", "[+]");
        PatternToken spaces = new PatternToken("spaces", "\\s+", null, true);
        Tokenizer tokenizer = new Tokenizer(new PatternToken[] { number, plus, spaces });

        AbstractParser term = new NodeParser(number).map(result -> result.withText("number"));
        // wrap refuses a parse that stops short of the last token. For "1 + + 2" the term takes
        // "1", the repetition matches nothing, and the parse ends at index 1 of 4, giving null.
        AbstractParser sum = term.sequence(new NodeParser(plus).sequence(term).many()).wrap();

        for (String input : args.length > 0 ? args : new String[] { "1 + 22 + 333", "1 + + 2" }) {
            System.out.println("input:  " + input);
            List<Token> tokens = tokenizer.parse(input);
            StringBuilder line = new StringBuilder("tokens:");
            for (Token token : tokens) {
                line.append(' ').append(token.getText()).append('@').append(token.getPosition())
                        .append(' ').append(token.getType().getKind()).append(';');
            }
            System.out.println(line);
            Selector<?> result = sum.parse(new Session(tokens, true));
            if (result == null) {
                System.out.println("no parse");
                continue;
            }
            long total = 0;
            StringBuilder numbers = new StringBuilder("numbers:");
            // Each term was labelled "number" by its map, so "1 + 22 + 333" yields 1, 22 and 333
            // and a sum of 356.
            for (Selector<?> match : result.queryAll("number")) {
                String text = ((Token) match.getValue()).getText();
                numbers.append(' ').append(text);
                total += Long.parseLong(text);
            }
            System.out.println(numbers + " (sum " + total + ")");
        }
    }
}
