/**
 * Told of the progress of a download by the {@link ConnectionManager}.
 */
public interface ConnectionListener {
    /**
     * Called back each time the download has moved on.
     * @param loaded the number of bytes loaded so far
     * @param total the total number of bytes, or -1 if unknown
     */
    void onLoadTick(int loaded, int total);
}
