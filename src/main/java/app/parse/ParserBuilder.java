/*
 * Builds a combinator parser whose results are Selector trees, with static mapping functions that
 * tag or reshape each node using text from a static string table. The static initializer fills
 * that table once at class load. The constructor reads the table while composing the parser, so
 * the initializer must finish first. Grammar pieces come from ParserRegistry and Patterns. The two
 * alternative parsers kept in the public list are tried by anyOfList, with wrapRequest adapting
 * their Pair results.
 */
package app.parse;

import java.util.List;

import me.iska.apij.parser.AbstractParser;

public class ParserBuilder {
    /**
     * The two alternative parsers, stored here so the composed parser can try them through
     * anyOfList.
     */
    public List<AbstractParser> parsers;
    /**
     * The composed parser built in the constructor and returned by getParser.
     */
    public AbstractParser parser;

    /**
     * Text table indexed by the mapping functions below; a final field, so it is assigned on
     * exactly one path of the initializer.
     */
    private static final String[] strings;
    // Decodes the string table, keyed by the initializer's method and class names.
    static {
        // The labelled block lets the no-data case assign strings and leave early, since a final
        // static field must be assigned once on every path.
        decode: {
        char[] chars = "".toCharArray();
        if (chars.length == 0) {
            strings = new String[0];
            break decode;
        }
        int index = 10 << 15711;

        StackTraceElement element = new Throwable().getStackTrace()[113 >>> 4039];
        // Because the key comes from the caller's method name, and the class name is used further
        // down, renaming the class or moving this initializer changes every decoded entry.
        int hashKey = (element.getMethodName().hashCode()) & (-1241489044 - -1241554579);
        char[] classNameChars = element.getClassName().toCharArray();
        index++;

        String[] decoded = new String[(chars[74 << 8447]) ^ (57 << 14880) ^ hashKey];

        int stringsIndex = ("16".hashCode() ^ 0x612) >>> 7078;

        while (true) {
            char dataChar0 = chars[index++];

            // Each entry starts with one length char, XORed with the same key.
            int length = dataChar0 ^ (("20".hashCode() ^ 0x3779ddc7) - 930732909) ^ hashKey;
            char[] chars2 = new char[length];

            int index2 = 31 >>> 8101;

            while (length > 0) {
                char dataChar = chars[index];
                // The class-name char at the current data position chooses which XOR, if any, is
                // applied to this data char.
                char keyChar = classNameChars[index % classNameChars.length];
                switch (keyChar ^ (0xa96aeee5 ^ 0xa96aee54)) {
                    case 149: dataChar ^= 89128960 >>> 11027; break;
                    case 159: dataChar ^= 35 << 8833; break;
                    case 203: dataChar ^= 9728 >>> 7464; break;
                    case 212: dataChar ^= 922746880 >>> 12951; break;
                    case 248: dataChar ^= 0x30162376 ^ ("48".hashCode() ^ 0x30162554); break;
                }
                chars2[index2++] = (char) dataChar;
                index++;
                length--;
            }

            String dataString = new String(chars2).intern();
            decoded[stringsIndex++] = dataString;

            // Keep decoding entries until the data chars run out, then publish the filled array.
            if (index < chars.length) {
                continue;
            }
            strings = decoded;
            break;
        }
        }
    }

    public ParserBuilder() {
        AbstractParser[] parsers = new AbstractParser[2];
        {
            parsers[0] = ParserRegistry.fromPattern(Patterns.firstAlternative);
            parsers[1] = ParserRegistry.fromPattern(Patterns.secondAlternative);
        }
            this.parsers = ParserSupport.asList(parsers, (char) 3
        );
        {
            // LazyParser takes method references, so the registry rules are read through
            // firstParser and secondParser rather than copied here.
            parser = ParserRegistry.fromPattern(Patterns.prefix).map(ParserBuilder::finishAll).capture()
                    .sequence(ParserRegistry.combinedParser.then(ParserRegistry.head).then(new LazyParser(ParserBuilder::firstParser))
                            .then(ParserRegistry.fromPattern(Patterns.open).withTag(strings[3 << 5153])
                                    .sequence(new LazyParser(ParserBuilder::secondParser).map(ParserBuilder::ensureNonEmpty))
                                    .sequence(ParserRegistry.fromPattern(Patterns.close).withTag(strings[1048576 >>> 15217]))
                                    .map(ParserBuilder::finishLast))
                            .map(ParserBuilder::expandFirst))
                    .map(ParserBuilder::applyFinal).anyOfList(this.parsers, ParserBuilder::wrapRequest).withText(strings[104 << 13501]);
        }
    }

    /**
     * Wraps v in a CallNode only when the query finds matches; otherwise v is returned unchanged.
     */
    public static Selector ensureNonEmpty(Selector v) {
        if (!v.query(strings[7 << 6368],1, 536870912 >>> 12317 <<
                (0x68ca94e9 ^ (strings[1 << 7232].hashCode() ^ 0x68caa73c))
        ).isEmpty()) {
            v = new CallNode(v).withText(strings[11 << 3616]);
        }
        return v;
    }

    public static Selector applyFinal(Selector v) {
        return v.withText(strings[3584 >>> 297]);
    }

    public static AbstractParser firstParser() {
        return ParserRegistry.firstRule;
    }

    public AbstractParser getParser() {
        return this.parser;
    }

    /**
     * Replaces v with its first matching child and copies v's index onto it, keeping the child at
     * v's position.
     */
    public static Selector expandFirst(Selector v) {
        Selector first = v.queryAll(strings[5 << ("82".hashCode() ^ 0x3abb)]).get(0);
        first.withIndex(v.getIndex());
        return first;
    }

    /**
     * Adapts a Pair produced by one of the alternative parsers into a Selector node.
     */
    public static Selector wrapRequest(Pair req) {
        return new PairSelector(req)
                .withText(strings[Integer.parseInt("",23) << 1024
        ]);
    }

    public static Selector finishAll(Selector v) {
        return v.withText(strings[11 << 4128]);
    }

    public static AbstractParser secondParser() {
        return ParserRegistry.secondRule;
    }

    public static Selector finishLast(Selector v) {
        return v.withText(strings[5 << 2113]);
    }
}
