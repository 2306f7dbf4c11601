/*
 * Parses one page with HtmlParser into a new Browser, lays out its root panel at width 170 and
 * checks the tree by reflection. It covers text and link blocks, the image, table rows and cell
 * widths, the link's focus group and the form items. TestPhone.start is needed first so that
 * CricketCast.getInstance gives a MIDlet for Display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class PageLayoutTest {

    @Test
    public void parsedPageIsLaidOutWithLinkTableAndForm() throws Exception {
        TestPhone.start();
        // A new Browser, not the app's, so the app's own pages cannot change what is laid out.
        Browser browser = new Browser(Display.getDisplay(CricketCast.getInstance()));
        new HtmlParser().parse("http://app.example/cricket/w/m/page", browser, new ByteArrayInputStream(TestPhone.page(
                "Hello <a href=\"next\">next page</a><img src=\"/pic.png\">"
                + "<table width=\"120\"><tr bgcolor=\"#00ff00\"><td colspan=\"2\">wide</td></tr><tr><td>a</td><td>bb</td></tr><tr><td>c</td></tr></table>"
                + "<form action=\"/go\"><input type=\"checkbox\" name=\"c\" value=\"1\" checked>"
                + "<select name=\"s\"><option value=\"x\">Ex</option><option value=\"y\" selected>Why</option></select>"
                + "<input type=\"submit\" value=\"Go\"></form>")));
        Panel root = browser.getRootPanel();
        // The width is set before layout, which positions children from it.
        root.setWidth(170);
        root.layout(null);

        Vector children = (Vector) TestPhone.field(root, "children");
        // Seven children: text, link, image, table, checkbox, select and button.
        assertEquals(7, children.size());
        TextBlock text = (TextBlock) children.elementAt(0);
        TextBlock link = (TextBlock) children.elementAt(1);
        assertEquals("Hello ", text.text);
        // The link text gets colour 255, that is 0x0000ff.
        assertEquals(255, link.color);
        assertTrue(children.elementAt(2) instanceof ImageView);

        // newFocus holds the link's Group, which keeps the relative URL "next" and owns the same
        // link block.
        Group group = (Group) ((Vector) TestPhone.field(browser, "newFocus")).elementAt(0);
        assertEquals("next", group.url);
        assertSame(link, ((Vector) TestPhone.field(group, "children")).elementAt(0));

        TableLayout table = (TableLayout) children.elementAt(3);
        assertTrue(table.getY() >= text.getY() + text.getHeight());
        Vector rows = (Vector) TestPhone.field(table, "rows");
        LayoutCell wide = (LayoutCell) ((Vector) rows.elementAt(0)).elementAt(0);
        LayoutCell a = (LayoutCell) ((Vector) rows.elementAt(1)).elementAt(0);
        LayoutCell b = (LayoutCell) ((Vector) rows.elementAt(1)).elementAt(1);
        assertEquals(0x00ff00, wide.background);
        // Column widths follow content: "bb" is wider than "a".
        assertTrue(a.element.getWidth() > 0 && b.element.getWidth() > a.element.getWidth());
        // The colspan 2 cell spans both columns, so its width is their sum.
        assertEquals(a.element.getWidth() + b.element.getWidth(), wide.element.getWidth());
        assertEquals(wide.element.getWidth(), TestPhone.field(table, "contentWidth"));

        HtmlForm form = browser.getCurrentForm();
        assertEquals(3, form.size());
        // The checkbox is the same object in the panel and in the form.
        assertSame(children.elementAt(4), form.getItem(0));
        // A checked checkbox gives its value "1", and the select gives its selected option's value
        // "y".
        assertEquals("1", form.getItem(0).getData());
        assertEquals("y", form.getItem(1).getData());
        assertTrue(form.getItem(2) instanceof ButtonItem);
        assertTrue(form.getItem(0).getY() >= table.getY() + table.getHeight());
    }
}
