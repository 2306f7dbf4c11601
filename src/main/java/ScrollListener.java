public interface ScrollListener {
    /**
     * Called back when the position of a ScrollBar has changed.
     * @param yyy the new scroll position of the scrollbar
     */
    void onScrolled(int yyy);
}

/* vim:set ai ts=4: */
