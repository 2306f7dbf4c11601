/*
 * Turns an HTML byte stream into calls on the Browser's panels. parse decodes the stream as UTF-8,
 * pulls tokens and sends each text, start-tag or end-tag token to its handler. The handlers share
 * state across tokens: a stack of panels whose top is the current target, flags for being inside a
 * title or a textarea, and the open select field, option and embedded object. Table cells push a
 * panel and their end tags pop back to it. Style tags push a style on whatever panel is current,
 * so a style opened inside a cell is popped on that cell only if it is closed before the cell
 * ends. Unknown tags are ignored.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class HtmlParser {
    private boolean inTitle;
    private String title;
    private boolean inTextarea;
    private String textareaName;
    private String textareaText;
    private int textareaCols;
    private int textareaRows;
    /**
     * Set by a select start tag that has a name and cleared by the select end tag; while it is
     * null, option text is dropped.
     */
    private ChoiceField selField;
    /**
     * Non-null from an option start tag until the option end tag; while it is set, text tokens
     * become options instead of page text. An option without a value holds the empty string here.
     */
    private String optVal;
    private boolean optSel;
    /**
     * The object made by the latest object tag with a classid; param tags reach it only while it
     * is set.
     */
    private EventAdapter currentObject;
    /**
     * The panel that receives content; it is always the top of the stack, whose bottom is the
     * browser's root panel.
     */
    private Panel current;
    private Vector stack;

    /**
     * Used for the root panel at the start of parse and for each table cell.
     */
    private void pushContainer(Panel panel) {
        this.current = panel;
        this.stack.addElement(this.current);
    }

    private Panel popContainer() {
        int s = this.stack.size();
        // the root panel is never removed
        if (s > 1) {
            // With stack [root, cell] of size 2, current becomes root and the cell is removed;
            // with only the root left, a stray cell end tag leaves the root current.
            this.current = (Panel)this.stack.elementAt(s - 2);
            this.stack.removeElementAt(s - 1);
        } else {
            this.current = (Panel)this.stack.elementAt(s - 1);
        }
        return this.current;
    }

    /**
     * The stack and the title and textarea state are reset on each call, so the stack starts from
     * the root panel for every page. Reading stops when next returns -1.
     */
    public void parse(String url, Browser browser, InputStream is) {
        this.stack = new Vector();
        this.pushContainer(browser.getRootPanel());
        this.inTitle = false;
        this.title = "";
        this.inTextarea = false;
        HtmlTokenizer tok = new HtmlTokenizer();
        try {
            // If building the UTF-8 reader throws, parsing ends with only the root panel pushed
            // and no content added.
            tok.setInput(new InputStreamReader(is, "UTF-8"));
        }
        catch (Exception e) {
            return;
        }
        while (tok.next() != -1) {
            // Token type 0 goes to the text handler, 1 to the start-tag handler and 2 to the
            // end-tag handler; any other type is skipped.
            switch (tok.getType()) {
                case 0: {
                    this.parseText(browser, tok);
                    break;
                }
                case 1: {
                    this.parseStartTag(browser, tok);
                    break;
                }
                case 2: {
                    this.parseEndTag(browser, tok);
                }
            }
        }
    }

    /**
     * Tag and attribute names are compared exactly and case-sensitively, as the tokenizer returns
     * them. Each branch reads all attributes of its tag with nextAttribute before or while acting,
     * and attributes it doesn't name are passed over by the continue chains.
     */
    private void parseStartTag(Browser browser, HtmlTokenizer tok) {
        String tagName = tok.getText();
        if ("body".equals(tagName)) {
            while (tok.nextAttribute()) {
                String attrName = tok.getAttributeName();
                if ("background".equals(attrName)) {
                    this.current.setTitle(tok.getAttributeValue());
                    continue;
                }
                if ("bgcolor".equals(attrName)) {
                    // parseColor falls back to 0xFFFFFF when the value can't be read; the padding
                    // attributes below fall back to 0.
                    this.current.setBackground(ConnectionManager.parseColor(tok.getAttributeValue(), 0xFFFFFF));
                    continue;
                }
                if ("paddingLeft".equals(attrName)) {
                    this.current.setPaddingLeft(ConnectionManager.parseInt(tok.getAttributeValue(), 0));
                    continue;
                }
                if ("paddingTop".equals(attrName)) {
                    this.current.setPaddingTop(ConnectionManager.parseInt(tok.getAttributeValue(), 0));
                    continue;
                }
                if ("paddingRight".equals(attrName)) {
                    this.current.setPaddingRight(ConnectionManager.parseInt(tok.getAttributeValue(), 0));
                    continue;
                }
                if (!"paddingBottom".equals(attrName)) continue;
                this.current.setPaddingBottom(ConnectionManager.parseInt(tok.getAttributeValue(), 0));
            }
        } else if ("center".equals(tagName)) {
            // Uses the same alignment value 1 that p align="center" uses; the center end tag adds
            // a separator and goes back to value 0.
            this.current.addSpace(1);
        } else if ("title".equals(tagName)) {
            // Only sets the flag; parseText stores the text that follows until the title end tag
            // clears it.
            this.inTitle = true;
        } else if ("meta".equals(tagName)) {
            String httpEquiv = null;
            String content = null;
            while (tok.nextAttribute()) {
                String attr = tok.getAttributeName();
                if ("http-equiv".equals(attr)) {
                    httpEquiv = tok.getAttributeValue();
                    continue;
                }
                if (!"content".equals(attr)) continue;
                content = tok.getAttributeValue();
            }
            if (httpEquiv != null && content != null && "refresh".equals(httpEquiv)) {
                String interval = content;
                // Content "5;url=next.html" gives interval "5" and, after the key "url" is
                // stripped, url "next.html". Content "5" gives a null url. Text after ';' without
                // an '=' past its first character also gives a null url. A key other than exactly
                // "url" leaves the whole text after ';' as the url.
                int index = content.indexOf(';');
                String url = null;
                if (index > 0) {
                    interval = content.substring(0, index);
                    url = content.substring(index + 1);
                    index = url.indexOf('=');
                    if (index > 0) {
                        String at = url.substring(0, index);
                        if ("url".equals(at)) {
                            url = url.substring(index + 1);
                        }
                    } else {
                        url = null;
                    }
                }
                try {
                    // A non-numeric interval, including one with surrounding spaces, makes
                    // parseInt throw, and the catch drops the refresh without scheduling anything.
                    int intervalSec = Integer.parseInt(interval);
                    browser.scheduleRefresh(intervalSec, url);
                }
                catch (Exception e) {
                }
            }
        } else if ("a".equals(tagName)) {
            // The style is pushed even without an href, so the end tag's popStyle always has a
            // matching push. Only href changes the look and sets a link; name only sets an anchor.
            this.current.pushStyle();
            while (tok.nextAttribute()) {
                String an = tok.getAttributeName();
                if ("href".equals(an)) {
                    this.current.setFontStyle(Font.STYLE_UNDERLINED);
                    this.current.setColor(255);
                    this.current.setLink(tok.getAttributeValue());
                    continue;
                }
                if (!"name".equals(an)) continue;
                this.current.setAnchor(tok.getAttributeValue());
            }
        } else if ("font".equals(tagName)) {
            // Each font tag pushes one style. Size values 1 to 7 map to 8, 9, 10, 11, 12, 14 and
            // 16. Any other size text, such as "+1", leaves the size unchanged, and an unreadable
            // color falls back to 0.
            this.current.pushStyle();
            while (tok.nextAttribute()) {
                String attr = tok.getAttributeName();
                if ("color".equals(attr)) {
                    this.current.setColor(ConnectionManager.parseColor(tok.getAttributeValue(), 0));
                    continue;
                }
                if (!"size".equals(attr)) continue;
                String size = tok.getAttributeValue();
                if ("1".equals(size)) {
                    this.current.setFontSize(8);
                    continue;
                }
                if ("2".equals(size)) {
                    this.current.setFontSize(9);
                    continue;
                }
                if ("3".equals(size)) {
                    this.current.setFontSize(10);
                    continue;
                }
                if ("4".equals(size)) {
                    this.current.setFontSize(11);
                    continue;
                }
                if ("5".equals(size)) {
                    this.current.setFontSize(12);
                    continue;
                }
                if ("6".equals(size)) {
                    this.current.setFontSize(14);
                    continue;
                }
                if (!"7".equals(size)) continue;
                this.current.setFontSize(16);
            }
        } else if ("form".equals(tagName)) {
            // isPost becomes 1 only for a method equal to "post" in any letter case; any other
            // method keeps 0.
            int isPost = 0;
            String action = null;
            while (tok.nextAttribute()) {
                String key = tok.getAttributeName();
                if ("action".equals(key)) {
                    action = tok.getAttributeValue();
                    continue;
                }
                if (!"method".equals(key)) continue;
                String method = tok.getAttributeValue().toLowerCase();
                if (!"post".equals(method)) continue;
                isPost = 1;
            }
            // A form tag without an action attribute starts no form on the panel.
            if (action != null) {
                this.current.beginForm(action, isPost);
            }
        } else if ("input".equals(tagName)) {
            String type = null;
            String name = null;
            String value = null;
            boolean selected = false;
            // The width defaults to 10, and it stays 10 when the size value can't be parsed.
            int size = 10;
            while (tok.nextAttribute()) {
                String attr = tok.getAttributeName();
                if ("type".equals(attr)) {
                    type = tok.getAttributeValue();
                    continue;
                }
                if ("name".equals(attr)) {
                    name = tok.getAttributeValue();
                    continue;
                }
                if ("value".equals(attr)) {
                    value = tok.getAttributeValue();
                    continue;
                }
                if ("checked".equals(attr)) {
                    String chk = tok.getAttributeValue();
                    // Only the value "checked" selects the box; any other value of the attribute
                    // leaves it unselected.
                    selected = "checked".equals(chk);
                    continue;
                }
                if (!"size".equals(attr)) continue;
                String s = tok.getAttributeValue();
                size = ConnectionManager.parseInt(s, 10);
            }
            // The last argument tells the panel which kind to make. Checkbox and radio choices
            // pass 0 and 1. Text, password and numeric inputs pass 0, 1 and 2 and are made with
            // one row. Submit and reset buttons pass 0 and 1. Unknown or missing types add
            // nothing.
            if ("checkbox".equals(type)) {
                this.current.addChoice(name, value, selected, 0);
            } else if ("radio".equals(type)) {
                this.current.addChoice(name, value, selected, 1);
            } else if ("numeric".equals(type)) {
                this.current.addTextInput(1, size, name, value, 2);
            } else if ("text".equals(type)) {
                this.current.addTextInput(1, size, name, value, 0);
            } else if ("password".equals(type)) {
                this.current.addTextInput(1, size, name, value, 1);
            } else if ("reset".equals(type)) {
                this.current.addButton(name, value, 1);
            } else if ("submit".equals(type)) {
                this.current.addButton(name, value, 0);
            } else if ("hidden".equals(type)) {
                this.current.addHidden(name, value);
            }
        } else if ("textarea".equals(tagName)) {
            // Starts collecting a textarea with defaults of 4 rows, 40 columns and an empty name
            // and text, which the attributes may override. The field itself is added only at the
            // end tag, using the text gathered in between.
            this.inTextarea = true;
            this.textareaCols = 40;
            this.textareaRows = 4;
            this.textareaName = "";
            this.textareaText = "";
            while (tok.nextAttribute()) {
                String attr = tok.getAttributeName();
                if ("rows".equals(attr)) {
                    this.textareaRows = ConnectionManager.parseInt(tok.getAttributeValue(), 4);
                    continue;
                }
                if ("cols".equals(attr)) {
                    this.textareaCols = ConnectionManager.parseInt(tok.getAttributeValue(), 40);
                    continue;
                }
                if (!"name".equals(attr)) continue;
                this.textareaName = tok.getAttributeValue();
            }
        } else if ("select".equals(tagName)) {
            String name = null;
            // multiple is set only by the value "multiple", and size defaults to 1, including when
            // it can't be parsed.
            boolean multiple = false;
            int size = 1;
            while (tok.nextAttribute()) {
                String attr = tok.getAttributeName();
                if ("multiple".equals(attr)) {
                    String mult = tok.getAttributeValue();
                    multiple = "multiple".equals(mult);
                    continue;
                }
                if ("size".equals(attr)) {
                    String s = tok.getAttributeValue();
                    size = ConnectionManager.parseInt(s, 1);
                    continue;
                }
                if (!"name".equals(attr)) continue;
                name = tok.getAttributeValue();
            }
            // Without a name no field is made and selField keeps its earlier value, which is null
            // after any closed select, so the option text that follows is dropped by parseText.
            if (name != null) {
                this.selField = this.current.addSelect(name, size, multiple);
            }
        } else if ("option".equals(tagName)) {
            String val = null;
            boolean sel = false;
            while (tok.nextAttribute()) {
                String attr = tok.getAttributeName();
                if ("selected".equals(attr)) {
                    String syes = tok.getAttributeValue();
                    sel = "selected".equals(syes);
                    continue;
                }
                if (!"value".equals(attr)) continue;
                val = tok.getAttributeValue();
            }
            // An option without a value stores the empty string, so optVal is still non-null and
            // marks the following text as the option's. parseText then turns the empty string into
            // null, so the option's value falls back to its text.
            this.optSel = sel;
            this.optVal = val == null ? "" : val;
        } else if ("hr".equals(tagName)) {
            this.current.addBreak();
        } else if ("br".equals(tagName)) {
            this.current.addSeparator();
        } else if ("b".equals(tagName)) {
            // Each of b, i and u pushes a style before setting its flag; the matching end tag pops
            // it.
            this.current.pushStyle();
            this.current.setFontStyle(Font.STYLE_BOLD);
        } else if ("i".equals(tagName)) {
            this.current.pushStyle();
            this.current.setFontStyle(Font.STYLE_ITALIC);
        } else if ("u".equals(tagName)) {
            this.current.pushStyle();
            this.current.setFontStyle(Font.STYLE_UNDERLINED);
        } else if ("h1".equals(tagName) || "h2".equals(tagName) || "h3".equals(tagName) || "h4".equals(tagName) || "h5".equals(tagName)) {
            this.current.pushStyle();
            this.current.setFontStyle(Font.STYLE_BOLD);
            if ("h1".equals(tagName)) {
                this.current.setFontSize(16);
            } else if ("h2".equals(tagName)) {
                this.current.setFontSize(14);
            } else if ("h3".equals(tagName)) {
                this.current.setFontSize(12);
            } else {
                this.current.setFontSize(11);
            }
        } else if ("p".equals(tagName) || "span".equals(tagName)) {
            // Each align attribute adds a space entry: 2 for right, 1 for center and 0 for any
            // other value. A p or span without align adds nothing.
            while (tok.nextAttribute()) {
                String attrName = tok.getAttributeName();
                if (!"align".equals(attrName)) continue;
                String align = tok.getAttributeValue();
                if ("right".equals(align)) {
                    this.current.addSpace(2);
                    continue;
                }
                if ("center".equals(align)) {
                    this.current.addSpace(1);
                    continue;
                }
                this.current.addSpace(0);
            }
        } else if ("div".equals(tagName)) {
            // div is accepted but adds nothing
        } else if ("img".equals(tagName)) {
            String alt = null;
            String src = null;
            while (tok.nextAttribute()) {
                String attrName = tok.getAttributeName();
                if ("src".equals(attrName)) {
                    src = tok.getAttributeValue();
                    continue;
                }
                if (!"alt".equals(attrName)) continue;
                alt = tok.getAttributeValue();
            }
            // Only src leads to content; an img without src adds nothing.
            if (src != null) {
                this.current.addImage(src);
            }
        } else if ("table".equals(tagName)) {
            // Defaults when an attribute is missing are width 0, border 1, border colour 0,
            // background -1, padding 1 and spacing 2. Unreadable values fall back to the same
            // numbers.
            int border = 1;
            int width = 0;
            int bgColor = -1;
            int border_color = 0;
            int spacing = 2;
            int padding = 1;
            while (tok.nextAttribute()) {
                String attr = tok.getAttributeName();
                if ("width".equals(attr)) {
                    width = ConnectionManager.parseInt(tok.getAttributeValue(), 0);
                    continue;
                }
                if ("border".equals(attr)) {
                    border = ConnectionManager.parseInt(tok.getAttributeValue(), 1);
                    continue;
                }
                if ("bordercolor".equals(attr)) {
                    border_color = ConnectionManager.parseColor(tok.getAttributeValue(), 0);
                    continue;
                }
                if ("bgcolor".equals(attr)) {
                    bgColor = ConnectionManager.parseColor(tok.getAttributeValue(), -1);
                    continue;
                }
                if ("cellpadding".equals(attr)) {
                    padding = ConnectionManager.parseInt(tok.getAttributeValue(), 1);
                    continue;
                }
                if (!"cellspacing".equals(attr)) continue;
                spacing = ConnectionManager.parseInt(tok.getAttributeValue(), 2);
            }
            // The table begins on the current panel, and the cells are later made from that panel
            // through beginCell.
            this.current.beginTable(width, border, border_color, bgColor, padding, spacing);
        } else if ("tr".equals(tagName)) {
            // valign "bottom" gives 2, "center" gives 1 and anything else gives 0.
            int align = 0;
            int bgColor = -1;
            while (tok.nextAttribute()) {
                String attr = tok.getAttributeName();
                if ("bgcolor".equals(attr)) {
                    bgColor = ConnectionManager.parseColor(tok.getAttributeValue(), -1);
                    continue;
                }
                if (!"valign".equals(attr)) continue;
                String v = tok.getAttributeValue();
                if ("bottom".equals(v)) {
                    align = 2;
                    continue;
                }
                if (!"center".equals(v)) continue;
                align = 1;
            }
            this.current.beginRow(align, bgColor);
        } else if ("td".equals(tagName) || "th".equals(tagName)) {
            int cols = 1;
            int rows = 1;
            int halign = 0;
            int valign = 0;
            int width = 0;
            int height = 0;
            int bgColor = -1;
            while (tok.nextAttribute()) {
                String attr = tok.getAttributeName();
                if ("colspan".equals(attr)) {
                    cols = ConnectionManager.parseInt(tok.getAttributeValue(), 1);
                    continue;
                }
                if ("rowspan".equals(attr)) {
                    rows = ConnectionManager.parseInt(tok.getAttributeValue(), 1);
                    continue;
                }
                if ("bgcolor".equals(attr)) {
                    // Unlike the -1 default, an unreadable cell bgcolor falls back to 0xFFFFFF.
                    bgColor = ConnectionManager.parseColor(tok.getAttributeValue(), 0xFFFFFF);
                    continue;
                }
                if ("width".equals(attr)) {
                    width = ConnectionManager.parseInt(tok.getAttributeValue(), 0);
                    continue;
                }
                if ("height".equals(attr)) {
                    height = ConnectionManager.parseInt(tok.getAttributeValue(), 0);
                    continue;
                }
                // align "right" gives 2 and "center" gives 1; any other value leaves 0, which adds
                // no space.
                if ("align".equals(attr)) {
                    String s = tok.getAttributeValue();
                    if ("right".equals(s)) {
                        halign = 2;
                        continue;
                    }
                    if ("center".equals(s)) {
                        halign = 1;
                    }
                    continue;
                }
                if (!"valign".equals(attr)) continue;
                String v = tok.getAttributeValue();
                if ("bottom".equals(v)) {
                    valign = 2;
                    continue;
                }
                if (!"center".equals(v)) continue;
                valign = 1;
            }
            // beginCell returns the cell's panel. The alignment space goes into that cell, and
            // pushContainer then stacks it so the matching end tag returns to the table's panel.
            // Example: inside the root, td makes the stack [root, cell] and the td end tag
            // restores the root.
            this.current = this.current.beginCell(cols, rows, width, height, valign, bgColor);
            if (halign != 0) {
                this.current.addSpace(halign);
            }
            this.pushContainer(this.current);
            // The bold is pushed on the cell's own style, and the th end tag pops it before
            // leaving the cell.
            if ("th".equals(tagName)) {
                this.current.pushStyle();
                this.current.setFontStyle(Font.STYLE_BOLD);
            }
        } else if ("object".equals(tagName)) {
            // Width and height stay -1 when missing or unreadable. Without a classid no object is
            // made and currentObject keeps its earlier value.
            int width = -1;
            int height = -1;
            String classId = null;
            while (tok.nextAttribute()) {
                String attr = tok.getAttributeName();
                if ("width".equals(attr)) {
                    width = ConnectionManager.parseInt(tok.getAttributeValue(), -1);
                    continue;
                }
                if ("height".equals(attr)) {
                    height = ConnectionManager.parseInt(tok.getAttributeValue(), -1);
                    continue;
                }
                if (!"classid".equals(attr)) continue;
                classId = tok.getAttributeValue();
            }
            if (classId != null) {
                this.currentObject = this.current.addObject(classId, width, height);
            }
        } else if ("param".equals(tagName) && this.currentObject != null) {
            String name = null;
            String value = null;
            while (tok.nextAttribute()) {
                String attr = tok.getAttributeName();
                if ("name".equals(attr)) {
                    name = tok.getAttributeValue();
                    continue;
                }
                if (!"value".equals(attr)) continue;
                value = tok.getAttributeValue();
            }
            // Each param passes its name and value to onChange, even when one of them is missing
            // and so still null.
            this.currentObject.onChange(name, value);
        }
    }

    /**
     * Undoes the effects of start tags. End tags of style tags pop styles. The center, h1 to h5
     * and p end tags add a separator and then go back to alignment value 0. Cell end tags pop the
     * panel stack. Tags not listed here need nothing at their end.
     */
    private void parseEndTag(Browser browser, HtmlTokenizer tok) {
        String tagName = tok.getText();
        if ("center".equals(tagName)) {
            this.current.addSeparator();
            this.current.addSpace(0);
        } else if ("a".equals(tagName)) {
            // The link group ends before the style pushed at the start of the a tag is restored.
            this.current.endGroup();
            this.current.popStyle();
        } else if ("b".equals(tagName)) {
            this.current.popStyle();
        } else if ("i".equals(tagName)) {
            this.current.popStyle();
        } else if ("u".equals(tagName)) {
            this.current.popStyle();
        } else if ("h1".equals(tagName) || "h2".equals(tagName) || "h3".equals(tagName) || "h4".equals(tagName) || "h5".equals(tagName)) {
            this.current.addSeparator();
            this.current.addSpace(0);
            this.current.popStyle();
        } else if ("p".equals(tagName)) {
            this.current.addSeparator();
            this.current.addSpace(0);
        } else if ("font".equals(tagName)) {
            this.current.popStyle();
        } else if ("title".equals(tagName)) {
            this.inTitle = false;
        } else if ("form".equals(tagName)) {
            // closing a form needs no action
        } else if ("textarea".equals(tagName)) {
            // The flag check means a stray end tag adds nothing. The field gets the gathered rows,
            // columns, name and text, with kind 0, as a text input does.
            if (this.inTextarea) {
                this.current.addTextInput(this.textareaRows, this.textareaCols, this.textareaName, this.textareaText, 0);
                this.inTextarea = false;
            }
        } else if ("select".equals(tagName)) {
            // Clearing selField stops later options from going into this select.
            this.selField = null;
        } else if ("option".equals(tagName)) {
            // Clearing optVal sends later text tokens back to normal handling.
            this.optVal = null;
        } else if ("table".equals(tagName)) {
            // Runs on the panel that is current once the cells are popped; that is the panel that
            // began the table only if every td and th was closed.
            this.current.endTable();
        } else if ("td".equals(tagName)) {
            // The td end tag pops the stack without touching styles, whereas the th end tag first
            // pops the bold pushed at its start.
            this.popContainer();
        } else if ("th".equals(tagName)) {
            this.current.popStyle();
            this.popContainer();
        } else if ("object".equals(tagName)) {
            this.currentObject = null;
        }
    }

    private void parseText(Browser browser, HtmlTokenizer tok) {
        // Text goes to exactly one place, checked in this order: the title, the open option, the
        // textarea, then the page.
        if (this.inTitle) {
            // Each text token replaces the title, so only the last text inside the title is kept.
            this.title = tok.getText();
            return;
        }
        if (this.optVal != null) {
            // With no select open, option text is dropped and never shown on the page either.
            if (this.selField != null) {
                if (this.optVal.length() == 0) {
                    this.optVal = null;
                }
                this.selField.addOption(tok.getText(), this.optVal, this.optSel);
            }
            return;
        }
        if (this.inTextarea) {
            // Textarea text is appended raw, so it keeps its whitespace and line breaks.
            this.textareaText = this.textareaText + tok.getText();
            return;
        }
        String original = tok.getText();
        String txt = original.trim();
        // Text made only of whitespace, such as "\n  ", becomes one space, and an empty token
        // stays empty and adds nothing. Otherwise trim removes all edge whitespace, and only a
        // leading or trailing plain space is put back. So "\nfoo" loses its break, but " foo"
        // keeps one space.
        if (txt.length() == 0 && original.length() > 0) {
            txt = " ";
        } else {
            if (original.startsWith(" ")) {
                txt = " " + txt;
            }
            if (original.endsWith(" ")) {
                txt = txt + " ";
            }
        }
        if (txt.length() > 0) {
            // collapse runs of whitespace and control characters into a single space
            StringBuffer sb = new StringBuffer(txt.length());
            boolean lastWasSpace = false;
            for (int i = 0; i < txt.length(); ++i) {
                char ch = txt.charAt(i);
                // Every char at or below ' ' counts as space, so " Hello\n\t world " comes out as
                // " Hello world ".
                if (ch > ' ') {
                    lastWasSpace = false;
                    sb.append(ch);
                    continue;
                }
                if (lastWasSpace) continue;
                lastWasSpace = true;
                sb.append(' ');
            }
            this.current.addText(sb.toString());
        }
    }
}
