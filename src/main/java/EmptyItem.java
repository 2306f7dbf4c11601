import javax.microedition.lcdui.Graphics;

/**
 * Holds a label and value but has no size, takes no focus and draws nothing.
 */
public class EmptyItem extends FormItem {

    public EmptyItem(HtmlForm screen, String label, String data) {
        super(screen);

        this.text = label;
        this.data = data;
    }

    public boolean isFocusable() {
        return false;
    }

    /**
    * Layout the items.
    */

    public void layout(Panel panel) {
    }

    /**
    * Paint the item given the display's graphics drawing object.
    */

    public void paint(Graphics g, int px, int py) {
    }

}
