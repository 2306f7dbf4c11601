class Caption {
    public int size;
    public String text;
    public String label;
    public String originalText;
    public boolean selected;
    public boolean focusable;
    private final ChoiceField parent;

    public Caption(ChoiceField parent, String text, String label, boolean selected) {
        this.parent = parent;
        this.label = label == null ? text : label;
        if (text == null) {
            this.text = label;
        } else {
            this.text = text;
        }
        this.originalText = this.text;
        this.selected = selected;
        this.focusable = selected;
    }
}
