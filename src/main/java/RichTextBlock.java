/*
 * Lays out and paints a block of styled text, images and horizontal rules decoded from a byte
 * buffer of one-byte commands. layout calls begin to reset the cursor and the element list, then
 * parseCommands, which reads each opcode and calls addText, addImage, addBreak or endLine while
 * tracking the current font and colour. Elements are positioned as they are added. Each finished
 * line goes through flushBreaks, which shifts its text elements onto a shared baseline and adds
 * the line height plus 2 to the total. paint draws the stored elements offset by the given origin,
 * and named images stay in a cache shared by every block until clearImageCache is called.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RichTextBlock {

    public int recordId;
    /**
     * Encoded command bytes; while this is null, layout and parseCommands do nothing.
     */
    public byte[] data;
    public boolean ready;

    // layout state
    private boolean pendingFlush;
    /**
     * Positioned elements in the order they were added; null until begin runs, and again after
     * clear.
     */
    private Vector elements;
    private int totalHeight;
    /**
     * Largest font baseline on the current line, used by flushBreaks to align text.
     */
    private int maxDepth;
    /**
     * Tallest font or image on the current line; 0 right after endLine.
     */
    private int lineHeight;
    private int wrapWidth;
    private int cursorX;
    private int cursorY;
    /**
     * Number of elements already baseline-aligned; elements from this index on belong to the
     * unfinished line.
     */
    private int flushedCount;

    /**
     * Static, keyed by resource name after any leading // is removed.
     */
    private static Hashtable imageCache = new Hashtable();

    public static final void clearImageCache() {
        imageCache.clear();
    }

	/**
	 * Reads a length-prefixed string from the input stream
	 */

	public static final String readString(DataInputStream dis) throws Exception {
		// The length is a signed short; zero or negative gives an empty string, never null. Bytes
		// are decoded with the platform default charset.
		short length = dis.readShort();
		String string = "";
		if (length > 0) {
			byte[] buffer = new byte[length];
			dis.readFully(buffer);
			string = new String(buffer);
		}
		return string;
	}

    /**
    * Map the stream's face, style and size codes to font attributes.
    */

    public static final TextFont createFont(int typeFace, int style, int size) {
        // Codes 0 to 2 map to MIDP face and size constants; any other value passes through
        // unchanged to buildFont.
        switch (typeFace) {
            case 0:
                typeFace = Font.FACE_PROPORTIONAL;
                break;
            case 1:
                typeFace = Font.FACE_MONOSPACE;
                break;
            case 2:
                typeFace = Font.FACE_SYSTEM;
                break;
        }
        switch (size) {
            case 0:
                size = Font.SIZE_SMALL;
                break;
            case 1:
                size = Font.SIZE_MEDIUM;
                break;
            case 2:
                size = Font.SIZE_LARGE;
                break;
        }
        // Style bits are 1 bold, 2 italic and 4 underlined, so 3 gives bold plus italic.
        int normalizedStyle = 0;
        if ((style & 1) > 0) {
            normalizedStyle |= Font.STYLE_BOLD;
        }
        if ((style & 2) > 0) {
            normalizedStyle |= Font.STYLE_ITALIC;
        }
        if ((style & 4) > 0) {
            normalizedStyle |= Font.STYLE_UNDERLINED;
        }
        return buildFont(typeFace, normalizedStyle, size);
    }

    /**
    * Build a font given the specified attributes.
    */

    public static final TextFont buildFont(int typeFace, int style, int size) {
        TextFont font = new TextFont();

        // font family
        switch (typeFace) {
            // Every face uses the same bitmap family, so the face code changes nothing in the
            // result.
            case Font.FACE_SYSTEM:
                font.setFamily("fixed5x10.png");
                break;
            case Font.FACE_MONOSPACE:
                font.setFamily("fixed5x10.png");
                break;
            case Font.FACE_PROPORTIONAL:
                font.setFamily("fixed5x10.png");
                break;
        }

        // font size
        switch (size) {
            // Medium, small and large become sizes 10, 8 and 12; any other value leaves setSize
            // uncalled.
            case Font.SIZE_MEDIUM:
                font.setSize(10);
                break;
            case Font.SIZE_SMALL:
                font.setSize(8);
                break;
            case Font.SIZE_LARGE:
                font.setSize(12);
                break;
        }

        // bold
        if ((style & Font.STYLE_BOLD) != 0) {
            // Each flag is ORed into the font's current style rather than replacing it.
            font.setStyle(font.getStyle() | Font.STYLE_BOLD);
        }
        // italic
        if ((style & Font.STYLE_ITALIC) != 0) {
            font.setStyle(font.getStyle() | Font.STYLE_ITALIC);
        }
        // underline
        if ((style & Font.STYLE_UNDERLINED) != 0) {
            font.setStyle(font.getStyle() | Font.STYLE_UNDERLINED);
        }
        return font;
    }

    public final void layout(int width) {
        // When data is null, the elements from any earlier layout are left as they were.
        if (this.data != null) {
            begin(width);
            parseCommands(width);
        }
    }

    /**
    * Lay out the encoded commands held in the data buffer.
    */

    public final void parseCommands(int width) {
        if (this.data == null) {
            return;
        }

        // Each layout starts from face 0, style 0, size 1 (proportional, plain, medium, size 10)
        // and colour 0.
        TextFont font = createFont(0, 0, 1);
        int colour = 0;

        try {

            String s;
            int value;
            short len;
            DataInputStream in =
                new DataInputStream(new ByteArrayInputStream(this.data));

            while (in.available() > 0) {

                // Opcodes are 5 text, 3 inline image, 4 named image, 1 font, 7 rule, 6 line end
                // and 2 colour; an unknown opcode consumes only its own byte.
                value = in.readByte();
                switch (value) {

                    case 5:
                        s = readString(in);
                        addText(s, font, colour, false);
                        break;

                    case 3:
                        // inline image data
                        len = in.readShort();
                        // The inline image is prefixed by a short length; data that fails to
                        // decode is skipped without adding an element.
                        if (len > 0) {
                            byte[] bytes = new byte[len];
                            in.readFully(bytes);
                            try {
                                Image image = Image.createImage(bytes, 0, bytes.length);
                                addImage(image);
                            } catch (Exception e) {
                            }
                        }
                        break;

                    case 4:
                        // image resource, cached by name
                        s = readString(in);
                        // A leading // is stripped before lookup, and an image enters the cache
                        // only after it loads.
                        if (s.startsWith("//")) {
                            s = s.substring(2);
                        }
                        Image image = (Image) imageCache.get(s);
                        try {
                            if (image == null) {
                                image = Image.createImage(s);
                                imageCache.put(s, image);
                            }
                            addImage(image);
                        } catch (Exception e) {
                        }
                        break;

                    case 1:
                        int typeFace = in.readByte();
                        int style = in.readByte();
                        int size = in.readByte();
                        font = createFont(typeFace, style, size);
                        break;

                    case 7:
                        addBreak();
                        break;

                    case 6:
                        // On an empty line the font height is used, so a line end still advances
                        // by one text line.
                        if (this.lineHeight == 0) {
                            this.lineHeight = font.getHeight();
                        }
                        endLine();
                        break;

                    case 2:
                        colour = in.readInt();
                        break;
                }
            }
        } catch (Exception e) {
            // A read error stops parsing; the flushBreaks call below still closes the last line.
            e.printStackTrace();
        }
        // Adds the trailing line's height without moving the cursor, so getHeight includes it.
        flushBreaks();
    }

    public final void clear() {
        // Drops the laid-out elements, so paint draws nothing until the next layout.
        this.elements = null;
        this.pendingFlush = false;
    }

    public final boolean isPending() {
        return this.pendingFlush;
    }

    /**
    * Start laying out rich text.
    */

    public final void begin(int width) {
        // The vector is reused when present; layout calls this before the add methods, which
        // expect elements to exist.
        if (this.elements == null) {
            this.elements = new Vector();
        } else {
            this.elements.removeAllElements();
        }
        this.maxDepth = 0;
        this.lineHeight = 0;
        this.wrapWidth = width;
        this.cursorX = 0;
        this.cursorY = 0;
        this.flushedCount = 0;
        this.totalHeight = 0;
    }

    public final int getHeight() {
        return this.totalHeight;
    }

    /**
    * Paint the text block.
    */

    public final void paint(Graphics g, int px, int py) {

        if (this.elements == null) {
            return;
        }
        for (int i = 0; i < this.elements.size(); ++i) {
            ((ViewElement) this.elements.elementAt(i)).paint(g, px, py);
        }
    }

    /**
    * Add an image to the text block layout.
    */

    public final void addImage(Image image) {
        ImageElement element = new ImageElement(this);
        element.left = this.cursorX;
        element.top = this.cursorY;
        element.image = image;

        // Images never wrap: the cursor moves right by the image width even past wrapWidth, and
        // the line grows to the image height.
        this.cursorX += image.getWidth();
        int h = image.getHeight();
        if (h > this.lineHeight) {
            this.lineHeight = h;
        }
        this.elements.addElement(element);
    }

    /**
    * Add text to the text block layout.
    */

    public final void addText(String text, TextFont font, int colour, boolean shadow) {
        int lineHeight = font.getHeight();
        if (lineHeight > this.lineHeight) {
            this.lineHeight = lineHeight;
        }
        int maxDepth = font.getBaseline();
        if (maxDepth > this.maxDepth) {
            this.maxDepth = maxDepth;
        }
        while (text.length() > 0) {
            TextElement element = new TextElement(this);
            element.left = this.cursorX;
            element.top = this.cursorY;
            element.font = font;
            element.color = colour;
            element.shadow = shadow;

            // Asks for a break within the space left on the line; for example, wrapWidth 100 with
            // cursorX 60 leaves 40 pixels.
            int idxBreak = ConnectionManager.findLineBreak(text, font, this.wrapWidth - this.cursorX, false);

            // word wrap
            if (idxBreak > 0) {
                // A positive index puts the text before it on this line and the rest on the next;
                // both parts are trimmed, so spaces at the break are dropped.
                element.text = text.substring(0, idxBreak).trim();
                text = text.substring(idxBreak).trim();
                this.elements.addElement(element);
                endLine();
                // endLine zeroes lineHeight and maxDepth, so they are restored to this font's
                // values for the next line.
                this.lineHeight = lineHeight;
                this.maxDepth = maxDepth;
            }

            // remaining text fits on the line
            else if (idxBreak == -2) {
                // The whole remainder fits, so it stays on the current line and the cursor moves
                // past it without ending the line.
                element.text = text;
                text = "";
                this.elements.addElement(element);
                cursorX += font.stringWidth(element.text);
            }

            // start new line
            else if (idxBreak == -1) {
                // With text already on the line, a result of -1 moves to a fresh line and tries
                // again; at the line start it calls again with true, so the text is split there
                // instead of moving on again.
                if (this.cursorX > 0) {
                    endLine();
                    this.lineHeight = lineHeight;
                    this.maxDepth = maxDepth;
                } else {
                    int idxBreakW = ConnectionManager.findLineBreak(text, font, this.wrapWidth - this.cursorX, true);
                    element.text = text.substring(0, idxBreakW).trim();
                    text = text.substring(idxBreakW).trim();
                    this.elements.addElement(element);
                    endLine();
                    this.lineHeight = lineHeight;
                    this.maxDepth = maxDepth;
                }
            }
        }
    }

    /**
    * Start a new line.
    */

    public final void endLine() {
        // flushBreaks adds the height when the line has new elements; otherwise it is added here,
        // so an empty line still counts once. For example, lineHeight 10 adds 12 and moves cursorY
        // down 12.
        if (!flushBreaks()) {
            this.totalHeight += this.lineHeight + 2;
        }
        this.pendingFlush = false;
        this.maxDepth = 0;
        this.cursorX = 0;
        this.cursorY += this.lineHeight + 2;
        this.lineHeight = 0;
    }

    /**
    * Finish the current line, aligning its text elements to a common baseline.
    */

    public final boolean flushBreaks() {
        this.pendingFlush = true;
        if (this.flushedCount != this.elements.size()) {
            this.totalHeight += this.lineHeight + 2;
            // Each text element on the finished line drops by the gap between the line's deepest
            // baseline and its own font's baseline; maxDepth 9 with baseline 7 moves it down 2.
            // Images and rules keep their position.
            for (int i = this.flushedCount; i < this.elements.size(); ++i) {
                ViewElement element = (ViewElement) this.elements.elementAt(i);
                if (element instanceof TextElement) {
                    TextFont font = ((TextElement) element).font;
                    ((TextElement) element).top += this.maxDepth - font.getBaseline();
                }
            }
            this.flushedCount = this.elements.size();
            return true;
        }
        return false;
    }

    /**
    * End the current line and add a horizontal rule.
    */

    public final void addBreak() {
        // A non-empty line is ended first so the rule starts at column 0; the rule's own line then
        // adds only 2 to the height, since lineHeight is 0.
        if (this.cursorX != 0) {
            endLine();
        }
        LineElement element = new LineElement(this);
        element.left = this.cursorX;
        element.top = this.cursorY;
        element.length = this.wrapWidth;
        this.elements.addElement(element);
        endLine();
    }

    /**
    * Advance the cursor.
    */

    public final void advance(int length) {
        // The line ends only after the cursor has passed wrapWidth, not when it lands on it
        // exactly.
        this.cursorX += length;
        if (this.cursorX > this.wrapWidth) {
            endLine();
        }
    }

}
