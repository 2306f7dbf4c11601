/**
 * Called on presses and drags only; setPosition does not notify.
 */
public interface ScrollListener {
    /**
     * Called back when the position of a ScrollBar has changed.
     * @param position the new scroll position of the scrollbar
     */
    void onScrolled(int position);
}

/* vim:set ai ts=4: */
