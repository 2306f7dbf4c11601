/*
 * Abstract RichTextBlock item holding its owner and a left/top position; subclasses implement
 * painting.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Used by RichTextBlock
 */
abstract class ViewElement {

  private final RichTextBlock owner;

  public int left;
  public int top;

  ViewElement(RichTextBlock owner) {
    this.owner = owner;
  }

  abstract public void paint(Graphics g, int tx, int ty);

}
