/*
 * Lays out one string in one font and colour across the rows of a Panel by cutting it into
 * TextSegment pieces at the points ConnectionManager.findLineBreak reports. layout consumes a
 * buffer piece by piece. Each piece is placed at the panel cursor, handed to the panel with
 * addDeferred, and the cursor is then advanced. layout ends by resetting the bounds to -1, so the
 * getters rebuild them lazily from the segments. shiftX and shiftY move the segments along with
 * the block, and paint draws every segment.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text that can be line and word broken across multiple lines. A
 * single string of text is rendered in a single font and color.
 */
public class TextBlock extends Widget {

	/**
	 * The font to use.
	 */
	public TextFont font;
	
	/**
	 * The color to use.
	 */
	public int color;
	
	/**
	 * The text to render.
	 */
	public String text;

	/** The segments. */
	private Vector segments = new Vector();

	/**
	 * Trim leading whitespace.
	 * 
	 * @param str the str
	 */
	private void trimLeadingWhitespace(StringBuffer str) {
		// Strips spaces, tabs, newlines and carriage returns from the front, stopping on an empty
		// buffer.
		while (str.length() > 0 && 
				(str.charAt(0) == ' ' || str.charAt(0) == '\t' || str.charAt(0) == '\n' || str.charAt(0) == '\r'))
		{
			str.delete(0, 1);
		}
	}

	/* (non-Javadoc)
	 * @see Widget#shiftX(int)
	 */
	public void shiftX(int dX) {
		// Segments hold absolute positions, so they must move by the same amount as the block.
		super.shiftX(dX);
		for (int i = 0; i < segments.size(); ++i) {
			((Widget)segments.elementAt(i)).shiftX(dX);
		}
	}

	/* (non-Javadoc)
	 * @see Widget#shiftY(int)
	 */
	public void shiftY(int dY) {
		super.shiftY(dY);
		for (int i = 0; i < segments.size(); ++i) {
			((Widget)segments.elementAt(i)).shiftY(dY);
		}
	}

	/* (non-Javadoc)
	 * @see Widget#layout(Panel)
	 */
	public void layout(Panel panel) {
		// Clearing first stops a repeated layout from keeping the segments of the previous pass.
		segments.removeAllElements();
		
		StringBuffer str = new StringBuffer(text);

		// Whitespace is trimmed only at the start of a row, so text that continues a partly filled
		// row keeps its leading space.
		if (panel.isLineEmpty()) {
			/* Remove leading whitespace */
			trimLeadingWhitespace(str);
		}
		
		while (str.length() > 0) {
			TextSegment segment = new TextSegment();
			segment.font = font;

			if (panel.isLineEmpty()) {
				/* Remove leading whitespace */
				trimLeadingWhitespace(str);
			}

			// The result picks the branch: a positive value is a cut position, -2 places all the
			// remaining text, and -1 goes to the fallback branch.
			int breakAt = ConnectionManager.findLineBreak(str.toString(), font, panel.getRemainingWidth(), false);

			if (breakAt > 0) {
				for (int i = 0; i < breakAt; ++i) {
					// Non-breaking spaces become plain spaces only in the part being taken, after
					// the break has been chosen.
					if (str.charAt(i) == '\u00A0') {
						str.setCharAt(i, ' ');
					}
				}
				segment.text = str.toString().substring(0, breakAt);
				segment.x = panel.getCursorX();
				// The cursor Y is the baseline, so the top of the segment sits one baseline above
				// it; for example, cursor 20 with baseline 12 gives y 8.
				segment.y = panel.getCursorY() - font.getBaseline();
				segment.width = font.stringWidth(segment.text);
				segment.height = font.getHeight();
				panel.setRowHeight(font.getBaseline());
				panel.addDeferred(segment);

				str.delete(0, breakAt);
				panel.advance(segment.width, segment.height);

				// When only part of the text fitted, the row is closed so the remainder starts on
				// a new line.
				if (!panel.isLineEmpty()) {
					panel.flushRow(segment.height);
				}
			} else if (breakAt == -2) {
				for (int i = 0; i < str.length(); ++i) {
					if (str.charAt(i) == '\u00A0') {
						str.setCharAt(i, ' ');
					}
				}
				segment.text = str.toString();
				segment.x = panel.getCursorX();
				segment.y = panel.getCursorY() - font.getBaseline();
				segment.width = font.stringWidth(segment.text);
				segment.height = font.getHeight();
				panel.setRowHeight(font.getBaseline());
				panel.addDeferred(segment);

				// No row flush here, so whatever is laid out next can continue on the same row.
				str.delete(0, str.length());
				panel.advance(segment.width, segment.height);
			} else if (breakAt == -1) {
				// Closing a non-empty row and dropping the segment lets the next pass retry the
				// same text from the start of a fresh line.
				if (!panel.isLineEmpty()) {
					/* The text doesn't fit on this line and we're not on the
					 * first part of this item -- can it fit if we start on the
					 * next line? */
					panel.flushRow(0);
					segment = null;
				} else {
					// The line is already empty, so the search is repeated with the last flag set
					// to true.
					breakAt = ConnectionManager.findLineBreak(str.toString(), font, panel.getRemainingWidth(), true);
					if (breakAt > 0) {
						for (int i = 0; i < breakAt; ++i) {
							if (str.charAt(i) == '\u00A0') {
								str.setCharAt(i, ' ');
							}
						}
						segment.text = str.toString().substring(0, breakAt);
						segment.x = panel.getCursorX();
						segment.y = panel.getCursorY() - font.getBaseline();
						segment.width = font.stringWidth(segment.text);
						segment.height = font.getHeight();
						panel.setRowHeight(font.getBaseline());
						panel.addDeferred(segment);
		
						str.delete(0, breakAt);
						panel.advance(segment.width, segment.height);

						if (!panel.isLineEmpty()) {
							panel.flushRow(segment.height);
						}
					} else {
						// If still no cut is found, a single character is placed, so each pass
						// shortens the buffer.
						if (str.charAt(0) == '\u00A0') {
							segment.text = " ";
						} else {
							segment.text = "" + str.charAt(0);
						}
						segment.x = panel.getCursorX();
						segment.y = panel.getCursorY() - font.getBaseline();
						segment.width = font.stringWidth(segment.text);
						segment.height = font.getHeight();
						panel.setRowHeight(font.getBaseline());
						panel.addDeferred(segment);

						str.delete(0, 1);
						panel.advance(segment.width, segment.height);

						if (!panel.isLineEmpty()) {
							panel.flushRow(segment.height);
						}
					}
				}
			}

			if (segment != null) {
				segments.addElement(segment);
			}			
		}
		
		// -1 marks the bounds as stale, and the next getter call runs measure.
		x = -1;
		y = -1;
		width = -1;
		height = -1;
	}

	/* (non-Javadoc)
	 * @see Widget#getX()
	 */
	public int getX() {
		if (x < 0) {
			measure();
		}
		return x;
	}
	
	/* (non-Javadoc)
	 * @see Widget#getY()
	 */
	public int getY() {
		if (y < 0) {
			measure();
		}
		return y;
	}

	/* (non-Javadoc)
	 * @see Widget#getWidth()
	 */
	public int getWidth() {
		if (width < 0) {
			measure();
		}
		return width;
	}
	
	/* (non-Javadoc)
	 * @see Widget#getHeight()
	 */
	public int getHeight() {
		if (height < 0) {
			measure();
		}
		return height;
	}

	/**
	 * Measure.
	 */
	private void measure() {
		// With no segments, x and y end at 100000 and width and height are negative, so every
		// later getter call measures again.
		int minX = 100000;
		int minY = 100000;
		int maxX = 0;
		int maxY = 0;
		
		for (int i = 0; i < segments.size(); ++i) {
			TextSegment segment = (TextSegment)segments.elementAt(i);
			if (segment.getX() < minX) {
				minX = segment.getX();
			}
			if ((segment.getX() + segment.getWidth()) > maxX) {
				maxX = (segment.getX() + segment.getWidth());
			}
			if (segment.getY() < minY) {
				minY = segment.getY();
			}
			if ((segment.getY() + segment.getHeight()) > maxY) {
				maxY = (segment.getY() + segment.getHeight());
			}
		}

		x = minX;
		y = minY;
		width = maxX - minX;
		height = maxY - minY;
	}

	/* (non-Javadoc)
	 * @see Widget#pointerDragged(int, int, int, int)
	 */
	public boolean pointerDragged(int x, int y, int contentY, int viewportHeight) {
		for (int i = 0; i < segments.size(); ++i) {
			TextSegment segment = (TextSegment)segments.elementAt(i);
			// Hit test against each segment box, using the same coordinates the segments were laid
			// out in.
			if (x >= segment.x && x < (segment.x + segment.width) && y >= segment.y && y < (segment.y + segment.height)) {
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see Widget#paint(javax.microedition.lcdui.Graphics, int, int)
	 */
	public void paint(Graphics g, int xOff, int yOff) {
		// When focused, each segment gets a black box behind it and the colour is switched to
		// white before the segments are drawn.
		if (focused) {
			g.setColor(0x000000);
			for (int i = 0; i < segments.size(); ++i) {
				TextSegment segment = (TextSegment)segments.elementAt(i);
				g.fillRect(xOff + segment.x, yOff + segment.y, segment.width, segment.height);
			}
			g.setColor(0xffffff);
		} else {
			g.setColor(color);
		}

		for (int i = 0; i < segments.size(); ++i) {
			TextSegment segment = (TextSegment)segments.elementAt(i);
			segment.paint(g, xOff, yOff);
		}
	}
}
