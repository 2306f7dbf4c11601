import javax.microedition.lcdui.Graphics;

/**
 * A scrollbar control drawn as a grey gradient bar with a darker knob.
 */
public class ScrollBar {
    /** The scrollbar orientation, when zero it looks like: | */
    private int mode = 0;
    /** The length of the scrollbar in pixels */
    private int length;
    /** Maximum range (i.e. number of elements this scrollbar models) */
    private int range = 100;
    /** Current scroll-position */
    private int position = 0;
    /** The number of elements that are currently in view */
    private int visibleSize = 100;

    /** Delegate that is notified when the scrollbar is moved */    
    private ScrollListener listener;

    private int x = 0;
    private int y = 0;

    /** The position of the scrollbar knob where the pointer was pressed */
    private int dragOffset;
    /**
     * -1 means no knob drag is in progress.
     */
    private int touchX = -1, touchY = -1;
    
    /**
     * Constructs a new scrollbar model.
     */
    public ScrollBar() {
        // Length starts equal to the default visible size of 100.
        length = visibleSize;
        touchX = touchY = -1;
    }
    
    /**
     * Sets the delegate that is notified when this scrollbar model changes.
     * @param listener the ScrollListner to talk back to, or null to disable callbacks
     */
    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }
    
    /**
     * Sets the position of the scrollbar on-screen
     * @param x the x-coordinate to draw the scrollbar at.
     * @param y the y-coordinate to draw the scrollbar at.
     */
    public void setOrigin(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    /**
     * Sets the length of the scrollbar.
     * @param pixels the length of the scrollbar, in pixels
     */
    public void setLength(int pixels) {
        this.length = pixels;
    }
    
    /**
     * Sets the size of the visible area.
     * @param pixels the size of the visible area
     */
    public void setVisibleSize(int pixels) {
        visibleSize = pixels;
    }
    
    /**
     * Sets the maximum scroll range specified.
     * @param maxRange the maximum value to scroll to
     */
    public void setRange(int maxRange) {
        range = maxRange;
    }

    /**
     * Sets the current scroll-position.
     * @param curr the new scroll position, or zero to reset to top.
     */
    public void setPosition(int curr) {
        // Negative positions, or positions past the last page, jump to range - visibleSize. With
        // range 500 and visible 100, 450 becomes 400.
        if (curr < 0 || curr + visibleSize >= range)
            position = range - visibleSize;
        else
            position = curr;
    }

    /**
     * Called when the pointer has been pressed on-screen (if this is a 
     * touchscreen device).
     */
    public boolean handlePress(int x, int y) {
        if (this.mode == 0) {
            // Normal mode, vertical scrollbar
            if (range > 0 && x >= this.x && x <= this.x + 5 &&
                y >= this.y && y <= this.y + length) {
                // Knob geometry is scaled to pixels. With length 200, range 500, position 100 and
                // visible 100, start is 40 and size is 40.
                int start = length * position / range;
                int size = length * visibleSize / range;
                // Above the knob pages up, clamped at 0. Below the knob pages down, clamped to the
                // last page. On the knob a drag begins from the current position.
                if (y < this.y + start) {
                    position -= visibleSize;
                    if (position < 0) position = 0;
                } else if (y > this.y + start + size) {
                    position += visibleSize;
                    if (position + visibleSize > range) position = range - visibleSize;
                } else {
                    dragOffset = position;
                    touchX = x;
                    touchY = y;
                }
                if (listener != null)
                    listener.onScrolled(position);
                return true;
            } else {
                return false;
            }
        } else {
            // 90 degree rotation mode
            if (range > 0 && x >= this.x && x <= this.x + length &&
                y >= this.y && y <= this.y + 5) {
                int start = length * position / range;
                int size = length * visibleSize / range;
                if (x < this.x + start) {
                    position += visibleSize;
                    if (position > 0) position = 0;
                } else if (x > this.x + start + size) {
                    position -= visibleSize;
                    if (position + visibleSize > -range) position = range - visibleSize;
                } else {
                    dragOffset = position;
                    touchX = x;
                    touchY = y;
                }
                if (listener != null)
                    listener.onScrolled(position);
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Called when the pointer has been released on-screen.
     */
    public boolean handleRelease(int x, int y) {
        // Consumes the release only when a press on the knob started a drag.
        if (touchX >= 0 && touchY >= 0) {
            touchX = touchY = -1;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Called when the pointer is being dragged across the screen.
     */
    public boolean handleDrag(int x, int y) {
        if (touchX >= 0 && touchY >= 0) {
            if (this.mode == 0) {
                // Normal mode, vertical scrollbar
                position = dragOffset + (y - touchY) * range / (length);
                if (position < 0) position = 0;
                else if (position > range - visibleSize) position = range - visibleSize;
            } else {
                // 90 degree rotation mode
                position = dragOffset + (x - touchX) * range / (length);
                if (position < 0) position = 0;
                else if (position > range - visibleSize) position = range - visibleSize;
            }
            if (listener != null)
                listener.onScrolled(position);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Called to draw this control on the screen.
     */
    public void paint(Graphics g) {
        // Five 1 px lines form the track. The knob is drawn only when the range exceeds the
        // visible part.
        if (this.mode == 0) {
            // Normal mode, vertical scrollbar
	        g.setColor(0x929594);
	        g.drawLine(x, y, x, y + length);
	        g.setColor(0xB4B2B3);
	        g.drawLine(x + 1, y, x + 1, y + length);
	        g.setColor(0xCDCBCC);
	        g.drawLine(x + 2, y, x + 2, y + length);
	        g.setColor(0xE8E7E8);
	        g.drawLine(x + 3, y, x + 3, y + length);
	        g.setColor(0xCDCFCC);
	        g.drawLine(x + 4, y, x + 4, y + length);
	        if (range > 0 && range > visibleSize) {
	            int start = length * position / range;
	            int size = length * visibleSize / range;
                g.setColor(0x7C7F80);
                g.drawLine(x, y + start, x, y + start + size);
                g.setColor(0x636462);
                g.drawLine(x + 1, y + start, x + 1, y + start + size);
                g.setColor(0x4A4A4A);
                g.drawLine(x + 2, y + start, x + 2, y + start + size);
                g.drawLine(x + 3, y + start, x + 3, y + start + size);
	        }
        } else {
            // 90 degree rotation mode
            g.setColor(0x929594);
            g.drawLine(x, y, x + length, y);
            g.setColor(0xB4B2B3);
            g.drawLine(x, y + 1, x + length, y + 1);
            g.setColor(0xCDCBCC);
            g.drawLine(x, y + 2, x + length, y + 2);
            g.setColor(0xE8E7E8);
            g.drawLine(x, y + 3, x + length, y + 3);
            g.setColor(0xCDCFCC);
            g.drawLine(x, y + 4, x + length, y + 4);
            if (range > 0 && range > visibleSize) {
                int start = length * position / range;
                int size = length * visibleSize / range;
                g.setColor(0x7C7F80);
                g.drawLine(x + start, y, x + start + size, y);
                g.setColor(0x636462);
                g.drawLine(x + start, y + 1, x + start + size, y + 1);
                g.setColor(0x4A4A4A);
                g.drawLine(x + start, y + 2, x + start + size, y + 2);
                g.drawLine(x + start, y + 3, x + start + size, y + 3);
            }
        }
    }
}
