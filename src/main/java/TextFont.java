/*
 * Describes text appearance as colour, size and style numbers, and turns them into a MIDP Font
 * only when measuring or drawing needs one. The built Font is cached, and every setter drops the
 * cache so the next use rebuilds it from the current values. The measuring methods and drawText
 * all go through the same cached Font.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextFont {
    private String family;
    private int color = 0;
    private int size = 9;
    private int style = 0;
    /**
     * Null until first needed and again after any setter; buildFont fills it.
     */
    private Font cache;

    public void setFamily(String family) {
        this.family = family;
        this.cache = null;
    }

    public void setColor(int color) {
        this.color = color;
        this.cache = null;
    }

    public int getColor() {
        return this.color;
    }

    public void setSize(int size) {
        this.size = size;
        this.cache = null;
    }

    public void setStyle(int style) {
        this.style = style;
        this.cache = null;
    }

    public int getStyle() {
        return this.style;
    }

    private Font buildFont() {
        if (this.cache == null) {
            this.cache = TextFont.createFont(this.family, this.size, this.style);
        }
        return this.cache;
    }

    /**
     * The copy starts with no cached Font and builds its own on first use; later setter calls on
     * either object don't change the other.
     */
    public TextFont copy() {
        TextFont copy = new TextFont();
        copy.family = this.family;
        copy.color = this.color;
        copy.size = this.size;
        copy.style = this.style;
        return copy;
    }

    /**
     * Sizes below 10 map to small, 10 to 13 to medium and 14 or more to large, so 9 is small and
     * 12 is medium. Only the bold, italic and underline bits of style are kept, and the face is
     * always proportional.
     */
    private static Font createFont(String family, int size, int style) {
        int fontSize;
        if (size < 10) {
            fontSize = Font.SIZE_SMALL;
        } else if (size >= 14) {
            fontSize = Font.SIZE_LARGE;
        } else {
            fontSize = Font.SIZE_MEDIUM;
        }
        int fontStyle = 0;
        if ((style & Font.STYLE_BOLD) != 0) {
            fontStyle |= Font.STYLE_BOLD;
        }
        if ((style & Font.STYLE_ITALIC) != 0) {
            fontStyle |= Font.STYLE_ITALIC;
        }
        if ((style & Font.STYLE_UNDERLINED) != 0) {
            fontStyle |= Font.STYLE_UNDERLINED;
        }
        return Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize);
    }

    public int charWidth(char ch) {
        return this.buildFont().charWidth(ch);
    }

    public int stringWidth(String text) {
        return this.buildFont().stringWidth(text);
    }

    public int substringWidth(String text, int offset, int len) {
        return this.buildFont().substringWidth(text, offset, len);
    }

    public int getHeight() {
        return this.buildFont().getHeight();
    }

    public int getBaseline() {
        return this.buildFont().getBaselinePosition();
    }

    public void drawText(Graphics g, String text, int x, int y) {
        g.setFont(this.buildFont());
        // Anchored at the top left, so y is the top of the line; getBaseline gives the baseline's
        // offset below that top.
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
