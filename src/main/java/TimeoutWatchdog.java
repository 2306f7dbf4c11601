/*
 * Watches the shared connection from its own thread, counting waits of about half a second. After
 * 240 of them, about two minutes, it stores a timed-out IOException on the connection manager,
 * wakes threads waiting on the connection object, and ends. Every pass also pumps the connection's
 * input and output. stop ends the loop, clears the error, resets the count and wakes the thread.
 */
import java.io.IOException;

class TimeoutWatchdog implements Runnable {
    private Thread thread;
    private int elapsed;
    private boolean timedOut;
    private final ConnectionManager connection;
    
    public TimeoutWatchdog(ConnectionManager c) {
        this.connection = c;
        thread = null;
        elapsed = 0;
        timedOut = false;
    }
    
    public void start() {
        if (thread == null) {
            elapsed = 0;
            timedOut = true;
            thread = new Thread(this);
            thread.start();
        }
    }
    
    public void stop() {
        thread = null;
        timedOut = true;
        elapsed = 0;
        ConnectionManager.setError(connection, null);
        synchronized (this) {
            this.notify();
        }
    }
    
    public void reset() {
    }
    
    public void run() {
        while (thread == Thread.currentThread()) {
            if (ConnectionManager.getConnection(connection) != null) {
                synchronized (ConnectionManager.getConnection(connection)) {
                    // The check runs under the connection's lock, so setting the error and notify
                    // reach threads waiting on that same object.
                    if (elapsed >= 240) {
                        ConnectionManager.setError(connection, new IOException("Timed out..."));
                        thread = null;
                        timedOut = false;
                        ConnectionManager.getConnection(connection).notify();
                    }
                }
            }
            synchronized (this) {
                try { 
                    this.wait(500);
                } catch (Exception ex) {}
                elapsed++;
            }
            ConnectionManager.pump(connection, ConnectionManager.getInput(connection),
                ConnectionManager.getOutput(connection));
        }
    }
}
