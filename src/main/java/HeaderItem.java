/**
 * A rich text block that is ready from construction, carrying public url and visible fields.
 */
public final class HeaderItem extends RichTextBlock {
	public int visible;
	public String url;

	public HeaderItem() {
		super();
		this.ready = true;
	}

}
