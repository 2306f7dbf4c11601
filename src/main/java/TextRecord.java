final class TextRecord extends RichTextBlock {
    public int kind;
    public int width;
    public int flags;
    public String text;
}
