import javax.microedition.lcdui.Graphics;

/**
 * Records its position in the layout without taking up space.
 */
public class LabelElement extends Widget {

  public String text;

  public void layout(Panel gp) {
    this.x = gp.getCursorX();
    this.y = gp.getCursorY();
    // Don't advance
  }

  public void paint(Graphics gx, int tx, int ty) {
    // Nothing
  }

}
