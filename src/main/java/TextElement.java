/*
 * Draws one run of text in its font and colour at the element's position plus the offset. When
 * shadow is set, a black copy is drawn one pixel down and right first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Used by RichTextBlock
 */
class TextElement extends ViewElement {

  public TextFont font;
  public int color;
  public String text;
  public boolean shadow;

  TextElement(RichTextBlock owner) {
    super(owner);
  }

  public void paint(Graphics gx, int tx, int ty) {
    if (shadow) {
      gx.setColor(0x000000);
      font.drawText(gx, text, left + tx + 1, top + ty + 1);
    }
    gx.setColor(color);
    font.drawText(gx, text, left + tx, top + ty);
  }

}
