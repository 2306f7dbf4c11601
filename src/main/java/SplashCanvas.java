/*
 * Shows a full-screen splash image centred on white, then run waits five seconds and issues
 * "app:start". The image is read from a record store, with a bundled PNG as fallback; if both
 * fail, nothing is painted.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Splash screen.
 */
public final class SplashCanvas extends Canvas implements Runnable {

	/** The splash image. */
	private Image splashImage;

	/**
	 * Instantiates a new splash canvas.
	 */
	public SplashCanvas() {
		super();

		setFullScreenMode(true);

		try {
			RecordStore store = RecordStore.openRecordStore("splash", false);
			byte[] data = store.getRecord(1);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
						data));
			
			// The record starts with a UTF string that must be skipped so the stream is positioned
			// at the image bytes.
			in.readUTF(); /* Not used */
			splashImage = Image.createImage(in);
			store.closeRecordStore();
		} catch (Exception e) {
			// Any failure above, including a missing store (it is opened without creating it),
			// falls back to the packaged image.
			ConnectionManager connectionManager = ConnectionManager.getInstance();
			try {
				splashImage = Image.createImage(connectionManager.openResource("res:///res/splash.png", null, null, false));
			} catch (Exception e1) {
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			// An interruption only shortens the wait.
			Thread.sleep(5000);
		} catch (Exception e) {
		}

		CricketCast.getInstance().handleCommand("app:start");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.
	 * Graphics)
	 */
	public void paint(Graphics g) {
		if (splashImage == null) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		// The offsets centre the image: a 240-wide screen and a 200-wide image give x = 20.
		g.drawImage(splashImage, (w - splashImage.getWidth()) / 2, (h - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}
}
