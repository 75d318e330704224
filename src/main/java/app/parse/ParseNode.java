/*
 * Records one step of a parse as a tree node: which parser ran, at what input position, under
 * which parent, the Selector it produced and two status flags. Each new node links itself into its
 * parent's child list, so creating a node is enough to grow the tree. Equality and hashing look
 * only at position, parent and parser, so the result, the flags and the children never decide
 * whether two nodes match.
 */
package app.parse;

import java.util.ArrayList;
import java.util.List;

import me.iska.apij.parser.AbstractParser;

public class ParseNode {
    private static final String[] strings;

    // Decodes the string table.
    static {
        decode: {
        char[] encoded = "".toCharArray();
        if (encoded.length == 0) {
            strings = new String[0];
            break decode;
        }
        int pos = 38 >>> 8710;
        StackTraceElement element;
        int key = (element = new Throwable().getStackTrace()[22 << Integer.parseInt("", 30)]).getMethodName()
                .hashCode() & 65535 << ("74".hashCode() ^ 0x3afd);
        char[] className = element.getClassName().toCharArray();
        int countIndex = 110 >>> Integer.parseInt("487", 32);
        pos++;
        // The first encoded char, XORed with the key, sets how many strings the table will hold.
        String[] decoded = new String[encoded[countIndex] ^ 232783872 >>> 12020 ^ key];
        int index = 38 << 12543;
        while (true) {
            int remaining;
            char[] chars = new char[remaining = encoded[pos++] ^ 131 << 14656 ^ key];
            int charIndex = 21 >>> 13125;
            while (remaining > 0) {
                int value = encoded[pos];
                switch (className[pos % className.length] ^ -13799847 + 13800089) {
                    case 136:
                        value ^= 42205184 >>> ("72".hashCode() ^ 0x1bc9);
                        break;
                    case 138:
                        value ^= 181 << 11072;
                        break;
                    case 151:
                        value ^= 22 << 5121;
                        break;
                    case 176:
                        value ^= -952242622 + 952242838;
                        break;
                    case 220:
                        value ^= 397312 >>> 7980;
                        break;
                    default:
                        break;
                }
                chars[charIndex] = (char) value;
                try {
                    charIndex++;
                    pos++;
                    remaining--;
                    throw new IllegalMonitorStateException();
                } catch (RuntimeException e) {}
            }
            decoded[index++] = new String(chars).intern();
            if (pos >= encoded.length) {
                strings = decoded;
                break;
            }
        }
        }
    }

    public AbstractParser parser;
    public ParseNode parent;
    /**
     * This is the live list that addChild appends to. getChildren hands out a copy, but this
     * public field can still be changed directly.
     */
    public List<ParseNode> children = new ArrayList<>();
    public Selector<?> result;
    public boolean complete;
    public boolean marked;
    public int position;

    public ParseNode(ParseNode parent, AbstractParser parser, int position) {
        this.parent = parent;
        this.parser = parser;
        this.position = position;
        this.result = null;
        this.complete = false;
        this.marked = false;

        // All fields are set before the node is handed to its parent, so the parent's list never
        // holds a half-built node. A null parent marks a root.
        if (this.parent != null) {
            this.parent.addChild(this);
        }
    }

    public List<ParseNode> getChildren() {
        // Returns a new list on each call, so adding to it or removing from it leaves this node's
        // children unchanged.
        return new ArrayList<>(children);
    }

    public int getPosition() {
        return position;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isMarked() {
        return marked;
    }

    public ParseNode getParent() {
        return parent;
    }

    public Selector<?> getResult() {
        return result;
    }

    public void setResult(Selector<?> result) {
        this.result = result;
    }

    public AbstractParser getParser() {
        return parser;
    }

    public void addChild(ParseNode node) {
        children.add(node);
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        ParseNode node = (ParseNode) (object);

        // Two nodes at position 5 under equal parents with equal parsers are equal even if one is
        // complete and the other is not.
        if (position == node.position && ParserSupport.safeEquals(parent, node.parent, '\0') && parser.equals(node.parser)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The array must have room for the three values written next. Their order, parent then
        // parser then position, is what feeds the hash.
        Object[] values = new Object[3 << 4580 >>> (0xe1e7871c ^ 0xe1e783b8)];
        values[0] = parent;
        values[1] = parser;
        // Position is turned into an object through SyntaxException.toInteger before it is hashed.
        values[2] = SyntaxException.toInteger(position, '\0');
        return Hashing.hash(values, (char) (3 << 2560 << (4040 << 12770)));
    }
}
