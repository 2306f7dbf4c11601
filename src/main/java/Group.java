/*
 * Gathers several widgets into a single link that opens its URL in the browser. Focus changes are
 * passed to every child. The fire action, or a drag that any child accepts, opens the URL. Bounds
 * start at -1 and are filled in from the children's combined box the first time a getter reads
 * them. Paint and layout do nothing here.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Group extends Widget {
    private Browser browser;
    private Vector children;
    public String url;

    public Group(Browser browser, String url) {
        this.browser = browser;
        this.url = url;
        this.children = new Vector();
        // A value of -1 marks a bound as not yet computed, which is what the getters test for.
        this.x = -1;
        this.y = -1;
        this.width = -1;
        this.height = -1;
    }

    public void paint(Graphics g, int offsetX, int offsetY) {
    }

    public void layout(Panel parent) {
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        for (int i = 0; i < children.size(); i++)
            ((Widget) children.elementAt(i)).setFocused(focused);
    }

    public void add(Widget w) {
        children.addElement(w);
    }
    
    public boolean keyReleased(int code, int action) {
        if (action == 5) {
            // fire
            open();
            return true;
        } else {
            return false;
        }
    }
    
    public boolean pointerDragged(int x, int y, int contentY, int viewportHeight) {
        // Stops at the first child that takes the drag, so later children never see the event.
        for (int i = 0; i < children.size(); i++) {
            if (((Widget) children.elementAt(i)).pointerDragged(x, y, contentY, viewportHeight)) {
                open();
                return true;
            }
               
        }
        return false;
    }

    private void open() {
        browser.open(url);
    }

    public int getX() {
        // Once bounds are set, they are not recomputed when children are added later.
        if (this.x < 0) computeBounds();
        return this.x;
    }

    public int getY() {
        if (this.y < 0) computeBounds();
        return this.y;
    }

    public int getWidth() {
        if (this.width < 0) computeBounds();
        return this.width;
    }

    public int getHeight() {
        if (this.height < 0) computeBounds();
        return this.height;
    }
    
    private void computeBounds() {
        // Children (10,20,30x5) and (5,40,10x10) give x=5, y=20, width 35, height 30. With no
        // children, width and height are -100000, which stays negative, so they are recomputed on
        // every call.
        int top = 100000;
        int left = 100000;
        int bottom = 0;
        int right = 0;
        for (int i = 0; i < children.size(); i++) {
            Widget c = (Widget) children.elementAt(i);
            if (c.getX() < left) left = c.getX();
            if (c.getX() + c.getWidth() > right) right = c.getX() + c.getWidth();
            if (c.getY() < top) top = c.getY();
            if (c.getY() + c.getHeight() > bottom) bottom = c.getY() + c.getHeight();
        }
        this.x = left;
        this.y = top;
        this.width = right - left;
        this.height = bottom - top;
    }    
}
