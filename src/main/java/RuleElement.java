/*
 * Horizontal rule widget: layout places it on its own row, and paint draws a black line across its
 * middle.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws a horizontal rule across the remaining width
 */
public class RuleElement extends Widget {

  public void layout(Panel gp) {
    // Flushing a partly filled line first keeps the rule from sharing it.
    if (!gp.isLineEmpty()) {
      gp.flushRow(0);
    }
    this.x = gp.getCursorX();
    this.y = gp.getCursorY();
    this.width = gp.getRemainingWidth();
    this.height = 8;
    gp.addDeferred(this);
    gp.advance(this.width, this.height);
  }

  public void paint(Graphics gx, int tx, int ty) {
    gx.setColor(0x000000);
    gx.drawLine(x + tx, y + ty + 4, x + tx + width, y + ty + height/2);
  }

}
