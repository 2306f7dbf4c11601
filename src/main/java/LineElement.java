/*
 * Draws a black horizontal rule, length pixels long, from the element's left and top position plus
 * the paint offset.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Used by RichTextBlock
 */
class LineElement extends ViewElement {

  public int length;

  LineElement(RichTextBlock owner) {
    super(owner);
  }

  public void paint(Graphics gx, int tx, int ty) {
    gx.setColor(0x000000);
    gx.drawLine(left + tx, top + ty, left + tx + length, top + ty);
  }

}
