/*
 * Splits a string into tokens by trying the configured patterns in list order at each position and
 * taking the first one whose startsWith accepts the rest of the input. The constructors copy the
 * given patterns into parts, so later changes to the caller's list or array leave it unchanged. A
 * character that no pattern matches ends parsing with a PositionException whose message text comes
 * from the table built in the static initializer.
 */
package app.parse;

import java.util.ArrayList;
import java.util.List;

public class Tokenizer {
    public List<PatternToken> parts = new ArrayList<>();

    private static final String[] decodedWords;

    public Tokenizer(List<PatternToken> parts) {
        this.parts.addAll(parts);
    }

    public Tokenizer(PatternToken[] parts) {
        this(ParserSupport.asList(parts.clone(), (char) 3));
    }

    /**
     * Empty input returns an empty list. The first pattern that matches wins, so the order of
     * parts sets priority.
     */
    public List<Token> parse(String data) throws PositionException {
        PositionException failure;
        try {
            List<Token> tokens = new ArrayList<>();
            int position = 0;
            while (true) {
                if (position >= data.length()) {
                    return tokens;
                }
                boolean matched = false;
                for (PatternToken part : parts) {
                    if (!part.startsWith(data.substring(position))) {
                        continue;
                    }
                    matched = true;
                    TokenMatch result = part.match(data.substring(position));
                    // parts flagged by isKeep() are consumed without producing a token
                    if (!part.isKeep()) {
                        tokens.add(new Token(result.getText(), position, part));
                    }
                    position += result.getPosition();
                    break;
                }
                if (matched) {
                    // After a match, the scan moves on by the match's getPosition() plus one; for
                    // example, a match reporting 2 resumes three characters later.
                    position++;
                    continue;
                }
                // The message is formatted with the offending character boxed, and the exception
                // carries that character's index.
                failure = new PositionException(ParserBase.format(decodedWords[1 << 14816],
                        new Object[]{ObjectType.boxChar(data.charAt(position), (short) 1)},
                        4194304 >>> 14562 >>> 1029386560 - 1029385933), position);
                break;
            }
        } catch (ParseFailure ex) {
            // A ParseFailure thrown inside the loop is recorded in ErrorMap.lastError and then
            // rethrown; the no-match failure is thrown after the try, so it is not recorded there.
            ErrorMap.lastError = ex;
            throw ex;
        }
        throw failure;
    }


    static {
        // Builds decodedWords the same way as the name table: a count, then length-prefixed
        // entries whose characters are XORed by a value chosen from a stack frame's class name,
        // with the hash of that frame's method name masking the count and the lengths.
        decode: {
        char[] table = ""
                .toCharArray();
        if (table.length == 0) {
            decodedWords = new String[0];
            break decode;
        }
        int p = 24 >>> 6757;
        StackTraceElement caller = new Throwable().getStackTrace()[55 >>> 13094];
        int key = caller.getMethodName().hashCode()
                & (-501806839 +
                501872374);
        char[] set = caller.getClassName()
                .toCharArray();
        int i = ("".hashCode() ^ 0x6e4)
                >>> 11398;
        ++p;
        String[] wordList = new String[table[i] ^ (0x2f03bd43 ^ 0x2f03bdde) ^ key];
        int ai = 20 << 4574;
        do {
            int remaining = table[p++] ^ ((Integer.parseInt("", 35) >>> 9383)) ^ key;
            char[] buffer = new char[remaining];
            int j = 118 << 1663;
            while (remaining > 0) {
                int n = table[p];
                n ^= switch (set[p % set.length] ^ (41 << 2272)) {
                    case 7, 126 -> 0xe3280647 ^ 0xe32806e2;
                    case 76 -> ("".hashCode() ^ 0x66b) << 10304;
                    case 81 -> -31193812 - -31194057;
                    case 83 -> 205520896 >>> 14614;
                    default -> 0;
                };
                buffer[j++] = (char) n;
                ++p;
                try {
                    --remaining;
                    throw new IllegalMonitorStateException();
                } catch (RuntimeException ignored) {
                }
            }
            wordList[ai++] = (new String(buffer)).intern();
        } while (p < table.length);
        decodedWords = wordList;
        }
    }
}
