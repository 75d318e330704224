package app.parse;

public class Token {


    private static final String[] constants;

    // Decodes the string table.
    static {
        decode: {
        char[] encoded = ""
                .toCharArray();
        if (encoded.length == 0) {
            constants = new String[0];
            break decode;
        }
        int offset = 42 << 7743;
        StackTraceElement element;
        int key = (element = new Throwable().getStackTrace()[85 >>> ("".hashCode() ^ 0x135d)]).getMethodName()
                .hashCode() & 1048560 >>> 15940;
        char[] owner = element.getClassName().toCharArray();
        offset++;
        String[] table = new String[encoded[57 >>> 2214] ^ 1073741824 >>> 9627 ^ key];
        int slot = Integer.parseInt("", 31) << 4159;
        while (true) {
            int length;
            char[] chars = new char[length = encoded[offset++] ^ (0x9e7c0478 ^ 0x9e7c04d6) ^ key];
            int index = 122 >>> 2983;
            while (length > 0) {
                int code = encoded[offset];
                switch (owner[offset % owner.length] ^ 6 << 322) {
                    case 54:
                        code ^= 131 << 6240;
                        break;
                    case 60:
                        code ^= -1365177483 + Integer.parseInt("", 20);
                        break;
                    case 76:
                        code ^= 81 << 9440;
                        break;
                    case 98:
                        code ^= 23 << 14498;
                        break;
                    case 125:
                        code ^= 1452940995 - 1452940769;
                        break;
                    default:
                        break;
                }
                chars[index] = (char) code;
                try {
                    index++;
                    offset++;
                    length--;
                    owner.getClass();
                    throw new IllegalMonitorStateException();
                } catch (Exception e) {}
            }
            table[slot++] = new String(chars).intern();
            if (offset >= encoded.length) {
                constants = table;
                break;
            }
        }
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Token token = (Token) o;
        return position == token.position && ParserSupport.safeEquals(text, token.text, '\u0000') && type == token.type;
    }


    public PatternToken type;


    public PatternToken getType() {
        return this.type;
    }

    public int position;


    public String text;


    public Token(String text, int position, PatternToken type) {
        this.text = text;
        this.position = position;
        this.type = type;
    }


    public int getPosition() {
        return this.position;
    }


    public int hashCode() {
        Object[] values = new Object[3];
        values[0] = this.text;
        values[1] = SyntaxException.toInteger(this.position, '\0');
        values[2] = this.type;
        return Hashing.hash(values, (char) 3);
    }


    public String toString() {
        return ParserBase.format(constants[1],
                new Object[] { this.text, this.type.toString() },
                2);
    }

    public String getText() {
        return this.text;
    }
}
