package app.parse;

import java.util.function.Predicate;

import me.iska.apij.parser.AbstractParser;

public class FilteredParser extends AbstractParser {

    private static final String[] strings;
    public AbstractParser inner;
    public Predicate<Selector<?>> filter;

    public FilteredParser(AbstractParser inner, Predicate<Selector<?>> filter) {
        this.inner = inner;
        this.filter = filter;
    }

    @Override
    public int hashCode() {
        return Hashing.hash(new Object[]{this.inner, this.filter}, (char) 3);
    }

    @Override
    public Selector<?> doParse(Session session, int index) {
        session.instances.push(this, index);
        Selector<?> selector = session.getParser(index, this);
        if (session.hasParser(index, this)) {
            session.instances.pop(selector != null, true, selector);
            return selector;
        }
        selector = this.inner.doParse(session, index);
        try {
            // a result is kept only when the filter accepts it
            if (selector != null && (this.filter == null || !this.filter.test(selector))) {
                selector = null;
            }
            session.instances.unwind(selector != null, selector);
        } catch (ParseFailure e) {
            ErrorMap.lastError = e;
            throw e;
        }
        return selector;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        FilteredParser that = (FilteredParser)o;
        if (!this.inner.equals(that.inner)) return false;
        if (!ParserSupport.safeEquals(this.filter, that.filter, '\u0000')) return false;
        return true;
    }

    static {
        // decodes the string table; the key depends on the calling class and method name
        decode: {
        char[] data = "".toCharArray();
        if (data.length == 0) {
            strings = new String[0];
            break decode;
        }
        int pos = ("".hashCode() ^ 0x66a) << 3871;
        StackTraceElement element;
        int key = (element = new Throwable().getStackTrace()[113 >>> 4199]).getMethodName().hashCode()
                & -40803055 - -40868590;
        char[] className = element.getClassName().toCharArray();
        int countIndex = 84 >>> Integer.parseInt("", 20);
        pos++;
        String[] decoded = new String[data[countIndex] ^ 127 << 4032 ^ key];
        int slot = 82 >>> ("".hashCode() ^ 0x38b6);
        while (true) {
            int remaining;
            char[] chars = new char[remaining = data[pos++] ^ 13056 >>> 7271 ^ key];
            int charIndex = 22 << 3967;
            while (remaining > 0) {
                int value = data[pos];
                switch (className[pos % className.length] ^ 45 << 9410) {
                    case 144: {
                        value ^= -987087347 - -987087579;
                        break;
                    }
                    case 154: {
                        value ^= "".hashCode() ^ 0xecda5e80 ^ 0xecda58b3;
                        break;
                    }
                    case 206: {
                        value ^= 0x56d0eab1 ^ 0x56d0ea1c;
                        break;
                    }
                    case 209: {
                        value ^= ("".hashCode() ^ 0xb2621) >>> 8749;
                        break;
                    }
                    case 217: {
                        value ^= 165 << 2912;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                chars[charIndex] = (char) value;
                try {
                    charIndex++;
                    pos++;
                    remaining--;
                    data.getClass();
                    throw new IllegalMonitorStateException();
                } catch (Exception e) {}
            }
            decoded[slot++] = new String(chars).intern();
            if (pos >= data.length) {
                strings = decoded;
                break;
            }
        }
        }
    }
}
