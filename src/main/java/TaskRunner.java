/* package */ final class TaskRunner implements Runnable {
    private final ImageLoader target;
    
    TaskRunner(ImageLoader target) {
        this.target = target;
    }
    
    public void run() {
        // Asks the browser tied to the loader for its height and discards the result.
        ImageLoader.getBrowser(target).getHeight();
    }
}
