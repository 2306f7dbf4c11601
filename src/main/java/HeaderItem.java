public final class HeaderItem extends RichTextBlock {
	public int count;
	public String label;

	public HeaderItem() {
		super();
		this.ready = true;
	}

}
