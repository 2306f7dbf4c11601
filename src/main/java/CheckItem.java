/*
 * A 15-pixel checkbox or radio form item, treated as a radio when kind is 1. Game action 5, or a
 * pointer event inside its box, toggles it. A radio turns itself on and turns off every other
 * kind-1 CheckItem in the form whose text equals its own, so the label acts as the group key. A
 * checkbox just flips. getData yields the stored value only while checked, reset restores the
 * state given at construction, and paint draws a dot or a cross over a focus-inverted background.
 */
import javax.microedition.lcdui.Graphics;

public class CheckItem extends FormItem {

    private boolean checked;
    /**
     * Construction-time state, restored by reset.
     */
    private boolean initialChecked;
    private int kind;

    public CheckItem(HtmlForm screen, String label, String data, boolean checked, int kind) {
        super(screen);

        this.text = label;
        this.data = data;

        this.checked = checked;
        this.initialChecked = checked;
        this.kind = kind;
        this.width = 15;
        this.height = 15;
    }

    public int getKind() {
        return this.kind;
    }

    public Object getData() {
        // Unchecked items give null, so they contribute nothing when the form's values are read.
        return this.checked ? this.data : null;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
    * Handle a key event. Returns true if the event was consumed, false if not.
    */

    public boolean keyReleased(int keyCode, int gameAction) {

        if (gameAction == 5) {
            toggle();
            return true;
        }
        return false;
    }

    /**
    * Handle a touch event. Return true if consumed, false if not.
    */

    public boolean pointerDragged(int x, int y, int contentY, int viewportHeight) {
        if (x >= this.x && x < this.x + this.width &&
            y >= this.y && y < this.y + this.height) {
            toggle();
            return true;
        }
        return false;
    }

    /**
    * Toggle the button state (called when item is selected).
    */

    private void toggle() {
        // A radio never unchecks itself: selecting one that is already checked leaves it checked.
        if (this.kind == 1) {

            // uncheck other radios with same tag name
            for (int i = 0; i < this.screen.size(); ++i) {
                FormItem inc = this.screen.getItem(i);
                // Exact, case-sensitive label match; other checkbox-kind items with the same label
                // are not touched.
                if (inc != this && inc instanceof CheckItem &&
                    ((CheckItem) inc).getKind() == 1 &&
                    ((CheckItem) inc).getText().equals(this.text)) {
                    ((CheckItem) inc).setChecked(false);
                }
            }
            // Set after the loop; the inc != this test keeps this item from being cleared by its
            // own group scan.
            this.checked = true;
        } else {
            this.checked = !this.checked;
        }
    }

    /**
    * Layout the items.
    */

    public void layout(Panel panel) {

        // advance to the next line if necessary
        if (15 > panel.getRemainingWidth() && !panel.isLineEmpty()) {
            // Uses the fixed 15, equal to the constructor's width; wraps only when the current
            // line already holds items and fewer than 15 pixels remain.
            panel.flushRow(0);
        }
        this.x = panel.getCursorX();
        this.y = panel.getCursorY();

        // add the item
        panel.addDeferred(this);
        // One extra pixel of height is reserved, leaving a gap below the box on its row.
        panel.advance(this.width, this.height + 1);
    }

    /**
    * Paint the item given the display's graphics drawing object.
    */

    public void paint(Graphics g, int px, int py) {

        if (this.focused) {
            g.setColor(0x000000);
            if (this.kind == 1) {
                g.fillArc(px + this.x, py + this.y,
                    this.width, this.height, 0, 360);
            } else {
                g.fillRect(px + this.x, py + this.y,
                    this.width, this.height);
            }
            g.setColor(0xffffff);
        } else {
            g.setColor(0x000000);
        }

        // draw border and check/radio
        int type = this.kind;
        if (type == 1) {
            // The outline is inset by 1 and 3 smaller, so a 15-pixel box gets a 12x12 ring or
            // square at offset 1.
            g.drawArc(px + this.x + 1, py + this.y + 1,
                this.width - 3, this.height - 3, 0, 360);
        } else {
            g.drawRect(px + this.x + 1, py + this.y + 1,
                this.width - 3, this.height - 3);
        }
        if (this.checked) {
            if (type == 1) {
                // The radio dot is inset by 4 and 8 smaller, so it is 7x7 in a 15-pixel box.
                g.fillArc(px + this.x + 4, py + this.y + 4,
                    this.width - 8, this.height - 8, 0, 360);
            } else {
                // The checkbox mark is an X along the outline's two diagonals, from (1,1) to
                // (12,12) and from (12,1) to (1,12) in a 15-pixel box.
                g.drawLine(px + this.x + 1, py + this.y + 1,
                    px + this.x + this.width - 3, py + this.y + this.height - 3);
                g.drawLine(px + this.x + this.width - 3, py + this.y + 1,
                    px + this.x + 1, py + this.y + this.height - 3);
            }
        }
    }

    public void reset() {
        // Restores the constructor's state and does not re-run radio grouping, so the restored
        // radios are taken as given.
        this.checked = this.initialChecked;
    }
}
