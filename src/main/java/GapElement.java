import javax.microedition.lcdui.Graphics;

/**
 * Used to provide vertical spacing
 */
public class GapElement extends Widget {

  public void layout(Panel gp) {
    this.height = 8;
    gp.flushRow(height);
  }

  public void paint(Graphics gx, int tx, int ty) {
    // Blank
  }

}
