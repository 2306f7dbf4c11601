/**
 * Rich text block carrying a record's kind, over, ball and text.
 */
final class TextRecord extends RichTextBlock {
    public int kind;
    public int over;
    public int ball;
    public String text;
}
