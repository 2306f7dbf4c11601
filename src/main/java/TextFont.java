import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextFont {
    private String family;
    private int face = 0;
    private int size = 9;
    private int style = 0;
    private Font cache;

    public void setFamily(String family) {
        this.family = family;
        this.cache = null;
    }

    public void setFace(int face) {
        this.face = face;
        this.cache = null;
    }

    public int getFace() {
        return this.face;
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

    public TextFont copy() {
        TextFont copy = new TextFont();
        copy.family = this.family;
        copy.face = this.face;
        copy.size = this.size;
        copy.style = this.style;
        return copy;
    }

    private static Font createFont(String family, int size, int style) {
        int fontSize;
        if (size < 10) {
            fontSize = 8;
        } else if (size >= 14) {
            fontSize = 16;
        } else {
            fontSize = 0;
        }
        int fontStyle = 0;
        if ((style & 1) != 0) {
            fontStyle |= 1;
        }
        if ((style & 2) != 0) {
            fontStyle |= 2;
        }
        if ((style & 4) != 0) {
            fontStyle |= 4;
        }
        return Font.getFont(64, fontStyle, fontSize);
    }

    public int charWidth2(char ch) {
        return this.buildFont().charWidth(ch);
    }

    public int stringWidth2(String text) {
        return this.buildFont().stringWidth(text);
    }

    public int substringWidth2(String text, int offset, int len) {
        return this.buildFont().substringWidth(text, offset, len);
    }

    public int getHeight2() {
        return this.buildFont().getHeight();
    }

    public int getBaseline() {
        return this.buildFont().getBaselinePosition();
    }

    public void drawText(Graphics g, String text, int x, int y) {
        g.setFont(this.buildFont());
        g.drawString(text, x, y, 20);
    }
}
