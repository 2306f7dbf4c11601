/*
 * Lays child widgets out in lines, wrapping when a line fills the inner width and shifting each
 * finished line left, centre or right. The add methods used while building a page append children
 * and register links, form items and tables with the browser. layout then resets the cursor and
 * lets each child call back into advance, addDeferred, setRowHeight and flushRow on this panel. A
 * nested panel starts at its parent's cursor and, when done, ends the parent's line with at least
 * its own content height. Styles and open tables are kept as stacks, so push/pop and begin/end
 * calls must nest.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A basic panel container which contains child {@link Widget} instances.
 *
 */
public class Panel extends Widget {
    /** Style stack of this panel */
    private Vector styleStack;
    /** Style of the panel */
    private TextFont style;
    /** Current alignment mode */
    private int align;
    /** The current accumulated width of this row */
    private int rowAdvance;
    /**
     * Sum of the heights of all flushed lines. It is the y offset of the next line.
     */
    private int contentHeight;
    /**
     * Tallest height passed to advance or flushRow on the current line.
     */
    private int lineHeight;
    /**
     * Largest value given to setRowHeight on this line. flushRow moves text segments down by it.
     */
    private int rowHeight;
    /**
     * Widest line seen so far, including its alignment offset.
     */
    private int maxRowWidth;
    private Vector children;
    /**
     * Widgets placed on the current line that still await their alignment shift. It exists only
     * while layout runs.
     */
    private Vector pendingWidgets;
    /**
     * Stack of open tables. The top one receives rows and cells.
     */
    private Vector tables;
    private Browser browser;
    /**
     * Open link group. While set, images and text join it.
     */
    private Group currentGroup;
    /** The background colour, or transparent if negative */
    private int backgroundColor;
    /**
     * Each padding setter ignores negative values, so padding never drops below zero.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    
    
    /**
     * Creates a new, empty panel.
     */
    public Panel(final Browser browser) {
        this.browser = browser;
        this.children = new Vector();
        // Default style: size 9, plain, colour 0. A background of -1 means none is painted.
        this.style = new TextFont();
        style.setFamily("");
        style.setSize(9);
        style.setStyle(Font.STYLE_PLAIN);
        style.setColor(0);
        this.currentGroup = null;
        this.backgroundColor = -1;
    }
    
    public Browser getBrowser() {
        return browser;
    }
    
    public void setWidth(int width) {
        this.width = width;
    }
    
    /**
     * Obtains the preferred width of this panel.
     * @return
     */
    public int getPreferredWidth() {
        // Widest line plus horizontal padding.
        return maxRowWidth + paddingLeft + paddingRight;
    }
    
    /**
     * Gets the total height of this element, after being laid out.
     * @return the total height
     */
    public int getHeight() {
        // Laid-out content height plus vertical padding.
        return this.height + paddingTop + paddingBottom;
    }

    public void setPaddingLeft(int px) {
        if (px >= 0)
            this.paddingLeft = px;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }
    
    public void setPaddingTop(int px) {
        if (px >= 0)
            this.paddingTop = px;
    }
    
    public void setPaddingRight(int px) {
        if (px >= 0)
            this.paddingRight = px;
    }
    
    public int getPaddingRight() {
        return paddingRight;
    }
    
    public void setPaddingBottom(int px) {
        if (px >= 0)
            this.paddingBottom = px;
    }

    /**
     * Shifts this element, and any sub-elements the specified x offset.
     */
    public void shiftX(int dx) {
        super.shiftX(dx);
        // Children hold absolute positions taken from the panel cursor, so they must move with the
        // panel.
        for (int i = children.size() - 1; i >= 0; i--)
            ((Widget) children.elementAt(i)).shiftX(dx);
    }
    
    /**
     * Shifts this element, and any sub-elements the specified y offset.
     */
    public void shiftY(int dy) {
        super.shiftY(dy);
        for (int i = children.size() - 1; i >= 0; i--)
            ((Widget) children.elementAt(i)).shiftY(dy);
    }
    
    public void setBackground(int color) {
        this.backgroundColor = color;
    }
    
    /**
     * Sets the title of this panel.
     * @param title the title of the panel
     */
    public void setTitle(String title) {        
    }
    
    /**
     * Layout this panel and all the panel children of this widget.
     * @param parent the parent panel, or null.
     */
    public void layout(Panel parent) {
        if (parent != null) {
            // A nested panel starts at the parent's cursor, so its coordinates are absolute.
            this.x = parent.getCursorX();
            this.y = parent.getCursorY();
        }
        this.rowAdvance = 0;
        this.contentHeight = 0;
        this.lineHeight = 0;
        this.rowHeight = 0;
        this.maxRowWidth = 0;
        this.height = 0;
        this.align = 0;
        this.pendingWidgets = new Vector();
        for (int i = 0, len = children.size(); i < len; i++) {
            Widget w = (Widget) children.elementAt(i);
            w.layout(this);
        }
        // Flushes the last open line. Ending the parent's line with contentHeight makes that line
        // at least as tall as this panel.
        this.flushRow(0);
        if (parent != null)
            parent.flushRow(this.contentHeight);
        this.pendingWidgets.removeAllElements();
        this.pendingWidgets = null;
    }

    /**
     * Paint this panel and it's subpanels
     */
    public void paint(Graphics g, int offsetX, int offsetY) {
        if (backgroundColor >= 0) {
            g.setColor(backgroundColor);
            // The fill covers the padding; children are painted shifted by the left and top
            // padding.
            g.fillRect(offsetX + this.x, offsetY + this.y, this.width, this.height + paddingTop + paddingBottom);
        }
        for (int i = 0, len = children.size(); i < len; i++) {
            Widget w = (Widget) children.elementAt(i);
            w.paint(g, offsetX + paddingLeft, offsetY + paddingTop);
        }
    }
    
    public boolean hasChildren() {
        return children.size() > 0;
    }
    
    /**
     * Obtains the width remaining on the current layout row/line.
     * @return
     */
    public int getRemainingWidth() {
        // For example, width 200, padding 5 and 5, and 120 already used leaves 70.
        return width - paddingLeft - paddingRight - rowAdvance;
    }
    
    /**
     * Determiens if the current row/line is empty.
     */
    public boolean isLineEmpty() {
        return this.rowAdvance == 0;
    }
    
    /**
     * Obtains the current cursor x-position (absolute in panel coordinate system)
     * @return
     */
    public int getCursorX() {
        return this.rowAdvance + x;
    }
    
    /**
     * Obtains the current cursor y-position (absolute in panel coordinate system)
     * @return
     */
    public int getCursorY() {
        return this.contentHeight + y;
    }
    
    /**
     * Records the tallest item on the line and moves the cursor. If inner width is 190 and 150 is
     * used, a dx of 50 reaches 200 and wraps the line.
     */
    public void advance(int dx, int dy) {
        if (dy > lineHeight) lineHeight = dy;
        if (rowAdvance > maxRowWidth) maxRowWidth = rowAdvance;
        this.rowAdvance += dx;
        if (this.rowAdvance >= width - paddingLeft - paddingRight) {
            this.flushRow(0);
        } else if (rowAdvance > maxRowWidth) {
            maxRowWidth = rowAdvance;
        }
    }
    
    public void setRowHeight(int rowHeight) {
        if (rowHeight > this.rowHeight)
            this.rowHeight = rowHeight;
    }
    
    public void addDeferred(Widget w) {
        pendingWidgets.addElement(w);
    }

    /**
     * Applies a line break. A panel is a sequence of lines, so even no content
     * will still result in out-putting a line break (unless the panel has just
     * been flushed).
     * @param baseHeight the minimum height of the line being ended.
     */
    public void flushRow(int baseHeight) {
        if (baseHeight > lineHeight)
            lineHeight = baseHeight;
        int offsetX = 0;
        // With 190 inner width and 90 used, centring gives (190-90)/2 = 50 and right gives 100.
        // Any other value leaves the offset at 0.
        switch (align) {
            // left
            case 0: offsetX = 0; break;
            // centre
            case 1: offsetX = (width - paddingLeft - paddingRight - rowAdvance) / 2; break;
            // right
            case 2: offsetX = width - paddingLeft - paddingRight - rowAdvance; break;
        }
        // Ensure all widgets on this are at the correct x-positition
        for (int i = pendingWidgets.size() - 1; i >= 0; i--) {
            Widget w = (Widget) pendingWidgets.elementAt(i);
            w.shiftX(offsetX);
            if (w instanceof TextSegment)
                w.shiftY(rowHeight);
        }
        pendingWidgets.removeAllElements();
        if (offsetX + rowAdvance > maxRowWidth) maxRowWidth = offsetX + rowAdvance;
        this.rowAdvance = 0;
        // A line with no content and no base height adds no height.
        contentHeight += lineHeight;
        this.height = contentHeight;
        lineHeight = 0;
        rowHeight = 0;
    }
    
    public void setAlignment(int align) {
        this.align = align;
    }

    public void pushStyle() {
        if (styleStack == null)
            styleStack = new Vector();
        styleStack.addElement(style);
       // Saves the current style and works on a copy, so later changes leave the saved one
       // untouched.
       style = style.copy();
    }
    
    public void popStyle() {
        if (styleStack != null) {
            // Restores the most recent saved style. Popping the last one drops the stack, and
            // popping with nothing saved does nothing.
            style = (TextFont) styleStack.elementAt(styleStack.size() - 1);
            if (styleStack.size() <= 1)
                styleStack = null;
            else
                styleStack.removeElementAt(styleStack.size() - 1);
        }
    }
    
    public void setColor(int color) {
        style.setColor(color);
    }
    
    public void setFontStyle(int fontStyle) {
        // 0 resets to plain; any other value is ORed in, so styles add up until reset.
        if (fontStyle == 0) style.setStyle(Font.STYLE_PLAIN);
        style.setStyle(style.getStyle() | fontStyle);
    }
    
    public void setFontSize(int size) {
        style.setSize(size);
    }
    
    public void addSpace(int width) {
        // The value becomes an alignment item, so during layout it sets this panel's alignment to
        // that number.
        AlignmentItem space = new AlignmentItem(width);
        children.addElement(space);
    }
    
    public EventAdapter addObject(String classId, int width, int height) {
        // Always returns null.
        return null;
    }
    
    public void setLink(String url) {
        // Starts a link group registered with the browser. Later images and text join it until
        // endGroup.
        currentGroup = new Group(browser, url);
        this.browser.addWidget(currentGroup);
    }
    
    public void endGroup() {
        this.currentGroup = null;
    }

    public void setAnchor(String text) {
        LabelElement el = new LabelElement();
        el.text = text;
        children.addElement(el);
        this.browser.addWidget(el);
    }
    
    public void addImage(String url) {
        ImageView iv = new ImageView();
        iv.url = url;
        children.addElement(iv);
        if (currentGroup != null) currentGroup.add(iv);
        this.browser.addWidget(iv);
    }
    
    public void addText(String text) {
        TextBlock tb = new TextBlock();
        // The text block keeps the current style object and copies its colour now.
        tb.font = style;
        tb.color = style.getColor();
        tb.text = text;
        children.addElement(tb);
        if (currentGroup != null) currentGroup.add(tb);
    }
    
    public void addSeparator() {
        GapElement el = new GapElement();
        children.addElement(el);
    }
    
    public void addBreak() {
        RuleElement el = new RuleElement();
        children.addElement(el);
    }
    
    public void beginForm(String action, int method) {
        this.browser.setCurrentForm(new HtmlForm(browser, action, method));
    }
    
    public void addHidden(String label, String value) {
        HtmlForm f = this.browser.getCurrentForm();
        // Form items are added only while the browser has a current form. A hidden item joins the
        // form but not the children, so it is neither laid out nor painted.
        if (f != null) f.addItem(new EmptyItem(f, label, value));
    }
    
    public void addTextInput(int rows, int columns, String name, String value, int mode) {
        HtmlForm f = this.browser.getCurrentForm();
        if (f != null) {
            TextInput ti = new TextInput(f, style, columns, rows, name, value, mode);
            f.addItem(ti);
            children.addElement(ti);
        }
    }
    
    public void addChoice(String name, String value, boolean checked, int kind) {
        HtmlForm f = this.browser.getCurrentForm();
        if (f != null) {
            CheckItem ci = new CheckItem(f, name, value, checked, kind);
            f.addItem(ci);
            children.addElement(ci);
        }
    }
    
    public ChoiceField addSelect(String name, int rows, boolean multiple) {
        ChoiceField cf = null;
        HtmlForm f = this.browser.getCurrentForm();
        if (f != null) {
            cf = new ChoiceField(f, style, name, rows, multiple);
            f.addItem(cf);
            children.addElement(cf);
        }
        // null when no form is open.
        return cf;
    }
    
    public void addButton(String label, String action, int actionType) {
        HtmlForm f = this.browser.getCurrentForm();
        if (f != null) {
            ButtonItem bi = new ButtonItem(f, style, actionType, label, action);
            f.addItem(bi);
            children.addElement(bi);
        }
    }
    
    public void beginTable(int width, int border, int borderColor, int bgColor,
            int padding, int spacing) {
        // Ends any partly filled line so the table starts on its own line.
        if (rowAdvance > 0) this.flushRow(0);
        TableLayout tl = new TableLayout(width, border, borderColor, bgColor, padding, spacing);
        this.children.addElement(tl);
        if (this.tables == null) {
            this.tables = new Vector();
        }
        this.tables.addElement(tl);
    }
    
    public void endTable() {
        if (this.tables != null && this.tables.size() > 0) {
            TableLayout tl = (TableLayout) this.tables.elementAt(this.tables.size() - 1);
            // Lets the innermost open table expand its spans, then pops it. An empty stack is
            // dropped.
            tl.expandSpans();
            this.tables.removeElementAt(this.tables.size() - 1);
            if (tables.size() == 0) tables = null;
        }
    }
    
    public void beginRow(int valign, int bgColor) {
        if (this.tables != null && this.tables.size() > 0) {
            TableLayout tl = (TableLayout) this.tables.elementAt(this.tables.size() - 1);
            tl.addRow(valign, bgColor);
        }
    }
    
    public Panel beginCell(int colSpan, int rowSpan, int width, int height,
            int valign, int bgColor) {
        Panel p = new Panel(browser);
        if (this.tables != null && this.tables.size() > 0) {
            TableLayout tl = (TableLayout) this.tables.elementAt(this.tables.size() - 1);
            // Spans of zero or below become 1. Without an open table, the panel is still returned
            // but belongs to no table.
            if (colSpan <= 0) colSpan = 1;
            if (rowSpan <= 0) rowSpan = 1;
            tl.addCell(p, colSpan, rowSpan, width, height, valign, bgColor);
        }
        return p;
    }
}
