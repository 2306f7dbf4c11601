/*
 * A form push button that takes its label from defaultText, or from its type (0, 1 or 2) when that
 * is null, and sizes itself from its font. Game action 5, or a pointer event inside its bounds,
 * runs fire: type 0 stores the label as a one-shot result and asks the form to collect values, and
 * type 1 asks the form to reset its items. getData hands that result out once and then clears it.
 * layout places the button at the panel cursor, and paint inverts it when focused.
 */
import javax.microedition.lcdui.Graphics;

public class ButtonItem extends FormItem {

    private TextFont font;
    private int type;
    private Object result;

    public ButtonItem(HtmlForm screen, TextFont font, int type, String label, String defaultText) {
        super(screen);

        this.font = font;
        this.type = type;
        this.data = defaultText;

        if (this.data == null) {
            switch (this.type) {
                case 0:
                    this.data = "Submit";
                    break;

                case 1:
                    this.data = "Reset";
                    break;

                case 2:
                    this.data = "OK";
                    break;
            }
        }

        // Height is the font height plus 4 and width the label width plus 8, leaving room for the
        // border and the 5-pixel text inset used in paint.
        this.height = this.font.getHeight() + 4;
        this.width = this.font.stringWidth((String) this.data) + 8;
    }

    public Object getData() {
        Object ret = this.result;
        this.result = null;
        return ret;
    }

    /**
    * Handle a key event. Returns true if the event was consumed, false if not.
    */

    public boolean keyReleased(int keyCode, int gameAction) {

        if (gameAction == 5) {
            fire();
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
            fire();
            return true;
        }
        return false;
    }

    /**
    * Fire the button (called when item is selected).
    */

    private void fire() {
        switch (this.type) {
            case 0:
                this.result = this.data;
                // The result is set first, so a getData call made while the form collects values
                // already sees the label.
                this.screen.collectValues();
                break;

            case 1:
                this.screen.resetItems();
                break;
        }
    }

    /**
    * Layout the items.
    */

    public void layout(Panel panel) {

        // advance to the next line if necessary
        if (this.width > panel.getRemainingWidth() && !panel.isLineEmpty()) {
            // Wraps only when the line already holds items, so a button wider than an empty line
            // is still placed on it.
            panel.flushRow(0);
        }
        this.x = panel.getCursorX();
        this.y = panel.getCursorY();

        // add the item
        panel.addDeferred(this);
        panel.advance(this.width, this.height);
    }

    /**
    * Paint the item given the display's graphics drawing object.
    */

    public void paint(Graphics g, int px, int py) {

        if (this.focused) {
            g.setColor(0x000000);
            g.fillRoundRect(px + this.x, py + this.y,
                this.width, this.height, 4, 4);
            g.setColor(0xffffff);
        } else {
            g.setColor(0x000000);
        }
        // The border is inset by 1 and shrunk by 3 so it sits inside the focus fill; on focus it
        // uses the white set above.
        g.drawRoundRect(px + this.x + 1, py + this.y + 1,
            this.width - 3, this.height - 3, 4, 4);
        this.font.drawText(g, (String) this.data, px + this.x + 5, py + this.y + 3);
    }

    public void reset() {
        // Drops any uncollected result; the label is kept.
        this.result = null;
    }
}
