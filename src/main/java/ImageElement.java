/*
 * Draws one image for a RichTextBlock, with its top-left corner at the element's left and top
 * position shifted by the paint offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Used by RichTextBlock
 */
class ImageElement extends ViewElement {

  public Image image;

  ImageElement(RichTextBlock text) {
    super(text);
  }

  public void paint(Graphics gx, int tx, int ty) {
    gx.drawImage(image, left + tx, top + ty, Graphics.TOP | Graphics.LEFT);
  }

}
