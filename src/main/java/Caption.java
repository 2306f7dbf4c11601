/**
 * One option of a ChoiceField: a missing value falls back to the label and a missing label falls
 * back to the value, and the starting selection is kept apart from the current one.
 */
class Caption {
    public int listIndex;
    public String text;
    public String value;
    public String shownText;
    public boolean selected;
    public boolean initiallySelected;
    private final ChoiceField parent;

    public Caption(ChoiceField parent, String text, String value, boolean selected) {
        this.parent = parent;
        this.value = value == null ? text : value;
        if (text == null) {
            this.text = value;
        } else {
            this.text = text;
        }
        this.shownText = this.text;
        this.selected = selected;
        this.initiallySelected = selected;
    }
}
