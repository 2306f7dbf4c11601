import javax.microedition.lcdui.Graphics;

/**
 * Base class for all widgets, such as selectable links, images, text blocks
 * etc...
 */
public abstract class Widget {
    /** The x, y position, width and height of this element when laid out */
    protected int x, y, width, height;
    /** True if this element is currently focused, and the default element
     * to activate when the user selects it */
    protected boolean focused;
    
    /**
     * Shifts this element, and any sub-elements the specified x offset.
     */
    public void shiftX(int dx) {
        x += dx;
    }

    /**
     * Shifts this element, and any sub-elements the specified y offset.
     */
    public void shiftY(int dy) {
        y += dy;
    }
    
    /**
     * Gets the x-coordinate; the offset relative to the panel that contains
     * this element.
     * @return the x-coordinate, zero-based
     */
    public int getX() {
        return x;
    }

    /**
     * Gets the y-coordinate; the offset relative to the panel that contains
     * this element.
     * @return the y-coordinate, zero-based
     */
    public int getY() {
        return y;
    }
    
    /**
     * Gets the total width of this element, after being laid out.
     * @return the total width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Gets the total height of this element, after being laid out.
     * @return the total height
     */
    public int getHeight() {
        return height;
    }
    
    /**
     * Sets whether or not this element is the default element for the user to
     * activate.
     * @param focused true if focused
     */
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean keyPressed(int code, int action) {
        return false;
    }
    
    public boolean keyReleased(int code, int action) {
        return false;
    }
    
    public boolean pointerPressed(int x, int y, int contentY, int viewportHeight) {
        return false;
    }

    public boolean pointerDragged(int x, int y, int contentY, int viewportHeight) {
        return false;
    }
    
    public boolean pointerReleased(int x, int y, int contentY, int viewportHeight) {
        return false;
    }
    
    /**
     * Paints this widget on the page.
     * @param g the graphics surface
     */
    public abstract void paint(Graphics g, int offsetX, int offsetY);
    
    /**
     * Layout this widget on the page.
     * @param parent the parent panel to layout it within.
     */
    public abstract void layout(Panel parent);
}
