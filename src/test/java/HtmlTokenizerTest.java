/*
 * Feeds short HTML strings to HtmlTokenizer through a StringReader and checks what next() returns.
 * As asserted here, 0 is text, 1 a start tag, 2 an end tag and -1 the end of input. It also checks
 * lower-cased tag names, attribute walking and entity decoding.
 */
import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class HtmlTokenizerTest {
    private static HtmlTokenizer tokens(String html) {
        HtmlTokenizer tok = new HtmlTokenizer();
        tok.setInput(new StringReader(html));
        return tok;
    }

    /** The attributes of the current tag as "name=value;" */
    private static String attributes(HtmlTokenizer tok) {
        StringBuilder sb = new StringBuilder();
        while (tok.nextAttribute()) sb.append(tok.getAttributeName()).append('=').append(tok.getAttributeValue()).append(';');
        return sb.toString();
    }

    @Test
    public void attributeValuesMayBeQuotedOrBare() {
        HtmlTokenizer tok = tokens("<A HREF=\"/a b\" title='it\"s' size=3 class=x/y>");
        assertEquals(1, tok.next());
        // Tag names come back lower-case, while attribute names keep their case ("HREF").
        assertEquals("a", tok.getText());
        assertEquals("HREF=/a b;title=it\"s;size=3;class=x/y;", attributes(tok));
        assertEquals(-1, tok.next());
    }

    @Test
    public void valuelessAttributeGivesItsName() {
        HtmlTokenizer tok = tokens("<option selected value=v><input checked/></option>");
        tok.next();
        assertEquals("selected=selected;value=v;", attributes(tok));
        // "/>" still gives a start tag, with no end tag after it.
        assertEquals(1, tok.next());
        assertEquals("checked=checked;", attributes(tok));
        assertEquals(2, tok.next());
        assertEquals("option", tok.getText());
    }

    @Test
    public void entitiesAreDecoded() {
        HtmlTokenizer tok = tokens("a&amp;b&lt;&gt;&quot;&#65;&nbsp;&x <p title=\"&lt;q&gt;\">");
        assertEquals(0, tok.next());
        // &#65; gives 'A' and &nbsp; gives U+00A0, while the unknown "&x" is kept as written.
        assertEquals("a&b<>\"A\u00A0&x ", tok.getText());
        tok.next();
        assertEquals("title=<q>;", attributes(tok));
        assertEquals(-1, tok.next());
    }
}
