import javax.microedition.lcdui.Graphics;

/**
 * A text segment that renders text on one line.
 */
public class TextSegment extends Widget {

	/* (non-Javadoc)
	 * @see Widget#layout(Panel)
	 */
	public void layout(Panel panel) {
	}

	/**
	 * The font to use.
	 */
	public TextFont font;
	
	/**
	 * The text to render.
	 */
	public String text;

	/* (non-Javadoc)
	 * @see Widget#paint(javax.microedition.lcdui.Graphics, int, int)
	 */
	public void paint(Graphics g, int xOff, int yOff) {
		font.drawText(g, text, x + xOff, y + yOff);
	}
}
