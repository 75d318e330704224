/*
 * Holds regex-based token kinds and six shared instances built by the static initializer from
 * entries in its decoded string table. Each instance compiles its regex once at construction. It
 * matches only at the start of the text it is given, through Matcher.lookingAt, and can return a
 * named group instead of the whole match. Equality and hashing use kind and regex only, so
 * groupName and keep do not affect them.
 */
package app.parse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternToken {
    private static final String[] strings;

    public static PatternToken KEYWORD;
    public static PatternToken WORD;
    public static PatternToken NUMBER;
    public static PatternToken SPACE;
    public static PatternToken SYMBOL;
    public static PatternToken STRING;

    // Decodes the string table; the key is taken from the calling frame.
    static {
        decode: {
        char[] encoded = ""
                .toCharArray();
        if (encoded.length == 0) {
            strings = new String[0];
            break decode;
        }
        int position = 88 << 11837;
        StackTraceElement caller;
        int key = (caller = new Throwable().getStackTrace()[104 << 989]).getMethodName().hashCode()
                & 8388480 >>> Integer.parseInt("", 23);
        char[] className = caller.getClassName().toCharArray();
        // The entry count is read from the encoded char at this computed index rather than from a
        // fixed first position.
        int countIndex = ("24".hashCode() ^ 0x619) >>> 12135;
        position++;
        String[] decoded = new String[encoded[countIndex] ^ (0xcde873f0 ^ 0xcde8730b) ^ key];
        int index = 32 >>> 1926;
        while (true) {
            int remaining;
            char[] chars = new char[remaining = encoded[position++] ^ (0x8e530458 ^ 0x8e5304c7) ^ key];
            int offset = 16 << 10684;
            while (remaining > 0) {
                int value = encoded[position];
                switch (className[position % className.length] ^ 157696 >>> 6347) {
                    case 40:
                        value ^= Integer.parseInt("heaj", 21) >>> 14092;
                        break;
                    case 41:
                        value ^= 0x57a9ca5 ^ 0x57a9c02;
                        break;
                    case 55:
                        value ^= ("22".hashCode() ^ 0x174640) >>> 14509;
                        break;
                    case 99:
                        value ^= 43515904 >>> 13426;
                        break;
                    case 105:
                        value ^= 15 << 14912;
                        break;
                    default:
                        break;
                }
                chars[offset] = (char) value;
                try {
                    offset++;
                    position++;
                    remaining--;
                    throw new IllegalMonitorStateException();
                } catch (Exception e) {
                }
            }
            decoded[index++] = new String(chars).intern();
            if (position >= encoded.length) {
                strings = decoded;
                break;
            }
        }

        // KEYWORD is the only shared token built with keep set to true.
        KEYWORD = new PatternToken(
                strings[1835008 >>> 5074],
                strings[2 << 13057],
                null,
                true
        );

        WORD = new PatternToken(
                strings[5 << 9376],
                strings[18874368 >>> 7509]
        );

        NUMBER = new PatternToken(
                strings[4 >>> 7970],
                strings[65536 >>> Integer.parseInt("", 22)]
        );

        SPACE = new PatternToken(
                strings[-1610612736 >>> 700],
                strings[25165824 >>> 12565]
        );

        SYMBOL = new PatternToken(
                strings[3 << ("3".hashCode() ^ 0x1cb2)],
                strings[102 << 8991]
        );

        // STRING is the only shared token given a group name, so match returns that group's text
        // rather than the whole match.
        STRING = new PatternToken(
                strings[7 << ("21".hashCode() ^ 0x165e)],
                strings[1441792 >>> 2865],
                strings[Integer.parseInt("8", 27) >>> 13442]
        );
        }
    }

    /**
     * These fields are public and mutable; pattern is compiled once in the constructor, so
     * reassigning regex later does not change what is matched.
     */
    public String kind;
    public String regex;
    public Pattern pattern;
    public String groupName;
    public boolean keep;

    public String getKind() {
        return kind;
    }

    public String getRegex() {
        return regex;
    }

    public boolean isKeep() {
        return keep;
    }

    public PatternToken(String kind, String regex) {
        this(kind, regex, null, false);
    }

    public PatternToken(String kind, String regex, String groupName) {
        this(kind, regex, groupName, false);
    }

    public PatternToken(String kind, String regex, String groupName, boolean keep) {
        this.kind = kind;
        this.regex = regex;
        // An invalid regex throws PatternSyntaxException here, which inside the static initializer
        // would stop the class from loading.
        this.pattern = Pattern.compile(regex);
        this.groupName = groupName;
        this.keep = keep;
    }

    public boolean startsWith(String text) {
        Matcher matcher = pattern.matcher(text);
        // lookingAt requires a match starting at index 0 but not covering the whole text; for
        // example, a pattern for digits matches "42 apples".
        return matcher.lookingAt();
    }

    public TokenMatch match(String text) {
        Matcher matcher = pattern.matcher(text);
        if (matcher.lookingAt()) {
            if (groupName != null) {
                // Matcher.group with a name throws IllegalArgumentException if the pattern has no
                // such group, and returns null if the group took no part in the match.
                String matched = matcher.group(groupName);
                // The end passed on is inclusive: for a whole match "abc" in "abc def", end() is
                // 3, so the TokenMatch gets 2, the index of the last matched char.
                return new TokenMatch(matched, matcher.end() - 1);
            }
            String matched = matcher.group(0);
            return new TokenMatch(matched, matcher.end() - 1);
        } else {
            // Null, not an exception, signals that the text does not start with this token.
            return null;
        }
    }

    @Override
    public String toString() {
        return ParserBase.format(
                strings[6656 >>> ("73".hashCode() ^ 0x2b5)],
                new Object[]{kind},
                512 >>> 10921 << (12097 << 7616)
        );
    }

    @Override
    public int hashCode() {
        // Only kind and regex are hashed, the same fields equals compares, so equal tokens always
        // get equal hashes.
        Object[] values = new Object[2];
        values[0] = kind;
        char seed = (char) (3 << 13632 << 923303509 - 923294741);
        values[1] = regex;
        return Hashing.hash(values, seed);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means a subclass instance never equals a plain PatternToken, even
        // with the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        PatternToken that = (PatternToken) o;
        if (!ParserSupport.safeEquals(kind, that.kind, '\0')) return false;
        if (!ParserSupport.safeEquals(regex, that.regex, '\0')) return false;
        return true;
    }

}
