import java.io.Reader;
import java.util.Vector;

/**
 * Splits HTML into text, start tag and end tag tokens. Entities are decoded,
 * comments and other &lt;!...&gt; declarations are skipped.
 */
public class HtmlTokenizer {
    private Reader in;
    /** A character read ahead, or -2 */
    private int ahead = -2;
    private int type;
    private String text;
    private Vector names = new Vector();
    private Vector values = new Vector();
    private int attr;

    public void setInput(Reader in) {
        this.in = in;
        // A character read ahead from the previous reader would otherwise come first.
        this.ahead = -2;
    }

    /** The type of the current token: 0 text, 1 start tag, 2 end tag. */
    public int getType() {
        return type;
    }

    /** The text, or the tag name in lower case. */
    public String getText() {
        return text;
    }

    /** Moves to the next attribute of the current tag, false when none is left. */
    public boolean nextAttribute() {
        // next() sets attr to -1, so the first call moves to index 0. Calling a getter before this
        // one gives elementAt(-1), which throws.
        return ++attr < names.size();
    }

    public String getAttributeName() {
        return (String) names.elementAt(attr);
    }

    public String getAttributeValue() {
        return (String) values.elementAt(attr);
    }

    private int read() {
        int c = ahead;
        ahead = -2;
        if (c != -2) return c;
        try {
            return in.read();
        } catch (Exception e) {
            return -1;
        }
    }

    private static boolean isNameChar(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    private int skipSpace(int c) {
        while (c >= 0 && c <= ' ') c = read();
        return c;
    }

    /** Reads the next token and returns its type, or -1 at the end. */
    public int next() {
        // Cleared for every token, so text tokens and end tags report no attributes.
        names.removeAllElements();
        values.removeAllElements();
        attr = -1;
        StringBuffer sb = new StringBuffer();
        int c = read();
        while (c == '<') {
            c = read();
            if (c == '!' || c == '?') {
                // a comment runs to "-->", other declarations to '>'
                int dashes = 0;
                // Only "<!--" or "<?--" opens a comment. Otherwise c already holds the next
                // character and the loop starts from it. A '>' ends a comment only after two or
                // more '-' in a row.
                boolean comment = (c = read()) == '-' && (c = read()) == '-';
                while (c != -1 && (c != '>' || (comment && dashes < 2))) {
                    dashes = c == '-' ? dashes + 1 : 0;
                    c = read();
                }
                // Steps past the '>'. A '<' right after it is handled by the same call.
                c = read();
            } else if (c == '/' || isNameChar(c)) {
                type = c == '/' ? 2 : 1;
                if (type == 2) c = read();
                // The name stops at '/', so "<br/>" gives "br".
                while (c > ' ' && c != '>' && c != '/') {
                    sb.append((char) c);
                    c = read();
                }
                text = sb.toString().toLowerCase();
                c = skipSpace(c);
                while (c != -1 && c != '>') {
                    // Attributes of end tags and a stray '/' are read and dropped.
                    c = type == 1 && c != '/' ? attribute(c) : read();
                    c = skipSpace(c);
                }
                // The closing '>' is consumed and not kept in ahead.
                return type;
            } else {
                // a '<' that opens no tag is text
                sb.append('<');
                break;
            }
        }
        while (c != -1 && c != '<') {
            if (c == '&') entity(sb);
            else sb.append((char) c);
            c = read();
        }
        // The '<' or -1 that ended the text is the first read of the next call.
        ahead = c;
        // Empty text can only happen at the end of input, even after a trailing comment.
        if (sb.length() == 0) return -1;
        type = 0;
        text = sb.toString();
        return type;
    }

    /** Reads an attribute starting with c and returns the character after it. */
    private int attribute(int c) {
        StringBuffer sb = new StringBuffer();
        // The name keeps its case, unlike the tag name.
        while (c > ' ' && c != '=' && c != '>' && c != '/') {
            sb.append((char) c);
            c = read();
        }
        String name = sb.toString();
        c = skipSpace(c);
        if (c == '=') {
            sb.setLength(0);
            c = skipSpace(read());
            int quote = c == '"' || c == '\'' ? c : -1;
            if (quote != -1) c = read();
            // A bare value ends at a space or '>', but not at '/', so class=x/y keeps "x/y". A
            // quoted value may hold '>' and the other quote.
            while (c != -1 && (quote == -1 ? c > ' ' && c != '>' : c != quote)) {
                if (c == '&') entity(sb);
                else sb.append((char) c);
                c = read();
            }
            if (quote != -1) c = read();
        }
        // without a value, sb still holds the name
        if (name.length() > 0) {
            names.addElement(name);
            values.addElement(sb.toString());
        }
        return c;
    }

    /** Decodes the entity after a '&' into sb, or copies it as it is. */
    private void entity(StringBuffer sb) {
        StringBuffer e = new StringBuffer();
        int c = read();
        // At most 8 characters are read. Longer names are copied as they stand.
        while (e.length() < 8 && (isNameChar(c) || c == '#')) {
            e.append((char) c);
            c = read();
        }
        String n = e.toString();
        int ch = -1;
        // Without ';' no entity is decoded, so "&x " stays as it is.
        if (c == ';') {
            if (n.equals("amp")) ch = '&';
            else if (n.equals("lt")) ch = '<';
            else if (n.equals("gt")) ch = '>';
            else if (n.equals("quot")) ch = '"';
            else if (n.equals("nbsp")) ch = '\u00A0';
            else if (n.startsWith("#")) {
                // A bad or overflowing number leaves ch at -1, and the entity is copied.
                try {
                    ch = n.startsWith("#x") || n.startsWith("#X")
                        ? Integer.parseInt(n.substring(2), 16) : Integer.parseInt(n.substring(1));
                } catch (Exception ex) {
                }
            }
        }
        // For example, 0x1F600 gives 0xD7C0 + 0x7D = 0xD83D and 0xDC00 + 0x200 = 0xDE00.
        if (ch > 0xFFFF) {
            // above the basic plane: a surrogate pair
            sb.append((char) (0xD7C0 + (ch >> 10))).append((char) (0xDC00 + (ch & 0x3FF)));
        } else if (ch >= 0) {
            sb.append((char) ch);
        } else {
            sb.append('&').append(n);
            // The character after the name, such as ';', a space or '<', is pushed back and read
            // again as text.
            ahead = c;
        }
    }
}
